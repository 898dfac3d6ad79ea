package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.AttachmentFactory;
import com.wiyun.game.model.data.Player;
import com.wiyun.game.model.entity.Challenge;
import com.wiyun.game.model.entity.Leaderboard;
import com.wiyun.game.model.entity.Participant;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The SDK as a game sees it: set up once with init, it knows the logged-in player (GameApi holds
 * it), starts the SDK's screens, and keeps unlocked achievements and a score until the server has
 * them.
 */
public class WiGame {
	public static final int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	public static final int ORIENTATION_AUTO = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/** the orientation of the SDK's screens */
	public static int screenOrientation = ORIENTATION_AUTO;
	/** the orientation of screens opened with the "embedded" extra */
	public static int embeddedOrientation = ORIENTATION_PORTRAIT;
	/** true: every screen runs as an Activity of its own; false: screens run inside Home */
	public static boolean standalone;
	/** with standalone false, true hosts the screens in Home, false in HomeV3 */
	public static boolean legacyHome;
	public static ArrayList<Player> boundUsers;
	public static final Launcher activityLauncher = new Launcher();

	/**
	 * Set only by init. Launcher, sendBroadcast, playChallenge and the Res lookups all fail before
	 * init.
	 */
	private static Context context;
	private static boolean loggingIn;
	private static ScoreRecord pendingScore;

	/** A score to submit to a leaderboard, handed to SubmitScore as its "pending_score" extra. */
	public static class ScoreRecord implements Serializable {
		public String leaderboardId;
		public long score;
		public String detail;
		public byte[] payload;
		public String extra;

		public ScoreRecord(String leaderboardId, long score) {
			this.leaderboardId = leaderboardId;
			this.score = score;
		}
	}

	/**
	 * Starts the SDK's screens: each as its own Activity when standalone, else as a child of the
	 * running Home, which is started first when none runs.
	 */
	public static final class Launcher {
		ActivityStack stack;

