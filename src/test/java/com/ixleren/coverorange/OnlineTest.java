package com.ixleren.coverorange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.wiyun.game.AchievementAccomplishers;
import com.wiyun.game.AchievementList;
import com.wiyun.game.FileCache;
import com.wiyun.game.GameApi;
import com.wiyun.game.LeaderboardList;
import com.wiyun.game.Res;
import com.wiyun.game.ScoreList;
import com.wiyun.game.Sdk;
import com.wiyun.game.SubmitScore;
import com.wiyun.game.UserDashboard;
import com.wiyun.game.model.entity.Achievement;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

// The game's online screens (leaderboards, achievements, score submission) from its buttons and WiGameWrapper calls.
public class OnlineTest extends Sdk {
	private Game game;

	@Before
	public void launch() {
		game = Game.launch();
	}

	@Test
	public void scoresButtonListsTheLeaderboardsOfflineAndOnlineAndOpensTheirScores() throws Exception {
		game.tap(39, 93);
		LeaderboardList offline = next(LeaderboardList.class);
		// With nobody logged in, the list holds a single offline row.
		assertTrue(rows(offline, 1));
		assertEquals("Total score", text(row(offline, 0), Res.id.wy_text));

		register("Ann");
		WiGameWrapper.submitScore(700, false);
		// Event 13 is the submit's answer. await skips other events on the way, so the score is on
		// the server before the list is opened.
		await(13);
		game.tap(39, 93);
		LeaderboardList online = next(LeaderboardList.class);
		waitUntil(() -> rows(online, 1));
		clickRow(online, 0);
		ScoreList scores = next(ScoreList.class);
		waitUntil(() -> rows(scores, 2));
		View first = row(scores, 0);
		// The first score row reads rank 1, the "me" label and the score, joined by spaces.
		assertEquals("1 " + Res.getString("wy_score_list_label_me") + " 700",
				text(first, Res.id.wy_text) + " " + text(first, Res.id.wy_text2) + " " + text(first, Res.id.wy_text3));
	}

	@Test
	public void achieveButtonShowsLockedAndUnlockedAchievementsAndWhoAccomplishedThem() throws Exception {
		WiGameWrapper.unlockLevel(1);
		game.tap(39, 38);
		AchievementList offline = next(AchievementList.class);
		// The unlock made offline fills the first row's text once the list has loaded.
		waitUntil(() -> !text(row(offline, 0), Res.id.wy_text).isEmpty());
		// The offline list shows 63 achievements. Row 1 is still locked, and the last row, 62,
		// shows the secret-achievement description.
		assertEquals(63, offline.getListAdapter().getCount());
		assertEquals("", text(row(offline, 1), Res.id.wy_text));
		assertEquals(Res.getString("wy_label_secret_achievement_desc"), text(row(offline, 62), Res.id.wy_text3));

		register("Carl"); // takes the unlock made on this device before
		register("Bob");
		game.tap(39, 38);
		AchievementList online = next(AchievementList.class);
		// Online, the list holds 26 rows.
		waitUntil(() -> rows(online, 26));
		assertEquals("", text(row(online, 0), Res.id.wy_text)); // Bob has not achieved it
		clickRow(online, 0);
		AchievementAccomplishers who = next(AchievementAccomplishers.class);
		// The first tab has two rows, and its second row is the no-friends message.
		waitUntil(() -> rows(who, 2) && text(row(who, 1), Res.id.wy_text).equals(Res.getString("wy_label_no_friends_accomplish_this")));
		who.findViewById(Res.id.wy_tab2).performClick();
		// inStep checks that the tab switch did not change the adapter off the main thread.
		assertTrue(inStep(who));
		waitUntil(() -> rows(who, 3));
		// The second tab lists Carl, who took the earlier unlock.
		assertEquals("Carl", text(row(who, 1), Res.id.wy_text));
		clickRow(who, 1);
		UserDashboard page = next(UserDashboard.class);
		assertEquals("Carl", text(row(page, 0), Res.id.wy_text));
	}

