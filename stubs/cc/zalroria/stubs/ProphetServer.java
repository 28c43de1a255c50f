package cc.zalroria.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the app maker's conversation server, which can't be had here: a small HTTP server
 * on loopback that answers every method the app calls under <server>:<port>/ProphetServer/ (see
 * ProphetMethods) in the JSON shape ProphetAPI parses. Each reply is computed from the request and
 * from what this server was told before, per user token: the answer and its trigger, the user's
 * points, the places sent, the accounts registered. It has none of the real server's knowledge.
 */
public class ProphetServer extends LoopbackServer {

	static final List<String> TOPICS = Arrays.asList("cats", "coffee", "cooking", "castles", "music", "mountains",
			"movies", "football", "friends", "travel");

	/** What the server knows of one user token. */
	static class Talk {
		int id;
		int points;
		int turns;
		String name;
		String email;
		boolean authenticated;
		boolean developer;
		boolean allowCatNoises;
		String topic = TOPICS.get(0);
		List<String> places = new ArrayList<String>();
	}

	static class Account {
		String password;
		String token;
	}

	private final Gson gson = new Gson();
	private final Map<String, Talk> talks = new LinkedHashMap<String, Talk>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final TreeSet<String> words = new TreeSet<String>(TOPICS);
	/** Push tokens reported by devices, by user token. */
	public final Map<String, String> pushTokens = new LinkedHashMap<String, String>();
	/** Every method called, in order. */
	public final List<String> calls = new ArrayList<String>();
	/** The query string of every request, in order. */
	public final List<String> queries = new ArrayList<String>();

	public ProphetServer(int _port) throws IOException {
		super(_port);
	}

