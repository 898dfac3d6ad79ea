// Stand-in for the SDK server's leaderboards, scores, achievements and unlocks.
package com.wiyun.game.server;

import com.ixleren.coverorange.R;
import com.ixleren.coverorange.WiGameWrapper;
import com.wiyun.game.model.entity.Achievement;
import com.wiyun.game.model.entity.Leaderboard;
import com.wiyun.game.server.ServerStandIn.Call;
import com.wiyun.game.server.ServerStandIn.Fail;
import com.wiyun.game.server.ServerStandIn.Handler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CoreHandlers {
	private final ServerStandIn s;
	/** app id -> its leaderboards (id, name, description) */
	private final Map<String, List<JSONObject>> leaderboards = new HashMap<String, List<JSONObject>>();
	/** app id -> its achievements (id, name, description, points, secret, icon_url) */
	private final Map<String, List<JSONObject>> achievements = new LinkedHashMap<String, List<JSONObject>>();
	/** leaderboard id -> every score submitted (user_id, score, time, detail), in order */
	private final Map<String, List<JSONObject>> scores = new HashMap<String, List<JSONObject>>();
	/** player id -> achievement id -> time achieved */
	private final Map<String, Map<String, Long>> unlocks = new HashMap<String, Map<String, Long>>();

	CoreHandlers(final ServerStandIn s) throws JSONException {
		this.s = s;
		seedGame();
		s.handle("getLeaderboards", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				return ServerStandIn.ok(get(leaderboards, c.appId()));
			}
		});
		s.handle("submitScore", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				String board = c.arg("leaderboard_id");
				if (find(leaderboards, board) == null) {
					throw new Fail("No such leaderboard");
				}
				long score = Long.parseLong(c.arg("score"));
				long now = System.currentTimeMillis();
				List<JSONObject> all = scores.get(board);
				if (all == null) {
					scores.put(board, all = new ArrayList<JSONObject>());
				}
				all.add(new JSONObject().put("user_id", me.getString("id")).put("score", score).put("time", now)
						.put("detail", c.arg("detail")));
				// the player's best in this app, shown with their games
				JSONObject games = me.optJSONObject("games");
				if (games == null) {
					me.put("games", games = new JSONObject());
				}
				games.put(c.appId(), Math.max(score, games.optLong(c.appId())));
				// today's rank: 1 + the players whose best of today beats this score
				int rank = 1;
				for (JSONObject best : bests(board, startOfDay(now))) {
					if (!best.getString("user_id").equals(me.getString("id")) && best.getLong("score") > score) {
						rank++;
					}
				}
				return ServerStandIn.ok(null).put("rank", rank);
			}
		});
		s.handle("getScores", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				String board = c.arg("leaderboard_id");
				if (find(leaderboards, board) == null) {
					throw new Fail("No such leaderboard");
				}
				List<JSONObject> bests = bests(board, 0);
				for (int i = 0; i < bests.size(); i++) {
					JSONObject b = bests.get(i);
					JSONObject p = s.players.get(b.getString("user_id"));
					// players of equal score share a rank
					b.put("rank", i > 0 && bests.get(i - 1).getLong("score") == b.getLong("score")
							? bests.get(i - 1).getInt("rank") : i + 1);
					b.put("username", p.optString("name")).put("avatar_url", p.optString("avatar_url"));
				}
				return c.page(bests);
			}
		});
		s.handle("loadAchievements", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				return c.page(withUnlocks(get(achievements, c.appId()), c.meOrNull()));
			}
		});
		s.handle("loadAllAchievements", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				List<JSONObject> all = new ArrayList<JSONObject>();
				for (List<JSONObject> l : achievements.values()) {
					all.addAll(l);
				}
				return c.page(withUnlocks(all, c.meOrNull()));
			}
		});
		s.handle("unlockAchievement", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				JSONObject a = find(achievements, c.arg("achievement_id"));
				if (a == null) {
					throw new Fail("No such achievement");
				}
				Map<String, Long> mine = unlocks(me.getString("id"));
				if (!mine.containsKey(a.getString("id"))) {
					long time = c.has("time") ? Long.parseLong(c.arg("time")) : System.currentTimeMillis();
					mine.put(a.getString("id"), time);
					me.put("points", me.optInt("points") + a.optInt("points"));
				}
				return ServerStandIn.ok(null);
			}
		});
		s.handle("loadAccomplishers", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				String achievement = c.arg("achievement_id");
				List<String> friends = null;
				if (Boolean.parseBoolean(c.arg("friends_only"))) {
					JSONObject me = c.me();
					friends = new ArrayList<String>();
					friends.add(me.getString("id"));
					for (int i = 0; me.has("followings") && i < me.getJSONArray("followings").length(); i++) {
						friends.add(me.getJSONArray("followings").getString(i));
					}
				}
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (Map.Entry<String, Map<String, Long>> e : unlocks.entrySet()) {
					Long at = e.getValue().get(achievement);
					if (at != null && (friends == null || friends.contains(e.getKey()))) {
						JSONObject p = s.publicPlayer(s.players.get(e.getKey()));
						list.add(new JSONObject().put("user_id", e.getKey()).put("username", p.optString("name"))
								.put("status", p.getInt("status")).put("achieved_at", (long) at)
								.put("points", p.optInt("points")).put("avatar_url", p.optString("avatar_url"))
								.put("gender", p.optString("gender")));
					}
				}
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(a.optLong("achieved_at"), b.optLong("achieved_at"));
					}
				});
				return c.page(list);
			}
		});
	}

	/** The game's app with its own leaderboard and achievement definitions. */
	private void seedGame() throws JSONException {
		String id = WiGameWrapper.APP_ID;
		s.apps.put(id, new JSONObject().put("id", id)
				.put("name", RuntimeEnvironment.getApplication().getString(R.string.app_name)).put("icon_url", ""));
		List<JSONObject> boards = new ArrayList<JSONObject>();
		for (Leaderboard l : WiGameWrapper.leaderboards()) {
			boards.add(new JSONObject().put("id", l.getId()).put("name", l.getName())
					.put("description", l.getDescription()));
		}
		leaderboards.put(id, boards);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Achievement a : WiGameWrapper.achievements()) {
			list.add(new JSONObject().put("id", a.getId()).put("name", a.getName())
					.put("description", a.getDescription()).put("points", a.getPoints())
					.put("secret", a.isSecret()).put("icon_url", a.getIconUrl()));
		}
		achievements.put(id, list);
	}

	private static List<JSONObject> get(Map<String, List<JSONObject>> m, String appId) {
		List<JSONObject> l = m.get(appId);
		return l == null ? new ArrayList<JSONObject>() : l;
	}

	/** The leaderboard or achievement of any app with the id, or null. */
	private static JSONObject find(Map<String, List<JSONObject>> byApp, String id) {
		for (List<JSONObject> l : byApp.values()) {
			for (JSONObject o : l) {
				if (o.optString("id").equals(id)) {
					return o;
				}
			}
		}
		return null;
	}

	private Map<String, Long> unlocks(String playerId) {
		Map<String, Long> m = unlocks.get(playerId);
		if (m == null) {
			unlocks.put(playerId, m = new HashMap<String, Long>());
		}
		return m;
	}

	/** Copies of the achievements with the player's achieved flag and time. */
	private List<JSONObject> withUnlocks(List<JSONObject> list, JSONObject me) throws JSONException {
		Map<String, Long> mine = me == null ? new HashMap<String, Long>() : unlocks(me.getString("id"));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : list) {
			Long at = mine.get(a.getString("id"));
			out.add(new JSONObject(a.toString()).put("achieved", at != null).put("achieved_at", at == null ? 0 : at));
		}
		return out;
	}

	/** Each player's best score since the given time, best first. */
	private List<JSONObject> bests(String board, long since) throws JSONException {
		Map<String, JSONObject> best = new LinkedHashMap<String, JSONObject>();
		List<JSONObject> all = scores.get(board);
		for (int i = 0; all != null && i < all.size(); i++) {
			JSONObject sc = all.get(i);
			JSONObject b = best.get(sc.getString("user_id"));
			if (sc.getLong("time") >= since && (b == null || sc.getLong("score") > b.getLong("score"))) {
				best.put(sc.getString("user_id"), new JSONObject(sc.toString()));
			}
		}
		List<JSONObject> l = new ArrayList<JSONObject>(best.values());
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("score"), a.optLong("score"));
			}
		});
		return l;
	}

	private static long startOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
