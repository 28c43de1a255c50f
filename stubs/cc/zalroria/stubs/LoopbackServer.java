package cc.zalroria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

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

	/** The name=value pairs of a query or form body, decoded; a name without "=" maps to null. */
	protected static Map<String, String> parse(String _encoded) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (_encoded != null && !_encoded.isEmpty()) {
			for (String pair : _encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
