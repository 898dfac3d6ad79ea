// Stand-in for the SDK server's social: topics, followings, invitations, a player's games and favourites, dashboard items.
package com.wiyun.game.server;

import com.wiyun.game.server.ServerStandIn.Call;
import com.wiyun.game.server.ServerStandIn.Fail;
import com.wiyun.game.server.ServerStandIn.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each player record may hold "followings" (ids of the players they follow) and "games" (app id ->
 * best score of the apps they play); topics, posts, focuses, invitations and favourites are held
 * here.
 */
class SocialHandlers {
	private final ServerStandIn s;
	/** app id -> its topics (id, title, category, author_name, created_time, last_poster_name, last_post_time) */
	private final Map<String, List<JSONObject>> topics = new HashMap<String, List<JSONObject>>();
	/** topic id -> its posts, oldest first */
	private final Map<String, List<JSONObject>> posts = new HashMap<String, List<JSONObject>>();
	/** topic id -> ids of the players who focus it */
	private final Map<String, Set<String>> focus = new HashMap<String, Set<String>>();
	/** player id -> invitations received, newest first */
	private final Map<String, List<JSONObject>> invitations = new HashMap<String, List<JSONObject>>();
	/** player id -> ids of their favourite apps */
	private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();

	SocialHandlers(final ServerStandIn s) {
		this.s = s;
		s.handle("getDashboardItems", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject app = app(c.appId());
				return ServerStandIn.ok(app.has("dashboard") ? app.get("dashboard") : new JSONArray("[1,2,3,4,5,6]"));
			}
		});
		s.handle("getTopics", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				String me = c.meOrNull() == null ? "" : c.meOrNull().getString("id");
				List<JSONObject> list = new ArrayList<JSONObject>();
				List<JSONObject> all = get(topics, c.appId());
				for (int i = all.size() - 1; i >= 0; i--) { // newest first among equal times
					JSONObject t = all.get(i);
					list.add(new JSONObject(t.toString()).put("starred", set(focus, t.getString("id")).contains(me)));
				}
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(b.optLong("last_post_time"), a.optLong("last_post_time"));
					}
				});
				return c.page(list);
			}
		});
		s.handle("focusTopic", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				set(focus, topic(c.arg("topic_id")).getString("id")).add(c.me().getString("id"));
				return ServerStandIn.ok(null);
			}
		});
		s.handle("unfocusTopic", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				set(focus, topic(c.arg("topic_id")).getString("id")).remove(c.me().getString("id"));
				return ServerStandIn.ok(null);
			}
		});
		s.handle("postTopic", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				if (c.arg("title").trim().isEmpty() || c.arg("content").trim().isEmpty()) {
					throw new Fail("Title and content cannot be empty");
				}
				JSONObject t = new JSONObject().put("id", s.newId("t")).put("title", c.arg("title").trim())
						.put("category", c.arg("category")).put("author_name", me.optString("name"))
						.put("created_time", System.currentTimeMillis());
				get(topics, c.appId()).add(t);
				post(t, me, c.arg("content"));
				return ServerStandIn.ok(t);
			}
		});
		s.handle("replyTopic", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject t = topic(c.arg("topic_id"));
				JSONObject me = c.me();
				if (c.arg("content").trim().isEmpty()) {
					throw new Fail("Content cannot be empty");
				}
				post(t, me, c.arg("content"));
				t.put("last_poster_name", me.optString("name"));
				return ServerStandIn.ok(null);
			}
		});
		s.handle("getPosts", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				return c.page(get(posts, topic(c.arg("topic_id")).getString("id")));
			}
		});
		s.handle("getFollowings", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONArray ids = player(c.arg("user_id")).optJSONArray("followings");
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; ids != null && i < ids.length(); i++) {
					list.add(s.publicPlayer(player(ids.getString(i))));
				}
				return c.page(list);
			}
		});
		s.handle("searchUsers", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				String name = c.arg("name").trim().toLowerCase();
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject p : s.players.values()) {
					if (!name.isEmpty() && p.optString("name").toLowerCase().contains(name)) {
						list.add(s.publicPlayer(p));
					}
				}
				return c.page(list);
			}
		});
		s.handle("getAppPlayers", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject p : s.players.values()) {
					if (p.has("games") && p.getJSONObject("games").has(c.appId())) {
						list.add(s.publicPlayer(p));
					}
				}
				return c.page(list);
			}
		});
		s.handle("getFans", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (Map.Entry<String, Set<String>> e : favourites.entrySet()) {
					if (e.getValue().contains(c.appId())) {
						list.add(s.publicPlayer(s.players.get(e.getKey())));
					}
				}
				return c.page(list);
			}
		});
		s.handle("sendInvitation", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				JSONObject app = app(c.appId());
				List<JSONObject> to = new ArrayList<JSONObject>();
				for (String id : c.arg("user_ids").split(",")) {
					if (!id.trim().isEmpty()) {
						to.add(player(id.trim()));
					}
				}
				if (to.isEmpty()) {
					throw new Fail("Select one friend at least");
				}
				for (JSONObject p : to) {
					get(invitations, p.getString("id")).add(0, new JSONObject().put("id", s.newId("i"))
							.put("sender_id", me.getString("id")).put("sender_name", me.optString("name"))
							.put("sender_avatar_url", me.optString("avatar_url"))
							.put("sender_gender", me.optString("gender")).put("app_id", app.getString("id"))
							.put("app_name", app.optString("name")).put("app_icon_url", app.optString("icon_url"))
							.put("time", System.currentTimeMillis()).put("message", c.arg("message")));
				}
				return ServerStandIn.ok(null);
			}
		});
		s.handle("getGameInvitations", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				return c.page(get(invitations, c.me().getString("id")));
			}
		});
		s.handle("clearInvitations", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				List<JSONObject> mine = get(invitations, c.me().getString("id"));
				if (!c.has("invitation_id")) {
					mine.clear();
					return ServerStandIn.ok(null);
				}
				for (Iterator<JSONObject> i = mine.iterator(); i.hasNext();) {
					if (i.next().getString("id").equals(c.arg("invitation_id"))) {
						i.remove();
						return ServerStandIn.ok(null);
					}
				}
				throw new Fail("No such invitation");
			}
		});
		s.handle("getUserApps", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject user = player(c.arg("user_id"));
				JSONObject viewer = c.meOrNull();
				JSONObject games = user.optJSONObject("games");
				JSONObject mine = viewer == null ? null : viewer.optJSONObject("games");
				Set<String> favs = set(favourites, user.getString("id"));
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (Iterator<String> i = games == null ? null : games.keys(); i != null && i.hasNext();) {
					String id = i.next();
					JSONObject app = s.apps.get(id);
					if (app != null && (favs.contains(id) || !Boolean.parseBoolean(c.arg("favorites_only")))) {
						list.add(new JSONObject(app.toString()).put("score", games.getLong(id))
								.put("my_score", mine != null && mine.has(id) ? mine.getLong(id) : -1)
								.put("favorite", favs.contains(id)));
					}
				}
				return c.page(list);
			}
		});
		s.handle("addFavoriteApp", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				set(favourites, c.me().getString("id")).add(app(c.arg("favorite_app_id")).getString("id"));
				return ServerStandIn.ok(null);
			}
		});
		s.handle("removeFavoriteApp", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				if (!set(favourites, c.me().getString("id")).remove(c.arg("favorite_app_id"))) {
					throw new Fail("The app is not a favourite");
				}
				return ServerStandIn.ok(null);
			}
		});
		s.handle("getChallenges", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				String me = c.me().getString("id");
				JSONArray all = app(c.appId()).optJSONArray("challenges");
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; all != null && i < all.length(); i++) {
					JSONObject ch = all.getJSONObject(i);
					boolean mine = ch.getString("user_id").equals(me);
					JSONArray ps = ch.optJSONArray("participants");
					for (int j = 0; ps != null && j < ps.length(); j++) {
						mine |= ps.getJSONObject(j).getString("user_id").equals(me);
					}
					JSONObject from = s.players.get(ch.getString("user_id"));
					if (mine && from != null) {
						list.add(new JSONObject().put("id", ch.getString("id")).put("user_id", from.getString("id"))
								.put("username", from.optString("name")).put("avatar_url", from.optString("avatar_url"))
								.put("female", "F".equals(from.optString("gender"))).put("bid", ch.optInt("bid"))
								.put("score", ch.optLong("score")).put("message", ch.optString("message")));
					}
				}
				return c.page(list);
			}
		});
		s.handle("refreshUserInfo", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				return ServerStandIn.ok(s.publicPlayer(c.me()));
			}
		});
	}

	private void post(JSONObject topic, JSONObject me, String content) throws JSONException {
		long now = System.currentTimeMillis();
		get(posts, topic.getString("id")).add(new JSONObject().put("id", s.newId("p"))
				.put("author_id", me.getString("id")).put("author_name", me.optString("name"))
				.put("avatar_url", me.optString("avatar_url")).put("gender", me.optString("gender"))
				.put("content", content.trim()).put("time", now));
		topic.put("last_post_time", now);
	}

	private JSONObject app(String id) throws Fail {
		JSONObject app = s.apps.get(id);
		if (app == null) {
			throw new Fail("No such app");
		}
		return app;
	}

	private JSONObject player(String id) throws Fail {
		JSONObject p = s.players.get(id);
		if (p == null) {
			throw new Fail("No such player");
		}
		return p;
	}

	private JSONObject topic(String id) throws Fail {
		for (List<JSONObject> l : topics.values()) {
			for (JSONObject t : l) {
				if (t.optString("id").equals(id)) {
					return t;
				}
			}
		}
		throw new Fail("No such topic");
	}

	private static List<JSONObject> get(Map<String, List<JSONObject>> m, String key) {
		List<JSONObject> l = m.get(key);
		if (l == null) {
			m.put(key, l = new ArrayList<JSONObject>());
		}
		return l;
	}

	private static Set<String> set(Map<String, Set<String>> m, String key) {
		Set<String> l = m.get(key);
		if (l == null) {
			m.put(key, l = new LinkedHashSet<String>());
		}
		return l;
	}
}
