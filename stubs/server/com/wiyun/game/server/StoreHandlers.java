// Stand-in for the SDK server's store and challenges: app catalogues, app detail, challenges, blobs.
package com.wiyun.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wiyun.game.server.ServerStandIn.Call;
import com.wiyun.game.server.ServerStandIn.Fail;
import com.wiyun.game.server.ServerStandIn.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The store lists the apps that have a "seller". A challenge is held in its app's record, under
 * "challenges": {id, user_id, score, bid, message, play_limit, blob (base64, optional),
 * participants: [{id, user_id, result (-2 pending, -1 loss, 0 tie, 1 win, 2 rejected), score}]}.
 * Files: /store/image/{app}/{icon|n} (PNG), /store/app/{app} (its page), /store/blob/{challenge}.
 */
class StoreHandlers {
	private static final String SELLER = "Orange Works";
	private final ServerStandIn s;

	StoreHandlers(final ServerStandIn s) throws JSONException {
		this.s = s;
		seed();
		s.handle("getAppList", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (JSONObject a : catalog(c)) {
					list.add(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
							.put("icon_url", a.optString("icon_url")).put("mark_count", a.optInt("marks")));
				}
				return c.page(list);
			}
		});
		s.handle("getAppDetail", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject a = s.apps.get(c.appId());
				if (a == null || !a.has("seller")) {
					throw new Fail("No such app");
				}
				JSONObject o = new JSONObject(a.toString());
				o.remove("challenges");
				JSONArray links = new JSONArray();
				if (a.optBoolean("has_android_version")) {
					String id = a.getString("id");
					links.put(link("android", "Web", s.url() + "/store/app/" + id, a));
					links.put(link("android", "Market", "market://details?id=" + a.optString("package_name"), a));
					links.put(link("iphone", "Web", s.url() + "/store/app/" + id, a));
				}
				return ServerStandIn.ok(o.put("market_links", links));
			}
		});
		s.handle("getChallenge", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject[] found = find(c.arg("challenge_id"), null);
				JSONObject ch = found[1];
				JSONObject challenge = person(ch.getString("user_id")).put("id", ch.getString("id"))
						.put("score", ch.optLong("score")).put("bid", ch.optInt("bid"))
						.put("message", ch.optString("message")).put("play_limit", ch.optInt("play_limit"))
						.put("blob_url", ch.has("blob") ? "/store/blob/" + ch.getString("id") : "");
				JSONArray ps = ch.getJSONArray("participants");
				long best = Long.MIN_VALUE;
				for (int i = 0; i < ps.length(); i++) {
					if (ps.getJSONObject(i).optInt("result") == 1) {
						best = Math.max(best, ps.getJSONObject(i).optLong("score"));
					}
				}
				JSONArray out = new JSONArray();
				for (int i = 0; i < ps.length(); i++) {
					JSONObject p = ps.getJSONObject(i);
					boolean winner = p.optInt("result") == 1 && p.optLong("score") == best;
					out.put(person(p.getString("user_id")).put("id", p.getString("id")).put("result", p.optInt("result"))
							.put("score", p.optLong("score")).put("badge", winner ? 1 : 0));
				}
				JSONObject app = found[0];
				JSONObject game = new JSONObject().put("id", app.getString("id")).put("name", app.getString("name"))
						.put("icon_url", app.optString("icon_url"));
				return ServerStandIn.ok(new JSONObject().put("game", game).put("challenge", challenge)
						.put("participants", out));
			}
		});
		s.handle("rejectChallenge", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject p = find(null, c.arg("participant_id"))[2];
				if (!p.getString("user_id").equals(c.me().getString("id"))) {
					throw new Fail("This is not your challenge");
				}
				if (p.optInt("result") != -2) {
					throw new Fail("The challenge has been played");
				}
				p.put("result", 2);
				return ServerStandIn.ok(null);
			}
		});
		s.handle("cancelChallenge", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject ch = find(c.arg("challenge_id"), null)[1];
				if (!ch.getString("user_id").equals(c.me().getString("id"))) {
					throw new Fail("Only its sender can cancel a challenge");
				}
				JSONArray ps = ch.getJSONArray("participants");
				JSONArray kept = new JSONArray();
				for (int i = 0; i < ps.length(); i++) {
					if (ps.getJSONObject(i).optInt("result") != -2) {
						kept.put(ps.getJSONObject(i));
					}
				}
				ch.put("participants", kept);
				return ServerStandIn.ok(null);
			}
		});
		s.context("/store/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String[] path = ex.getRequestURI().getPath().split("/");
				byte[] body = null;
				String type = "image/png";
				try {
					JSONObject a = path.length > 3 ? s.apps.get(path[3]) : null;
					if (path.length == 5 && path[2].equals("image") && a != null) {
						body = path[4].equals("icon") ? png(48, 48, path[3].hashCode()) : png(240, 160, (path[3] + path[4]).hashCode());
					} else if (path.length == 4 && path[2].equals("app") && a != null) {
						type = "text/html; charset=utf-8";
						body = ("<html><body><h1>" + a.getString("name") + "</h1><p>" + a.optString("seller") + "</p><p>"
								+ a.optString("description") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
					} else if (path.length == 4 && path[2].equals("blob")) {
						type = "application/octet-stream";
						body = Base64.getDecoder().decode(find(path[3], null)[1].getString("blob"));
					}
				} catch (Fail | JSONException e) {
					body = null;
				}
				ServerStandIn.send(ex, body == null ? 404 : 200, type, body == null ? new byte[0] : body);
			}
		});
	}

	/** Adds the store's games, and the store's view of the apps already held (the calling games). */
	private void seed() throws JSONException {
		for (JSONObject a : s.apps.values()) {
			a.put("seller", SELLER).put("package_name", RuntimeEnvironment.getApplication().getPackageName())
					.put("has_android_version", true).put("featured", true).put("added", 0);
		}
		for (int i = 1; i <= 30; i++) {
			String id = "app" + i;
			s.apps.put(id, new JSONObject().put("id", id).put("name", "Game " + i)
					.put("icon_url", "/store/image/" + id + "/icon").put("seller", i % 3 == 0 ? SELLER : "Studio " + i % 4)
					.put("price", i % 3 == 0 ? 0 : i % 3 == 1 ? 0.99 : 6).put("currency", i % 3 == 1 ? "usd" : "rmb")
					.put("info", "Version 1." + i).put("description", "Game " + i + " of the store")
					.put("package_name", "com.example.game" + i).put("has_android_version", i % 5 != 0)
					.put("marks", i * 7 % 31).put("featured", i % 2 == 0).put("added", i)
					.put("screenshots", new JSONArray().put("/store/image/" + id + "/1").put("/store/image/" + id + "/2")));
		}
	}

	/** The apps of the catalogue asked for, in its order. */
	private List<JSONObject> catalog(Call c) throws Fail, JSONException {
		String name = c.arg("catalog");
		List<String> friendGames = new ArrayList<String>();
		if (name.equals("friend")) {
			JSONArray f = c.me().optJSONArray("followings");
			for (int i = 0; f != null && i < f.length(); i++) {
				JSONObject p = s.players.get(f.getString(i));
				if (p != null && p.has("last_played")) {
					friendGames.add(p.getString("last_played"));
				}
			}
		}
		JSONObject game = s.apps.get(c.arg("app_key"));
		String seller = game == null ? "" : game.optString("seller");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject a : s.apps.values()) {
			boolean in;
			if (!a.has("seller")) {
				in = false;
			} else if (name.equals("featured")) {
				in = a.optBoolean("featured");
			} else if (name.equals("friend")) {
				in = friendGames.contains(a.getString("name"));
			} else if (name.equals("developer")) {
				in = a.getString("seller").equals(seller);
			} else if (name.equals("popular") || name.equals("five")) {
				in = a.optInt("marks") > 0;
			} else if (name.equals("recommended")) {
				in = true;
			} else {
				throw new Fail("No such catalogue");
			}
			if (in) {
				l.add(a);
			}
		}
		final String key = name.equals("recommended") ? "added" : "marks";
		if (name.equals("recommended") || name.equals("popular") || name.equals("five")) {
			Collections.sort(l, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Integer.compare(b.optInt(key), a.optInt(key));
				}
			});
		}
		return name.equals("five") && l.size() > 5 ? l.subList(0, 5) : l;
	}

	private static JSONObject link(String platform, String market, String url, JSONObject app) throws JSONException {
		return new JSONObject().put("platform", platform).put("market_name", market).put("url", url)
				.put("name", app.getString("name")).put("description", app.optString("info"));
	}

	/** {app, challenge, participant} of the challenge or participant id given. */
	private JSONObject[] find(String challengeId, String participantId) throws Fail, JSONException {
		for (JSONObject a : s.apps.values()) {
			JSONArray chs = a.optJSONArray("challenges");
			for (int i = 0; chs != null && i < chs.length(); i++) {
				JSONObject ch = chs.getJSONObject(i);
				if (ch.getString("id").equals(challengeId)) {
					return new JSONObject[] { a, ch, null };
				}
				JSONArray ps = ch.getJSONArray("participants");
				for (int j = 0; j < ps.length(); j++) {
					if (ps.getJSONObject(j).getString("id").equals(participantId)) {
						return new JSONObject[] { a, ch, ps.getJSONObject(j) };
					}
				}
			}
		}
		throw new Fail("No such challenge");
	}

	/** What a challenge shows of a player. */
	private JSONObject person(String id) throws JSONException {
		JSONObject p = s.players.get(id);
		return new JSONObject().put("user_id", id).put("username", p == null ? "" : p.optString("name"))
				.put("avatar_url", p == null ? "" : p.optString("avatar_url"))
				.put("female", p != null && "F".equals(p.optString("gender")));
	}

	private static byte[] png(int w, int h, int colour) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[w * h];
		Arrays.fill(px, colour & 0xffffff);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
