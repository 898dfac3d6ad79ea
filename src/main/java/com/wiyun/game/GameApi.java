/*
 * Each public method names a server call, an event type and a parser, and hands them to call,
 * which gives the request the next id, queues it on one worker thread and returns that id. On the
 * worker, execute sends the arguments as a form, the parser turns the JSON answer into model
 * objects, and the result goes to EventBus as a GameEvent. The ME parser is the only place that
 * stores the session and current player; execute attaches that session to every later request, and
 * getPlayer hands the player out only while the configured server is the one that issued the
 * session.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.AppInfo;
import com.wiyun.game.model.data.AttachmentFactory;
import com.wiyun.game.model.data.InvitationInfo;
import com.wiyun.game.model.data.Player;
import com.wiyun.game.model.data.RelatedApp;
import com.wiyun.game.model.data.ShopItems;
import com.wiyun.game.model.entity.Achievement;
import com.wiyun.game.model.entity.AchievementAccomplisher;
import com.wiyun.game.model.entity.Challenge;
import com.wiyun.game.model.entity.ChallengeResult;
import com.wiyun.game.model.entity.Leaderboard;
import com.wiyun.game.model.entity.Post;
import com.wiyun.game.model.entity.SavedGameSlot;
import com.wiyun.game.model.entity.Score;
import com.wiyun.game.model.entity.Topic;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The client of the SDK's server. Each call returns at once with a unique request id; its answer
 * comes later, on the GameApi thread, as a GameEvent through EventBus, carrying that id and the
 * call's arguments. The server's address (e.g. http://127.0.0.1:8080) is the system property
 * "wiyun.server"; a call is POST {server}/api/{call name} with the arguments as form fields plus
 * app_key, device and session, and the answer is JSON: {"error": message} or {"data": .., "total": ..}.
 */
public class GameApi {
	static final String SERVER_PROPERTY = "wiyun.server";

	/** the running game's app id, used by the server when a call names no app */
	static String appId;

	/**
	 * Made once per process, so every request of one run sends the same device value and a new run
	 * sends a new one.
	 */
	private static final String deviceId = UUID.randomUUID().toString();
	/**
	 * incrementAndGet makes the first id 1, so a request-id field still at its default 0 matches
	 * no answer.
	 */
	private static final AtomicLong lastRequestId = new AtomicLong();
	/**
	 * One worker thread, so requests are sent one at a time and their events are posted in the
	 * order of the calls; it is a daemon, so it doesn't keep the process alive.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GameApi");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Written by the ME parser on the worker thread and read from any thread, hence volatile.
	 */
	private static volatile String session;
	private static volatile Player player;
	/** the server that opened the session; another server doesn't know it */
	private static volatile String sessionServer;

	/**
	 * A Parser turns the whole answer into an event's data; an ItemParser turns a single object,
	 * either an element of the data array or the data object itself.
	 */
	private interface Parser {
		Object parse(JSONObject answer) throws JSONException;
	}

	private interface ItemParser {
		Object parse(JSONObject item) throws JSONException;
	}

	/** The logged-in player, or null. */
	public static Player getPlayer() {
		// The server address is read anew, so changing the property hides the player until an
		// answer carrying a session arrives from the new server.
		String server = System.getProperty(SERVER_PROPERTY);
		return server != null && server.equals(sessionServer) ? player : null;
	}

