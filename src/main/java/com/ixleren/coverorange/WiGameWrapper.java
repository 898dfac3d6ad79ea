package com.ixleren.coverorange;

import android.content.pm.ActivityInfo;

import com.wiyun.engine.nodes.Director;
import com.wiyun.game.AchievementList;
import com.wiyun.game.AppCache;
import com.wiyun.game.LeaderboardList;
import com.wiyun.game.WiGame;
import com.wiyun.game.model.entity.Achievement;
import com.wiyun.game.model.entity.Leaderboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's calls into the online game SDK (sign-in, leaderboard, achievements, scores). Each may
 * be called from any thread.
 */
public class WiGameWrapper {
	public static final String APP_ID = "coverorange";
	public static final String LEADERBOARD_ID = "coverorange_total";

	/** The SDK runs its screens as Activities of their own, over the game's, in its orientation. */
	public static void init() {
		WiGame.standalone = true;
		WiGame.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		WiGame.init(Director.getInstance().getContext(), APP_ID);
		// Filled from the definitions here, so the lists can show without the server.
		AppCache.leaderboards = leaderboards();
		AppCache.cachedAchievements = achievements();
	}

	/** The game's leaderboard: the total of the levels' best scores. */
	public static List<Leaderboard> leaderboards() {
		List<Leaderboard> l = new ArrayList<Leaderboard>();
		l.add(new Leaderboard(LEADERBOARD_ID, "Total score", "The sum of the best scores of all levels"));
		return l;
	}

	/** One achievement per level (a best score set) and per room (all its levels passed); the last room's is secret. */
	public static List<Achievement> achievements() {
		List<Achievement> l = new ArrayList<Achievement>();
		// 60 levels, three rooms of 20; ids level_1 to level_60, 5 points each, none secret.
		for (int i = 1; i <= 60; i++) {
			l.add(new Achievement("level_" + i, "Level " + i, "Set a best score on level " + i, 5, false, ""));
		}
		for (int r = 0; r < CoverOrange.ROOM_COUNT; r++) {
			// Ids count from room_0 while names count from Room 1; 50 points each, and only index
			// 2 is secret. With three rooms that is 60*5 + 3*50 = 450 points in all.
			l.add(new Achievement("room_" + r, "Room " + (r + 1), "Pass all 20 levels of room " + (r + 1), 50, r == 2, ""));
		}
		return l;
	}

	// On the main menu's first frame: the SDK's forced login, unless a player is logged in.
	public static void forceRegister() {
		WiGame.forceLogin();
	}

	public static void openLeaderboard() {
		WiGame.openScreen(LeaderboardList.class, null);
	}

	public static void openAchievements() {
		WiGame.openScreen(AchievementList.class, null);
	}

	// level: 1..60, on every improved best score.
	public static void unlockLevel(int level) {
		// The id must match one built in achievements(), e.g. level 7 gives "level_7".
		WiGame.unlockAchievement("level_" + level);
	}

	// room: 0..2, when the room is first passed.
	public static void unlockRoom(int room) {
		// Room 0 unlocks "room_0", the achievement named Room 1.
		WiGame.unlockAchievement("room_" + room);
	}

	// totalScore: the total of the best scores; roomOrGameWon: a new room opened or the game was won.
	public static void submitScore(int totalScore, boolean roomOrGameWon) {
		// The score always goes to the one leaderboard defined in leaderboards().
		WiGame.submitScore(new WiGame.ScoreRecord(LEADERBOARD_ID, totalScore), roomOrGameWon);
	}
}
