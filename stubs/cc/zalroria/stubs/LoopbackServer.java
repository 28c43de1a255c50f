package cc.zalroria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * What the server stand-ins share: an HTTP server on loopback (port 0 takes a free one) that hands
 * the requests to handle one at a time.
 */
public abstract class LoopbackServer {

	private final HttpServer server;

	protected LoopbackServer(int _port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
		server.createContext("/", exchange -> {
			synchronized (this) {
				handle(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected abstract void handle(HttpExchange _exchange) throws IOException;

	protected static void send(HttpExchange _exchange, int _status, String _contentType, String _body) throws IOException {
		byte[] body = _body.getBytes(StandardCharsets.UTF_8);
		_exchange.getResponseHeaders().add("Content-Type", _contentType);
		_exchange.sendResponseHeaders(_status, body.length);
		OutputStream out = _exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