	public static DefaultHttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		// Connecting waits at most 10 s and each read at most 20 s; a timeout becomes a failed
		// event in call.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		return new DefaultHttpClient(params);
	}

	/** Sends a request to a path of the server, e.g. "/shop/dlc"; params are name, value pairs. */
	public static HttpResponse execute(DefaultHttpClient client, String path, String method, String[] params)
			throws Exception {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		// Pairs are read two at a time; a trailing name without a value is ignored.
		for (int i = 0; i + 1 < params.length; i += 2) {
			fields.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		// app_key is sent only once appId is set, and session only after an answer has carried
		// one.
		if (appId != null) {
			fields.add(new BasicNameValuePair("app_key", appId));
		}
		fields.add(new BasicNameValuePair("device", deviceId));
		if (session != null) {
			fields.add(new BasicNameValuePair("session", session));
		}
		// Read on every request, so a new address is used from the next call on; without one
		// nothing is sent and call reports a failed event.
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null) {
			throw new IllegalStateException("no server address in " + SERVER_PROPERTY);
		}
		HttpUriRequest request;
		if ("POST".equals(method)) {
			HttpPost post = new HttpPost(server + path);
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			request = post;
		} else {
			// Anything but "POST" becomes a GET with the fields in the query, e.g. path
			// "/shop/dlc" with field a=1 gives {server}/shop/dlc?a=1&device=...
			request = new HttpGet(server + path + "?" + URLEncodedUtils.format(fields, "UTF-8"));
		}
		return client.execute(request);
	}

	/**
	 * params are name, value pairs; type is the event type that listeners use to tell calls apart,
	 * e.g. 56 for postTopic.
	 */
	private static long call(final int type, final String name, final Parser parser, String... params) {
		final long id = lastRequestId.incrementAndGet();
		final Map<String, String> args = new LinkedHashMap<String, String>();
		// Arguments whose value is null are dropped here, so they are neither sent nor listed in
		// the event's args; e.g. clearInvitations(null) sends no invitation_id.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				args.put(params[i], params[i + 1]);
			}
		}
		// a call made on the UI thread is answered once that thread is past the call and has kept the id
		final boolean fromUi = Looper.myLooper() == Looper.getMainLooper();
		worker.execute(new Runnable() {
			public void run() {
				// The event carries the call's type, its id and the arguments actually sent,
				// whether the call succeeds or not.
				GameEvent e = new GameEvent(type, id, args);
				DefaultHttpClient client = createHttpClient();
				try {
					// The ordered map is flattened back into name, value pairs for execute.
					String[] fields = new String[args.size() * 2];
					int i = 0;
					for (Map.Entry<String, String> arg : args.entrySet()) {
						fields[i++] = arg.getKey();
						fields[i++] = arg.getValue();
					}
					HttpResponse response = execute(client, "/api/" + name, "POST", fields);
					JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
					// An "error" key makes the event failed with that message, even when data is
					// also present.
					if (answer.has("error")) {
						e.failed = true;
						e.data = answer.getString("error");
					} else {
						// total and rank are 0 when the answer has none.
						e.total = answer.optInt("total");
						e.number = answer.optInt("rank");
						e.data = parser == null ? null : parser.parse(answer);
					}
				} catch (Exception ex) {
					e.failed = true;
					e.data = String.valueOf(ex.getMessage());
				} finally {
					// Each request gets its own client, which is closed here whatever the outcome.
					client.getConnectionManager().shutdown();
				}
				if (fromUi) {
					final CountDownLatch past = new CountDownLatch(1);
					// A runnable posted to the main looper runs only after the UI thread has
					// finished its current message, the one that made the call.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							past.countDown();
						}
					});
					try {
						// The wait is bounded: if the UI thread stays busy for more than 200 ms
						// the event is posted anyway, and an interrupt also ends the wait.
						past.await(200, TimeUnit.MILLISECONDS);
					} catch (InterruptedException ignored) {
					}
				}
				EventBus.getInstance().post(e);
				// a login or switch changes the current player: event 15 follows
				if (type == 7 && !e.failed) {
					// The follow-up reuses the request id and args and carries the player that the
					// ME parser has just stored.
					GameEvent saved = new GameEvent(15, id, args);
					saved.data = player;
					EventBus.getInstance().post(saved);
				}
			}
		});
		// Returned before the request is sent; the id is how a caller matches the later event.
		return id;
	}

	private static List<Object> list(JSONObject answer, ItemParser parser) throws JSONException {
		// getJSONArray throws when data is missing or not an array, and call turns that into a
		// failed event.
		JSONArray a = answer.getJSONArray("data");
		List<Object> l = new ArrayList<Object>(a.length());
		for (int i = 0; i < a.length(); i++) {
			l.add(parser.parse(a.getJSONObject(i)));
		}
		return l;
	}

	/** Answers with the list of items in the answer's data. */
	private static Parser listOf(final ItemParser item) {
		return new Parser() {
			public Object parse(JSONObject answer) throws JSONException {
				return list(answer, item);
			}
		};
	}

	/** Answers with the one item that is the answer's data. */
	private static Parser one(final ItemParser item) {
		return new Parser() {
			public Object parse(JSONObject answer) throws JSONException {
				// The same rule holds for an object: data must be a JSON object, or the event
				// fails.
				return item.parse(answer.getJSONObject("data"));
			}
		};
	}

	private static final ItemParser PLAYER = new ItemParser() {
		public Object parse(JSONObject o) {
			return new Player(o);
		}
	};

	/**
	 * Shared by every call that answers with players.
	 */
	private static final Parser PLAYERS = listOf(PLAYER);

	private static final ItemParser ITEM = new ItemParser() {
		public Object parse(JSONObject o) {
			return new AttachmentFactory(o);
		}
	};

	/** Answers with the current player, now also held here. */
	private static final Parser ME = new Parser() {
		public Object parse(JSONObject answer) throws JSONException {
			// The session is replaced only when the answer carries one, and it is then tied to the
			// current server address; the player is replaced on every answer this parser reads.
			if (answer.has("session")) {
				session = answer.getString("session");
				sessionServer = System.getProperty(SERVER_PROPERTY);
			}
			player = new Player(answer.getJSONObject("data"));
			return player;
		}
	};

	private static final Parser ACHIEVEMENTS = listOf(new ItemParser() {
		public Object parse(JSONObject o) {
			// The opt calls give empty strings, 0 and false for missing fields instead of failing
			// the event.
			Achievement a = new Achievement(o.optString("id"), o.optString("name"), o.optString("description"),
					o.optInt("points"), o.optBoolean("secret"), o.optString("icon_url"));
			a.setAchieved(o.optBoolean("achieved"));
			a.setAchievedAt(o.optLong("achieved_at"));
			return a;
		}
	});

	private static final Parser APPS = listOf(new ItemParser() {
		public Object parse(JSONObject o) {
			return new AppInfo(o);
		}
	});

	private static String str(Object o) {
		return String.valueOf(o);
	}

	// accounts

	public static long createUser(String name, String gender) {
		// The answer's data is the new user's token, a string, in the form that login expects.
		return call(2, "createUser", new Parser() {
			public Object parse(JSONObject answer) throws JSONException {
				return answer.getString("data");
			}
		}, "name", name, "gender", gender);
	}

	/** Logs in with the token of createUser or a player id. */
	public static long login(String token) {
		return call(7, "login", ME, "token", token);
	}

	public static long switchAccount(String playerId) {
		return call(7, "switchAccount", ME, "player_id", playerId);
	}

	public static long refreshUserInfo(String userId) {
		// Answers directly as event 15, the same type as the follow-up after a login or switch, so
		// listeners for 15 see both.
		return call(15, "refreshUserInfo", ME, "user_id", userId);
	}

	public static long uploadPortrait(Bitmap portrait) {
		String png = null;
		// A null portrait sends no portrait field; otherwise the bitmap goes as base64 PNG, a
		// format that ignores the quality argument.
		if (portrait != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			portrait.compress(Bitmap.CompressFormat.PNG, 100, out);
			png = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		}
		return call(15, "uploadPortrait", ME, "portrait", png);
	}

	/** Answers with the players once logged in on this device, or with a message when there are none. */
	public static long getBoundUsers() {
		return call(4, "getBoundUsers", new Parser() {
			public Object parse(JSONObject answer) throws JSONException {
				// Data is a list of players when it is an array and the server's message string
				// otherwise, so listeners must check its type.
				return answer.get("data") instanceof JSONArray ? list(answer, PLAYER) : answer.getString("data");
			}
		});
	}

	public static long verifyAccount(String email, String username, String password) {
		return call(6, "verifyAccount", one(PLAYER), "email", email, "username", username, "password", password);
	}

	public static long bindAccount(String email, String username, String oldPassword, String newPassword) {
		// With a null parser the event's data stays null on success.
		return call(21, "bindAccount", null, "email", email, "username", username, "old_password", oldPassword,
				"new_password", newPassword);
	}

	public static long unbindAccount(String userId) {
		return call(3, "unbindAccount", null, "user_id", userId);
	}

	// leaderboards, scores and achievements

	public static long getLeaderboards(String appId) {
		return call(10, "getLeaderboards", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new Leaderboard(o.optString("id"), o.optString("name"), o.optString("description"));
			}
		}), "app_id", appId);
	}

	public static long getScores(String appId, String leaderboardId, int offset, int count) {
		// offset and count page the list, e.g. offset 25 and count 25 for the second page of 25.
		return call(11, "getScores", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new Score(o);
			}
		}), "app_id", appId, "leaderboard_id", leaderboardId, "offset", str(offset), "count", str(count));
	}

	/** Answers with the score's rank in event.number. */
	public static long submitScore(String leaderboardId, long score, String detail, byte[] payload, String extra) {
		// The optional detail, payload and extra are left out when null; the payload is sent as
		// base64.
		return call(13, "submitScore", null, "leaderboard_id", leaderboardId, "score", str(score), "detail", detail,
				"payload", payload == null ? null : Base64.encodeToString(payload, Base64.NO_WRAP), "extra", extra);
	}

	public static long loadAchievements(String appId, int offset, int count) {
		return call(39, "loadAchievements", ACHIEVEMENTS, "app_id", appId, "offset", str(offset), "count", str(count));
	}

	/** The achievements of every app. */
	public static long loadAllAchievements(int offset, int count) {
		return call(40, "loadAllAchievements", ACHIEVEMENTS, "offset", str(offset), "count", str(count));
	}

	/** Records that the current player achieved it at the given time (ms). */
	public static long unlockAchievement(String achievementId, long time) {
		return call(12, "unlockAchievement", null, "achievement_id", achievementId, "time", str(time));
	}

	public static long loadAccomplishers(String appId, String achievementId, boolean friendsOnly, int offset, int count) {
		// friendsOnly is sent as "true" or "false".
		return call(41, "loadAccomplishers", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new AchievementAccomplisher(o);
			}
		}), "app_id", appId, "achievement_id", achievementId, "friends_only", str(friendsOnly), "offset", str(offset),
				"count", str(count));
	}

	// social

	public static long fetchDashboardItems(String appId) {
		// The answer's data array becomes a single ShopItems, not a list.
		return call(9, "getDashboardItems", new Parser() {
			public Object parse(JSONObject answer) throws JSONException {
				return new ShopItems(answer.getJSONArray("data"));
			}
		}, "app_id", appId);
	}

	public static long getTopics(String appId, int offset, int count) {
		return call(55, "getTopics", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new Topic(o);
			}
		}), "app_id", appId, "offset", str(offset), "count", str(count));
	}

	public static long focusTopic(String topicId) {
		return call(59, "focusTopic", null, "topic_id", topicId);
	}

	public static long unfocusTopic(String topicId) {
		return call(60, "unfocusTopic", null, "topic_id", topicId);
	}

	public static long getFollowings(String userId) {
		return call(24, "getFollowings", PLAYERS, "user_id", userId);
	}

	/** userIds: comma separated */
	public static long sendInvitation(String appId, String message, String userIds) {
		return call(35, "sendInvitation", null, "app_id", appId, "message", message, "user_ids", userIds);
	}

	public static long getUserApps(String userId, boolean favoritesOnly, int offset, int count) {
		return call(32, "getUserApps", APPS, "user_id", userId, "favorites_only", str(favoritesOnly), "offset",
				str(offset), "count", str(count));
	}

	public static long getGameInvitations(int offset, int count) {
		return call(34, "getGameInvitations", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new InvitationInfo(o);
			}
		}), "offset", str(offset), "count", str(count));
	}

	/** invitationId null clears all */
	public static long clearInvitations(String invitationId) {
		return call(36, "clearInvitations", null, "invitation_id", invitationId);
	}

	public static long addFavoriteApp(String appId, String comment) {
		return call(37, "addFavoriteApp", null, "favorite_app_id", appId, "comment", comment);
	}

	public static long removeFavoriteApp(String appId) {
		return call(38, "removeFavoriteApp", null, "favorite_app_id", appId);
	}

	/** Players whose name holds the given text. */
	public static long searchUsers(String name, int offset, int count) {
		return call(26, "searchUsers", PLAYERS, "name", name, "offset", str(offset), "count", str(count));
	}

	/** The players who play the app. */
	public static long getAppPlayers(String appId, int offset, int count) {
		return call(31, "getAppPlayers", PLAYERS, "app_id", appId, "offset", str(offset), "count", str(count));
	}

	/** The players whose favourite the app is. */
	public static long getFans(String appId, int offset, int count) {
		return call(33, "getFans", PLAYERS, "app_id", appId, "offset", str(offset), "count", str(count));
	}

	/** category: "idea", "praise", "problem", "question" or "" */
	public static long postTopic(String appId, String title, String category, String content) {
		return call(56, "postTopic", null, "app_id", appId, "title", title, "category", category, "content", content);
	}

	public static long getPosts(String topicId, int offset, int count) {
		return call(57, "getPosts", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new Post(o);
			}
		}), "topic_id", topicId, "offset", str(offset), "count", str(count));
	}

	public static long replyTopic(String topicId, String content) {
		return call(58, "replyTopic", null, "topic_id", topicId, "content", content);
	}

	// store and challenges

	/** catalog: featured, friend, popular, recommended, developer or five */
	public static long getAppList(String catalog, int offset, int count) {
		return call(70, "getAppList", APPS, "catalog", catalog, "offset", str(offset), "count", str(count));
	}

	public static long getAppDetail(String appId) {
		return call(71, "getAppDetail", one(new ItemParser() {
			public Object parse(JSONObject o) {
				return new RelatedApp(o);
			}
		}), "app_id", appId);
	}

	public static long getChallenge(String appId, String challengeId) {
		return call(49, "getChallenge", one(new ItemParser() {
			public Object parse(JSONObject o) {
				return new ChallengeResult(o);
			}
		}), "app_id", appId, "challenge_id", challengeId);
	}

	public static long rejectChallenge(String participantId) {
		return call(52, "rejectChallenge", null, "participant_id", participantId);
	}

	public static long cancelChallenge(String challengeId) {
		return call(46, "cancelChallenge", null, "challenge_id", challengeId);
	}

	/** The current player's challenges in the app, sent or received. */
	public static long getChallenges(String appId, int offset, int count) {
		return call(47, "getChallenges", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new Challenge(o);
			}
		}), "app_id", appId, "offset", str(offset), "count", str(count));
	}

	// items and saved games

	public static long fetchItems(String appId, int offset, int count) {
		// fetchItems and fetchItemByAlias both build AttachmentFactory objects through ITEM, as a
		// list or as a single item.
		return call(83, "fetchItems", listOf(ITEM), "app_id", appId, "offset", str(offset), "count", str(count));
	}

	public static long fetchItemByAlias(String appId, String alias) {
		return call(82, "fetchItemByAlias", one(ITEM), "app_id", appId, "alias", alias);
	}

	/** items: "itemId:count:c" (paid in coins) or "itemId:count:h" (honor) */
	public static long purchaseItem(String items) {
		// e.g. "abc:2:c" asks for two of item abc, paid in coins.
		return call(85, "purchaseItem", null, "items", items);
	}

	/** Buys coins through billing; answers with the player and the new balance. */
	public static long recharge(int coins) {
		// ME stores the returned player, so the player held here is replaced by the one in the
		// answer.
		return call(86, "recharge", ME, "coins", str(coins));
	}

	public static long getSavedGames(String appId, int offset, int count) {
		return call(72, "getSavedGames", listOf(new ItemParser() {
			public Object parse(JSONObject o) {
				return new SavedGameSlot(o);
			}
		}), "app_id", appId, "offset", str(offset), "count", str(count));
	}

	public static long deleteSavedGame(String slotId) {
		return call(73, "deleteSavedGame", null, "slot_id", slotId);
	}
}
