// Stand-in for the SDK server's accounts (sign-in service).
package com.wiyun.game.server;

import com.wiyun.game.server.ServerStandIn.Call;
import com.wiyun.game.server.ServerStandIn.Fail;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

class AccountHandlers {
	private final ServerStandIn s;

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