		public void startChildActivity(Class<?> activityClass, Intent extra) {
			// While a stack is set, the screen goes to it, with extra passed on unchanged.
			if (stack != null) {
				stack.startChildActivity(activityClass, extra);
				return;
			}
			// The caller's Intent itself is changed here: it gets the screen extra, the class and
			// the flags.
			Intent intent = extra == null ? new Intent() : extra;
			if (!standalone) {
				// Without standalone, the wanted screen rides in EXTRA_SCREEN and the host class
				// is started instead.
				intent.putExtra(Home.EXTRA_SCREEN, activityClass);
				activityClass = legacyHome ? Home.class : HomeV3.class;
			}
			intent.setClass(context, activityClass);
			// Android requires FLAG_ACTIVITY_NEW_TASK to start an Activity from a context that is
			// not an Activity.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}

	/** Sends what waits for the server once a player logs in, and notes the unlocks it took. */
	private static final EventListener serverListener = new EventListener() {
		public void onGameEvent(GameEvent e) {
			// A failed answer changes nothing, so pending unlocks and scores stay for a later try.
			if (e.failed) {
				return;
			}
			if (e.type == 7) {
				sendPending();
			} else if (e.type == 12) {
				// Event 7 sends what waits; event 12 carries the achievement_id to mark as sent.
				FileCache.markSent(e.getArgument("achievement_id"));
			}
		}
	};

	/** Sets the SDK up for the game whose app id is given; context is the game's Activity. */
	public static void init(Context ctx, String appId) {
		// Each call replaces the context and clears loggingIn. addIfAbsent keeps the listener
		// registered only once, however often init runs.
		context = ctx;
		GameApi.appId = appId;
		loggingIn = false;
		EventBus.getInstance().addEventListener(serverListener);
	}

	public static Context getContext() {
		return context;
	}

	public static void sendBroadcast(Intent intent) {
		context.sendBroadcast(intent);
	}

	/** Starts a screen from any thread. */
	public static void openScreen(final Class<?> screen, final Intent extra) {
		// The screen is always posted to the main looper, so it opens after the current call
		// returns, even when called on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				activityLauncher.startChildActivity(screen, extra);
			}
		});
	}

	/** Opens the scores of one of the game's leaderboards. */
	public static void openLeaderboard(String leaderboardId) {
		Intent intent = new Intent();
		intent.putExtra("leaderboard_id", leaderboardId);
		// If AppCache.leaderboards is null or the id is unknown, leaderboard_name is left out. If
		// ids repeat, the last match wins.
		for (int i = 0; AppCache.leaderboards != null && i < AppCache.leaderboards.size(); i++) {
			Leaderboard l = AppCache.leaderboards.get(i);
			if (l.getId().equals(leaderboardId)) {
				intent.putExtra("leaderboard_name", l.getName());
			}
		}
		openScreen(ScoreList.class, intent);
	}

	public static Player getCurrentPlayer() {
		return GameApi.getPlayer();
	}

	public static String getCurrentUserId() {
		Player p = getCurrentPlayer();
		return p == null ? null : p.getId();
	}

	public static CharSequence getMyName() {
		// Call only while a player is logged in; getCurrentPlayer is null otherwise.
		return getCurrentPlayer().getName();
	}

	public static boolean isLoggedIn() {
		return getCurrentPlayer() != null;
	}

	public static boolean isLoggingIn() {
		return loggingIn;
	}

	/**
	 * The forced login: a choice among the players of this device, else the registration, then an
	 * offer to bind the account. Skipped while a player is logged in or a login runs.
	 */
	public static synchronized void forceLogin() {
		// Check and set under one lock, so concurrent callers open a single login screen.
		// loggingIn stays true until notifyLoginComplete or init.
		if (isLoggedIn() || loggingIn) {
			return;
		}
		loggingIn = true;
		Intent intent = new Intent();
		intent.putExtra("force", true);
		intent.putExtra("prompt_binding", true);
		openScreen(SwitchAccount.class, intent);
	}

	public static void notifyLoginComplete() {
		loggingIn = false;
	}

	/**
	 * Records the achievement as unlocked now (once; a later call keeps the first time) and sends
	 * every unlock the server lacks while a player is logged in.
	 */
	public static void unlockAchievement(String achievementId) {
		FileCache.unlock(achievementId, System.currentTimeMillis());
		sendPending();
	}

	/**
	 * Submits a score: shown with its rank in SubmitScore when show is true, else silently. Without
	 * a logged-in player it waits, the latest one only, for the next login.
	 */
	public static synchronized void submitScore(ScoreRecord record, boolean show) {
		if (!isLoggedIn()) {
			// A second score before login replaces the first.
			pendingScore = record;
		} else if (show) {
			Intent intent = new Intent();
			intent.putExtra("pending_score", record);
			openScreen(SubmitScore.class, intent);
		} else {
			GameApi.submitScore(record.leaderboardId, record.score, record.detail, record.payload, record.extra);
		}
	}

	/**
	 * It shares the class lock with submitScore, so pendingScore cannot be replaced between
	 * submitting it and clearing it.
	 */
	private static synchronized void sendPending() {
		if (!isLoggedIn()) {
			return;
		}
		for (String[] unlock : FileCache.unsent()) {
			// unlock[1] must be the unlock time as decimal milliseconds; anything else makes
			// Long.parseLong throw.
			GameApi.unlockAchievement(unlock[0], Long.parseLong(unlock[1]));
		}
		if (pendingScore != null) {
			// A player is logged in here, so the score goes straight to GameApi without a screen.
			submitScore(pendingScore, false);
			pendingScore = null;
		}
	}

	public static CharSequence formatScore(String leaderboardId, long score) {
		// leaderboardId is ignored; 1500 shows as "1500".
		return String.valueOf(score);
	}

	public static void enterActivity() {
	}

	public static void leaveActivity() {
	}

	public static void setAppName(String name) {
		if (Home.homePanel != null) {
			Home.homePanel.setText(name);
		}
	}

	public static void onDashboardDestroyed() {
		setAppName("");
	}

	/** The challenge taken up, the player's entry in it and its blob (or null), for the game to play. */
	public static Challenge challenge;
	public static Participant challengeEntry;
	public static byte[] challengeBlob;

	/** Takes the challenge of this game (gameId) up and returns to the game, closing the screens over it. */
	public static void playChallenge(String gameId, Participant participant, Challenge challenge, byte[] blob) {
		WiGame.challenge = challenge;
		challengeEntry = participant;
		challengeBlob = blob;
		// Reopens the game's own Activity class. CLEAR_TOP closes the screens above it, and
		// SINGLE_TOP hands the intent to the running instance instead of creating a new one.
		Intent intent = new Intent(context, context.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/** Uses up one of the items kept under the alias (pid is the item's id). */
	public static void useItem(String pid, String alias, AttachmentFactory attachment) {
		// A null item, or one with count 0, is left as it is, so the count never drops below 0.
		if (attachment != null && attachment.getCount() > 0) {
			attachment.setCount(attachment.getCount() - 1);
			FileCache.keep(attachment);
		}
	}
}