	@Override
	protected void handle(HttpExchange _exchange) throws IOException {
		String path = _exchange.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> p = parse(_exchange.getRequestURI().getRawQuery());
		p.putAll(parse(new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		calls.add(method);
		queries.add(_exchange.getRequestURI().getRawQuery());
		Talk talk = talk(p.get("oauth_token"));
		JsonObject reply;
		if (!path.contains("/ProphetServer/")) {
			reply = null;
		} else if (method.equals("getSentence")) {
			reply = response(getSentence(talk, p), null);
		} else if (method.equals("searchAutoComplete")) {
			reply = new JsonObject();
			reply.add("response", autoComplete(p.get("q")));
		} else if (method.equals("getContextualFacts")) {
			reply = response(facts(talk), null);
		} else if (method.equals("loginRegister")) {
			reply = loginRegister(talk, p);
		} else if (method.equals("updateLocations")) {
			reply = updateLocations(talk, p);
		} else if (method.equals("registerGCMDevice") || method.equals("updateGCM")) {
			reply = new JsonObject();
			if ("UNREGISTER".equals(p.get("regType"))) {
				pushTokens.remove(p.get("oauth_token"));
			} else {
				pushTokens.put(p.get("oauth_token"), p.get("GCMToken"));
			}
			reply.addProperty("response", "OK");
		} else {
			reply = null;
		}
		if (reply == null) {
			send(_exchange, 404, "text/html", "<html><head><title>Error</title></head><body><h1>HTTP Status 404 - " + path
					+ "</h1></body></html>");
		} else {
			send(_exchange, 200, "application/json; charset=utf-8", gson.toJson(reply));
		}
	}

	private Talk talk(String _token) {
		Talk talk = talks.get(_token);
		if (talk == null) {
			talk = new Talk();
			talk.id = talks.size() + 1;
			talks.put(_token, talk);
		}
		return talk;
	}

	private JsonArray getSentence(Talk _talk, Map<String, String> _p) {
		String answer = _p.get("answer");
		String key = null;
		String value = null;
		for (Map.Entry<String, String> e : _p.entrySet()) {
			if (!Arrays.asList("sentenceId", "answer", "CCVersion", "InstallationId", "oauth_token").contains(e.getKey())) {
				key = e.getKey();
				value = e.getValue();
			}
		}
		JsonArray discourse = new JsonArray();
		JsonObject s;
		int gain = 0;
		if (answer == null && key == null) {
			s = sentence("greeting", (_talk.turns == 0 ? "Meow! Nice to meet you" : "Meow! Welcome back")
					+ (_talk.name == null ? "" : ", " + _talk.name) + ". We have talked " + _talk.turns
					+ " times. What shall we talk about?");
			topicChoices(s, _talk.turns);
		} else if ("ccActionTask".equals(key)) {
			s = sentence("OKCat", "Meow? Here is what I can do for you.");
			choice(s, "Where are we?", "find_location", "flagman", true);
			choice(s, "Leader board", "pointsTask", "true", true);
			choice(s, "Log in", "login_form", "true", false);
			choice(s, "Settings", "showMenu", "true", false);
			choice(s, "Refresh facts", "REFRESH_CONTEXTUAL_FACTS", "true", true);
			choice(s, "Never mind", "exitSCG", "true", true);
		} else if ("pointsTask".equals(key)) {
			List<Talk> board = new ArrayList<Talk>(talks.values());
			board.sort((a, b) -> b.points - a.points);
			StringBuilder text = new StringBuilder("Leader board:");
			for (int i = 0; i < board.size() && i < 5; i++) {
				Talk t = board.get(i);
				text.append(" ").append(i + 1).append(". ").append(t == _talk ? "you" : t.name == null ? "cat friend #" + t.id : t.name)
						.append(" (").append(t.points).append(" points)");
			}
			s = sentence("leaderBoard", text.toString());
			topicChoices(s, _talk.turns);
		} else if ("locationHistory".equals(key)) {
			s = sentence("locationHistory", _talk.places.isEmpty() ? "You haven't shown me any places yet."
					: "Recently we have been at: " + String.join("; ", _talk.places) + ".");
			topicChoices(s, _talk.turns);
		} else if ("updateLocation".equals(key)) {
			String place = "the place at " + value;
			_talk.places.add(place);
			s = sentence("venue", "Ok, we are at " + place + ".");
			JsonObject venue = new JsonObject();
			venue.addProperty("mName", place);
			trigger(s, "venue", venue.toString(), true);
			topicChoices(s, _talk.turns);
		} else if ("some_meows".equals(key) || "no_meows".equals(key)) {
			_talk.allowCatNoises = "some_meows".equals(key);
			s = sentence("meows", _talk.allowCatNoises ? "Meow! I'll meow sometimes." : "Fine, no more meows.");
			trigger(s, "update_user", user(_talk, _p.get("oauth_token")), true);
			topicChoices(s, _talk.turns);
		} else if ("killConcept".equals(key)) {
			words.remove(_talk.topic);
			s = sentence("killConcept", "I forgot everything about " + _talk.topic + ".");
			topicChoices(s, _talk.turns + 1);
		} else {
			if ("talkAboutConcept".equals(key)) {
				_talk.topic = value;
			} else if ("talkSomethingElse".equals(key)) {
				_talk.topic = TOPICS.get((TOPICS.indexOf(_talk.topic) + 1) % TOPICS.size());
			} else {
				_talk.topic = longestWord(answer, _talk.topic);
			}
			gain = Math.min(5, answer == null ? 0 : answer.trim().split("\\s+").length);
			_talk.points += gain;
			if (answer != null) {
				for (String w : answer.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
					if (w.length() > 2) {
						words.add(w);
					}
				}
			}
			discourse.add(sentence("echo", key == null ? "You said \"" + answer + "\"." : "Let's talk about " + _talk.topic + "."));
			s = sentence("question", "What do you like about ");
			JsonObject r = renderer("MODIFIABLE_STRING_RENDERER", "");
			r.addProperty("constraintString", _talk.topic);
			s.getAsJsonArray("renderers").add(r);
			s.getAsJsonArray("renderers").add(renderer("STRING_RENDERER", "?"));
			s.addProperty("sentenceType", "QUESTION");
			topicChoices(s, _talk.turns);
		}
		_talk.turns++;
		JsonObject points = new JsonObject();
		points.addProperty("totalPoints", _talk.points);
		points.addProperty("gain", gain);
		s.add("points", points);
		discourse.add(s);
		return discourse;
	}

	private JsonArray autoComplete(String _prefix) {
		JsonArray choices = new JsonArray();
		String prefix = _prefix == null ? "" : _prefix.toLowerCase(Locale.ROOT);
		for (String w : words.tailSet(prefix)) {
			if (!w.startsWith(prefix) || choices.size() == 5) {
				break;
			}
			JsonObject c = new JsonObject();
			c.addProperty("name", w);
			c.addProperty("type", "AUTO_CHOICE");
			choices.add(c);
		}
		return choices;
	}

	private JsonArray facts(Talk _talk) {
		JsonArray discourse = new JsonArray();
		discourse.add(sentence("fact", "You have " + _talk.points + " points after " + _talk.turns + " turns."));
		JsonObject link = sentence("fact", "Ask me about ");
		JsonObject r = renderer("STRING_RENDERER", _talk.topic);
		JsonObject term = new JsonObject();
		term.addProperty("termNameString", _talk.topic);
		term.addProperty("termHLID", _talk.topic);
		r.add("cycTerm", term);
		r.addProperty("isLink", true);
		link.getAsJsonArray("renderers").add(r);
		discourse.add(link);
		if (!_talk.places.isEmpty()) {
			JsonObject place = sentence("fact", "The last place you showed me: " + _talk.places.get(_talk.places.size() - 1));
			place.addProperty("sentenceTypeByIntent", "SUGGESTION");
			discourse.add(place);
		}
		return discourse;
	}

	private JsonObject loginRegister(Talk _talk, Map<String, String> _p) {
		String email = _p.get("email");
		Account account = accounts.get(email);
		if ("register".equals(_p.get("loginMethod"))) {
			if (account != null || email == null || email.isEmpty()) {
				return error(409, "RegisterFailed", "That e-mail is taken or empty.");
			}
			account = new Account();
			account.password = _p.get("password");
			account.token = _p.get("oauth_token");
			accounts.put(email, account);
			_talk.name = _p.get("fullName");
		} else if (account == null || !account.password.equals(_p.get("password"))) {
			return error(401, "LoginFailed", "Wrong e-mail or password.");
		}
		Talk talk = talks.get(account.token);
		talk.email = email;
		talk.authenticated = true;
		talk.developer = email.startsWith("dev");
		JsonObject s = sentence("login", "Welcome, " + (talk.name == null ? email : talk.name) + "! You have " + talk.points
				+ " points.");
		trigger(s, "update_user", user(talk, account.token), true);
		trigger(s, "registerGCM", "true", true);
		topicChoices(s, talk.turns);
		JsonArray discourse = new JsonArray();
		discourse.add(s);
		return response(discourse, null);
	}

	private JsonObject updateLocations(Talk _talk, Map<String, String> _p) {
		List<String> sent = new ArrayList<String>();
		for (JsonElement e : JsonParser.parseString(_p.get("Locations")).getAsJsonArray()) {
			Double lat = null;
			Double lon = null;
			for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
				String name = f.getKey().toLowerCase(Locale.ROOT);
				if (name.contains("latitude")) {
					lat = f.getValue().getAsDouble();
				} else if (name.contains("longitude")) {
					lon = f.getValue().getAsDouble();
				}
			}
			if (lat != null && lon != null) {
				sent.add(String.format(Locale.ROOT, "%.4f, %.4f", lat, lon));
			}
		}
		_talk.places.addAll(sent);
		JsonArray discourse = new JsonArray();
		String place = sent.isEmpty() ? "nowhere I know" : sent.get(sent.size() - 1);
		discourse.add(sentence("venue", "Near " + place));
		JsonObject about = sentence("location", "You showed me " + sent.size() + " place(s); " + _talk.places.size()
				+ " so far. Shall we talk about it?");
		topicChoices(about, _talk.turns);
		discourse.add(about);
		JsonObject notification = null;
		if ("true".equals(_p.get("ManualTrig"))) {
			notification = sentence("notification", "I found where we are: " + place);
			topicChoices(notification, _talk.turns);
		}
		return response(discourse, notification);
	}

	private String user(Talk _talk, String _token) {
		JsonObject u = new JsonObject();
		u.addProperty("id", _talk.id);
		u.addProperty("authenticated", _talk.authenticated);
		u.addProperty("sFirstName", _talk.name);
		u.addProperty("points", _talk.points);
		u.addProperty("developer", _talk.developer);
		u.addProperty("allowCatNoises", _talk.allowCatNoises);
		u.addProperty("prophetToken", _token);
		u.addProperty("email", _talk.email);
		return u.toString();
	}

	private static String longestWord(String _text, String _otherwise) {
		String best = _otherwise;
		if (_text != null) {
			int length = 2;
			for (String w : _text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
				if (w.length() > length) {
					best = w;
					length = w.length();
				}
			}
		}
		return best;
	}

	/** Two topics picked by the turn, something else, and a text box. */
	private void topicChoices(JsonObject _s, int _turn) {
		for (int i = 0; i < 2; i++) {
			String topic = TOPICS.get((_turn * 2 + i) % TOPICS.size());
			choice(_s, "Tell me about " + topic, "talkAboutConcept", topic, true);
		}
		choice(_s, "Something else", "talkSomethingElse", "true", true);
		JsonObject text = new JsonObject();
		text.addProperty("name", "your answer");
		text.addProperty("type", "FREE_TEXT_CHOICE");
		_s.getAsJsonArray("choices").add(text);
	}

	private JsonObject sentence(String _typeId, String _text) {
		JsonObject s = new JsonObject();
		s.addProperty("sentenceId", _typeId + "-" + talks.size() + "-" + calls.size());
		s.addProperty("typeId", _typeId);
		s.addProperty("cycL", "(#$" + _typeId + ")");
		s.addProperty("task", _typeId + "Task");
		JsonArray renderers = new JsonArray();
		renderers.add(renderer("STRING_RENDERER", _text));
		s.add("renderers", renderers);
		s.add("choices", new JsonArray());
		s.add("triggers", new JsonArray());
		return s;
	}

	private static JsonObject renderer(String _type, String _text) {
		JsonObject r = new JsonObject();
		r.addProperty("type", _type);
		r.addProperty("rendererString", _text);
		return r;
	}

	private static JsonObject trigger(String _key, String _value, boolean _canGoToServer) {
		JsonObject t = new JsonObject();
		t.addProperty("key", _key);
		t.addProperty("value", _value);
		t.addProperty("canGoToServer", _canGoToServer);
		return t;
	}

	private static void trigger(JsonObject _s, String _key, String _value, boolean _canGoToServer) {
		_s.getAsJsonArray("triggers").add(trigger(_key, _value, _canGoToServer));
	}

	private static void choice(JsonObject _s, String _name, String _key, String _value, boolean _canGoToServer) {
		JsonObject c = new JsonObject();
		c.addProperty("name", _name);
		c.addProperty("type", _canGoToServer ? "USERS_CHOICE" : "SYSTEM_CHOICE");
		c.add("trigger", trigger(_key, _value, _canGoToServer));
		_s.getAsJsonArray("choices").add(c);
	}

	private static JsonObject response(JsonArray _discourse, JsonObject _notification) {
		JsonObject reply = new JsonObject();
		JsonObject meta = new JsonObject();
		meta.addProperty("statusCode", 200);
		reply.add("meta", meta);
		JsonObject discourse = new JsonObject();
		discourse.add("discourseObjects", _discourse);
		reply.add("discourse", discourse);
		reply.add("notification", _notification);
		return reply;
	}

	private static JsonObject error(int _status, String _type, String _error) {
		JsonObject reply = response(new JsonArray(), null);
		JsonObject meta = reply.getAsJsonObject("meta");
		meta.addProperty("statusCode", _status);
		meta.addProperty("errorType", _type);
		meta.addProperty("error", _error);
		return reply;
	}

	/** Runs the stand-in alone: java ... cc.zalroria.stubs.ProphetServer [port] */
	public static void main(String[] args) throws IOException {
		ProphetServer server = new ProphetServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Conversation server stand-in on http://127.0.0.1:" + server.getPort() + "/ProphetServer/");
	}
}
