// Stand-in for the SDK server's accounts (sign-in service).
package com.wiyun.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wiyun.game.server.ServerStandIn.Call;
import com.wiyun.game.server.ServerStandIn.Fail;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A player may bind an "email" or a "username" with a "password" (as the client hashed it) to log in
 * anywhere; the players bound to a device (s.devices) may switch to each other there. Portraits are
 * served at /portraits/{id}.png.
 */
class AccountHandlers {
	private final ServerStandIn s;
	/** file name -> PNG */
	private final Map<String, byte[]> portraits = new HashMap<String, byte[]>();

	AccountHandlers(final ServerStandIn s) {
		this.s = s;
		s.handle("createUser", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				if (c.arg("name").trim().isEmpty()) {
					throw new Fail("Nickname cannot be empty");
				}
				String token = UUID.randomUUID().toString();
				JSONObject p = new JSONObject().put("id", s.newId("u")).put("name", c.arg("name").trim())
						.put("gender", "F".equals(c.arg("gender")) ? "F" : "M").put("token", token)
						.put("coins", 0).put("honor", 0).put("points", 0).put("bound", false);
				s.players.put(p.getString("id"), p);
				return ServerStandIn.ok(token);
			}
		});
		s.handle("login", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				return login(c, find(c.arg("token")));
			}
		});
		s.handle("uploadPortrait", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				byte[] png = Base64.getDecoder().decode(c.arg("portrait"));
				if (png.length == 0) {
					throw new Fail("No portrait");
				}
				String file = me.getString("id") + ".png";
				portraits.put(file, png);
				me.put("avatar_url", "/portraits/" + file);
				return ServerStandIn.ok(s.publicPlayer(me));
			}
		});
		s.context("/portraits/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] png = portraits.get(ex.getRequestURI().getPath().substring("/portraits/".length()));
				ServerStandIn.send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
			}
		});
		s.handle("getBoundUsers", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws JSONException {
				List<JSONObject> l = new ArrayList<JSONObject>();
				for (String id : ServerStandIn.list(s.devices, c.arg("device"))) {
					l.add(s.publicPlayer(s.players.get(id)));
				}
				return ServerStandIn.ok(l.isEmpty() ? "No player is bound to this device" : l);
			}
		});
		s.handle("switchAccount", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				if (!ServerStandIn.list(s.devices, c.arg("device")).contains(c.arg("player_id"))) {
					throw new Fail("This player is not bound to this device");
				}
				return login(c, s.players.get(c.arg("player_id")));
			}
		});
		s.handle("verifyAccount", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				String key = c.has("email") ? "email" : "username";
				for (JSONObject p : s.players.values()) {
					if (!c.arg(key).isEmpty() && c.arg(key).equalsIgnoreCase(p.optString(key))) {
						if (!c.arg("password").equals(p.optString("password"))) {
							throw new Fail("Wrong password");
						}
						return ServerStandIn.ok(s.publicPlayer(p));
					}
				}
				throw new Fail("No account has this " + key);
			}
		});
		s.handle("bindAccount", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				String key = c.has("email") ? "email" : "username";
				if (c.arg(key).isEmpty() || c.arg("new_password").isEmpty()) {
					throw new Fail("Please enter your " + key + " and a password");
				}
				for (JSONObject p : s.players.values()) {
					if (p != me && c.arg(key).equalsIgnoreCase(p.optString(key))) {
						throw new Fail("This " + key + " is taken");
					}
				}
				if (me.has("password") && !c.arg("old_password").equals(me.getString("password"))) {
					throw new Fail("The old password is wrong");
				}
				me.put(key, c.arg(key)).put("password", c.arg("new_password")).put("bound", true);
				return ServerStandIn.ok(null);
			}
		});
		s.handle("unbindAccount", new ServerStandIn.Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				String id = c.me().getString("id");
				if (!id.equals(c.arg("user_id")) || !ServerStandIn.list(s.devices, c.arg("device")).remove(id)) {
					throw new Fail("This account is not bound to this device");
				}
				return ServerStandIn.ok(null);
			}
		});
	}

	/** The player whose token or id this is. */
	JSONObject find(String tokenOrId) throws Fail {
		for (JSONObject p : s.players.values()) {
			if (tokenOrId.equals(p.optString("token")) || tokenOrId.equals(p.optString("id"))) {
				return p;
			}
		}
		throw new Fail("No such player");
	}

	/** Opens a session for the player on the calling device. */
	JSONObject login(Call c, JSONObject p) throws JSONException {
		String id = p.getString("id");
		s.sessions.values().remove(id);
		String session = UUID.randomUUID().toString();
		s.sessions.put(session, id);
		List<String> bound = ServerStandIn.list(s.devices, c.arg("device"));
		if (!bound.contains(id)) {
			bound.add(id);
		}
		JSONObject app = s.apps.get(c.arg("app_key"));
		if (app != null) {
			p.put("last_played", app.getString("name"));
		}
		return ServerStandIn.ok(s.publicPlayer(p)).put("session", session);
	}
}
