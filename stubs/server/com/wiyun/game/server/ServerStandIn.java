// Stand-in for the SDK's online server (game server and sign-in service): in-memory, on 127.0.0.1.
package com.wiyun.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers GameApi's calls (POST /api/{call}, form fields) with JSON: {"data": .., "total": ..} or
 * {"error": message}. Each area registers its calls in its constructor; all requests run on the
 * server's one dispatch thread, so the data needs no locks.
 */
public class ServerStandIn {
	/** A handler's refusal; its message goes back as the answer's error. */
	public static class Fail extends Exception {
		public Fail(String message) {
			super(message);
		}
	}

	public interface Handler {
		JSONObject handle(Call c) throws Fail, JSONException;
	}

	/** One request: its fields, and the player of its session. */
	public final class Call {
		private final Map<String, String> args;

		Call(Map<String, String> args) {
			this.args = args;
		}

		/** The field, or "" when absent. */
		public String arg(String name) {
			String v = args.get(name);
			return v == null ? "" : v;
		}

		public int intArg(String name) {
			try {
				return Integer.parseInt(arg(name));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public boolean has(String name) {
			return args.containsKey(name);
		}

		/** The app_id field, or the calling game's app when it names none. */
		public String appId() {
			return arg("app_id").isEmpty() ? arg("app_key") : arg("app_id");
		}

		/** The player of the session, or null. */
		public JSONObject meOrNull() {
			String id = sessions.get(arg("session"));
			return id == null ? null : players.get(id);
		}

		public JSONObject me() throws Fail {
			JSONObject me = meOrNull();
			if (me == null) {
				throw new Fail("Please log in first");
			}
			return me;
		}

		/** {"data": items from offset, at most count, "total": all of them} */
		public JSONObject page(List<?> items) throws JSONException {
			int from = Math.min(Math.max(0, intArg("offset")), items.size());
			int count = has("count") ? intArg("count") : items.size();
			int to = (int) Math.min(items.size(), (long) from + Math.max(0, count));
			return ok(items.subList(from, to)).put("total", items.size());
		}
	}

	/** Players by id: JSON records that any area may add fields to; "token" and "password" stay here. */
	public final Map<String, JSONObject> players = new LinkedHashMap<String, JSONObject>();
	/** session -> player id */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** device -> ids of the players logged in on it, earliest first */
	public final Map<String, List<String>> devices = new HashMap<String, List<String>>();
	/** Apps by id: id, name, icon_url and what the areas add. */
	public final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();

	private final Map<String, Handler> calls = new HashMap<String, Handler>();
	private final AtomicInteger lastId = new AtomicInteger();
	private final HttpServer http;
	/** Set by a test: bodies then go with no Content-Length, as a server streaming them sends them. */
	public static volatile boolean streaming;

	/** Starts a server on a free loopback port and points GameApi (property wiyun.server) at it. */
	public static ServerStandIn start() throws IOException, JSONException {
		ServerStandIn s = new ServerStandIn();
		streaming = false;
		s.http.start();
		System.setProperty("wiyun.server", s.url());
		return s;
	}

	private ServerStandIn() throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/api/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = ex.getRequestURI().getPath().substring("/api/".length());
				String query = ex.getRequestURI().getRawQuery();
				Map<String, String> args = form(query == null ? "" : query);
				args.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
				send(ex, 200, "application/json; charset=utf-8", answer(name, new Call(args)).toString()
						.getBytes(StandardCharsets.UTF_8));
			}
		});
		new AccountHandlers(this);
		new CoreHandlers(this);
		new SocialHandlers(this);
		new StoreHandlers(this);
		new ItemHandlers(this);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void handle(String call, Handler h) {
		calls.put(call, h);
	}

	/** Serves other paths (files, downloads) with a plain handler. */
	public void context(String path, HttpHandler h) {
		http.createContext(path, h);
	}

	public String newId(String prefix) {
		return prefix + lastId.incrementAndGet();
	}

	public static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("data", JSONObject.wrap(data));
	}

	/** What other players may see of a player record. */
	public JSONObject publicPlayer(JSONObject p) throws JSONException {
		JSONObject o = new JSONObject(p.toString());
		o.remove("token");
		o.remove("password");
		o.put("has_password", p.has("password"));
		o.put("status", sessions.containsValue(p.getString("id")) ? 1 : 0);
		return o;
	}

	private JSONObject answer(String name, Call c) {
		Handler h = calls.get(name);
		try {
			if (h == null) {
				throw new Fail("Unknown call: " + name);
			}
			return h.handle(c);
		} catch (Fail e) {
			return error(e.getMessage());
		} catch (Exception e) {
			return error(e.toString());
		}
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : streaming ? 0 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static List<String> list(Map<String, List<String>> m, String key) {
		List<String> l = m.get(key);
		if (l == null) {
			l = new ArrayList<String>();
			m.put(key, l);
		}
		return l;
	}
}
