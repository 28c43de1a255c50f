package net.solledor.geolib.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import cc.zalroria.stubs.LoopbackServer;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the location library's server (SolleDorAPI), which can't be had here: a small HTTP
 * server on loopback. pushLoc stores the records it is sent, per token; getActivities returns the
 * stored records between from and to as activities, one place (coordinates to 3 decimals) one
 * location id; getPrediction/<id> counts where the user went next after that place; getLocName
 * names a place from its records. It has none of the real server's detection or place knowledge.
 */
public class SolleDorServer extends LoopbackServer {

    /** Records pushed, by token, in the order they came. */
    public final Map<String, List<JsonObject>> records = new LinkedHashMap<String, List<JsonObject>>();
    /** The size of each push, in order. */
    public final List<Integer> pushes = new ArrayList<Integer>();
    private final List<String> places = new ArrayList<String>();

    public SolleDorServer(int _port) throws IOException {
        super(_port);
    }

    @Override
    protected void handle(HttpExchange _exchange) throws IOException {
        String path = _exchange.getRequestURI().getPath();
        String[] segments = path.substring(1).split("/");
        Map<String, String> query = parse(_exchange.getRequestURI().getRawQuery());
        String token = _exchange.getRequestHeaders().getFirst("token");
        JsonObject reply = new JsonObject();
        if (token == null || token.isEmpty()) {
            reply.addProperty("errorCode", 401);
            reply.addProperty("errorString", "No token");
            reply.addProperty("responseStr", "");
        } else if (segments[0].equals("pushLoc")) {
            JsonArray sent = JsonParser.parseString(new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("locations");
            List<JsonObject> mine = mine(token);
            for (JsonElement e : sent) {
                mine.add(e.getAsJsonObject());
                place(e.getAsJsonObject());
            }
            pushes.add(sent.size());
            reply.addProperty("stored", sent.size());
            reply.addProperty("total", mine.size());
        } else if (segments[0].equals("getActivities")) {
            reply.add("data", activities(mine(token), Long.parseLong(query.get("from")), Long.parseLong(query.get("to"))));
        } else if (segments[0].equals("getPrediction") && segments.length > 1) {
            reply.add("prediction", prediction(mine(token), Integer.parseInt(segments[1])));
        } else if (segments[0].equals("getLocName")) {
            int id = Integer.parseInt(query.get("id"));
            int visits = 0;
            for (JsonObject r : mine(token)) {
                visits += place(r) == id ? 1 : 0;
            }
            reply.addProperty("fs_name", id > 0 && id <= places.size() ? "Place " + places.get(id - 1) : "null");
            reply.addProperty("fs_category", visits + " visits");
            reply.addProperty("personalized_location", "null");
        } else {
            reply.addProperty("errorCode", 404);
            reply.addProperty("errorString", "No method " + path);
            reply.addProperty("responseStr", "");
        }
        send(_exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    private List<JsonObject> mine(String _token) {
        List<JsonObject> mine = records.get(_token);
        if (mine == null) {
            mine = new ArrayList<JsonObject>();
            records.put(_token, mine);
        }
        return mine;
    }

    /** The location id of a record's place, from 1, given in the order places are first pushed. */
    private int place(JsonObject _record) {
        String key = String.format(Locale.ROOT, "%.3f, %.3f", _record.get("latitude").getAsDouble(),
                _record.get("longitude").getAsDouble());
        if (!places.contains(key)) {
            places.add(key);
        }
        return places.indexOf(key) + 1;
    }

    /** One staypoint a record, from its time to the next record's. */
    private JsonArray activities(List<JsonObject> _mine, long _from, long _to) {
        JsonArray data = new JsonArray();
        for (int i = 0; i < _mine.size(); i++) {
            JsonObject r = _mine.get(i);
            long start = r.get("time").getAsLong();
            if (start < _from || start > _to) {
                continue;
            }
            JsonObject a = new JsonObject();
            a.addProperty("activity_id", i + 1);
            a.add("latitude", r.get("latitude"));
            a.add("longitude", r.get("longitude"));
            a.addProperty("start_time", start);
            a.addProperty("end_time", i + 1 < _mine.size() ? _mine.get(i + 1).get("time").getAsLong() : start);
            a.addProperty("type", "S");
            a.addProperty("location_id", place(r));
            a.addProperty("status", i + 1 < _mine.size() ? 2 : 0);
            data.add(a);
        }
        return data;
    }

    /** Where the user went after the place, how often and how long after, on average. */
    private JsonArray prediction(List<JsonObject> _mine, int _id) {
        Map<Integer, long[]> next = new LinkedHashMap<Integer, long[]>();
        int total = 0;
        for (int i = 0; i + 1 < _mine.size(); i++) {
            int to = place(_mine.get(i + 1));
            if (place(_mine.get(i)) == _id && to != _id) {
                long[] countAndTime = next.containsKey(to) ? next.get(to) : new long[2];
                countAndTime[0]++;
                countAndTime[1] += _mine.get(i + 1).get("time").getAsLong() - _mine.get(i).get("time").getAsLong();
                next.put(to, countAndTime);
                total++;
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, long[]> e : next.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("jumpTo", e.getKey());
            p.addProperty("probability", (double) e.getValue()[0] / total);
            p.addProperty("timeToJump", (double) e.getValue()[1] / e.getValue()[0]);
            list.add(p);
        }
        return list;
    }


    /** Runs the stand-in alone: java ... net.solledor.geolib.stubs.SolleDorServer [port] */
    public static void main(String[] args) throws IOException {
        SolleDorServer server = new SolleDorServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Location server stand-in on 127.0.0.1:" + server.getPort());
    }
}
