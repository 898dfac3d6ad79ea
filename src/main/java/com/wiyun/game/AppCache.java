package com.wiyun.game;

import com.wiyun.game.model.entity.Achievement;
import com.wiyun.game.model.entity.Leaderboard;

import java.util.List;

/** The running game's definitions, set by the game, for the lists shown without the server. */
public class AppCache {
	/**
	 * Null until the game sets them, as WiGameWrapper.init does.
	 */
	public static List<Achievement> cachedAchievements;
	public static List<Leaderboard> leaderboards;

	/** The dashboard's entries: 1 leaderboards, 2 achievements, 3 challenges, 4 topics, 5 who is playing, 6 fan club. */
	public static int[] getDashboardItems() {
		// A new array on each call, always all six in this order.
		return new int[] { 1, 2, 3, 4, 5, 6 };
	}
}