	@Test
	public void clearedLevelsAndPassedRoomsShowAsAchievedOfflineAndOnline() throws Exception {
		// Both unlocks are made offline. Row index is level - 1, so level 5 is row 4, and room 0
		// shows at row 60.
		WiGameWrapper.unlockLevel(5);
		WiGameWrapper.unlockRoom(0);
		game.tap(39, 38);
		AchievementList offline = next(AchievementList.class);
		waitUntil(() -> !text(row(offline, 4), Res.id.wy_text).isEmpty() && !text(row(offline, 60), Res.id.wy_text).isEmpty());

		register("Dan");
		WiGameWrapper.unlockLevel(7);
		game.tap(39, 38);
		AchievementList online = next(AchievementList.class);
		waitUntil(() -> rows(online, 26));
		for (int level : new int[] { 5, 7 }) {
			// Level 5, unlocked offline before login, and level 7, unlocked after it, both show as
			// achieved for Dan.
			assertTrue(!text(row(online, level - 1), Res.id.wy_text).isEmpty());
		}
		// Row 5 is level 6, which was never unlocked.
		assertEquals("", text(row(online, 5), Res.id.wy_text));
		online.findViewById(Res.id.wy_tab2).performClick();
		// Leaving the tab and coming back reloads the list, which must stay in step with its
		// adapter.
		online.findViewById(Res.id.wy_tab).performClick(); // back: the list loads again
		assertTrue(inStep(online));
	}

	@Test
	public void newTotalBestShowsItsRankAndOpensTheLeaderboardWhereItStands() throws Exception {
		register("Eve");
		WiGameWrapper.submitScore(1234, true);
		// The true flag asks for the submit screen, and running a frame lets the game start it.
		game.run(0.1);
		SubmitScore submit = next(SubmitScore.class);
		TextView rank = (TextView) submit.findViewById(Res.getViewId("wy_tv_rank"));
		waitUntil(() -> rank.getText().length() > 0);
		// Eve's score is the only one, so her rank today is 1.
		assertEquals(String.format(Res.getString("wy_label_your_today_rank_is_x"), 1), rank.getText().toString());
		assertEquals("1234", ((TextView) submit.findViewById(Res.getViewId("wy_tv_score"))).getText().toString());
		assertEquals("Eve", ((TextView) submit.findViewById(Res.getViewId("wy_tv_username"))).getText().toString());

		submit.findViewById(Res.getViewId("wy_b_open_leaderboard")).performClick();
		ScoreList scores = next(ScoreList.class);
		waitUntil(() -> rows(scores, 2));
		assertEquals("1234", text(row(scores, 0), Res.id.wy_text3));
	}

	@Test
	public void unlocksAndAScoreMadeOfflineAreKeptOnceAndSentOnceAtLogin() throws Exception {
		WiGameWrapper.unlockLevel(3);
		long first = unlockTime("level_3");
		// The five-millisecond pause makes sure a second record would carry a different time.
		Thread.sleep(5);
		WiGameWrapper.unlockLevel(3);
		// A repeated unlock keeps the first record and its time.
		assertEquals(first, unlockTime("level_3"));
		WiGameWrapper.submitScore(300, true); // kept, not shown, while nobody is logged in
		game.run(0.1);
		// No screen was started, because nobody is logged in.
		assertNull(startedNow());

		register("Fay");
		await(12);
		// After event 12, the test waits until the cached unlock's sent flag turns to "1".
		waitUntil(() -> sent("level_3"));
		GameApi.loadAchievements(null, 0, 3);
		// Achievement index 2 is level 3, following the level - 1 order.
		assertTrue(((List<Achievement>) await(39).data).get(2).isAchieved());
		GameApi.getScores(null, WiGameWrapper.LEADERBOARD_ID, 0, 25);
		// The score kept offline reached the server and heads the leaderboard.
		assertEquals(300, ((List<com.wiyun.game.model.entity.Score>) await(11).data).get(0).getScore());

		register("Gus"); // the device's unlocks went to Fay only
		GameApi.loadAchievements(null, 0, 3);
		// Gus logged in after the device's unlocks were sent, so level 3 is not achieved for him.
		assertTrue(!((List<Achievement>) await(39).data).get(2).isAchieved());
	}

	// The device's record of an unlock (it must have exactly one): sent flag, time.
	private static String[] unlock(String id) {
		// In each cache row, column 1 is the id, column 2 the sent flag and column 3 the time. A
		// second match fails the test, and no match returns null.
		Cursor c = FileCache.queryCache();
		String[] found = null;
		while (c.moveToNext()) {
			if (c.getString(1).equals(id)) {
				assertEquals(null, found);
				found = new String[] { c.getString(2), String.valueOf(c.getLong(3)) };
			}
		}
		c.close();
		return found;
	}

	private static long unlockTime(String id) {
		return Long.parseLong(unlock(id)[1]);
	}

	private static boolean sent(String id) {
		// The sent flag reads "1" once the unlock has gone to the server.
		return "1".equals(unlock(id)[0]);
	}
}
