/*
 * Drives the social screens through the inherited test base: each test seeds the server's player
 * and app records directly, starts a screen with string extras, waits for its list or grid to
 * fill, then clicks tiles, rows, menu items and buttons. It checks the screens started, the toasts
 * shown and the server data afterwards. The helpers build intents from key/value pairs, read a
 * row's main text, collect the item ids a screen puts in a row's context menu, and feed a chosen
 * item id back to the screen. In one place menu is called only for its effect on the screen, just
 * before choose.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.ixleren.coverorange.WiGameWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

// The social screens (dashboard, topics, sharing, a player's games) started as a game using the SDK starts them.
public class SocialTest extends Sdk {
	/**
	 * Extras are read in key, value pairs, so ("app_id", APP, "app_name", name) puts two string
	 * extras. An odd count throws ArrayIndexOutOfBoundsException at the last key, because extras[k
	 * + 1] is read unchecked.
	 */
	private <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent i = new Intent();
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return start(screen, i);
	}

	/**
	 * The row's main text, read from its Res.id.wy_text view.
	 */
	private static String label(ListActivity a, int position) {
		return text(row(a, position), Res.id.wy_text);
	}

	/** The ids of the context menu's items for a row, as the screen builds them. */
	private static List<Integer> menu(ListActivity a, int position) {
		final List<Integer> ids = new ArrayList<Integer>();
		// The proxy takes the place of a real ContextMenu. Every call on it records args[1] as an
		// item id and returns a RoboMenuItem with that id, so the screen can keep chaining calls
		// on the item. This only works while the screen calls methods whose second argument is an
		// int id, as ContextMenu.add(groupId, itemId, order, title) does; any other call fails on
		// the cast or the index.
		ContextMenu m = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					ids.add((Integer) args[1]);
					return new RoboMenuItem((Integer) args[1]);
				});
		// The target view is null and both position and id are set to the row position, so the
		// screen reads the same number from either field.
		a.onCreateContextMenu(m, a.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		return ids;
	}

	/**
	 * Hands the screen a menu item that carries only the item id, as if the user had picked it
	 * from the row's menu.
	 */
	private static void choose(Activity a, int item) {
		a.onContextItemSelected(new RoboMenuItem(item));
	}

	/**
	 * Replaces the player's whole "followings" array on the server, so earlier follows are lost.
	 */
	private void follow(String who, String... ids) throws Exception {
		server.players.get(who).put("followings", new JSONArray(ids));
	}

	/**
	 * Submits a score of 300 to the game's leaderboard and blocks on await(13) for the result; the
	 * games list later shows this "300".
	 */
	private void playGame() throws InterruptedException {
		GameApi.submitScore(WiGameWrapper.LEADERBOARD_ID, 300, null, null, null);
		await(13);
	}

	@Test
	public void dashboardOpensLeaderboardAndAchievementsAlwaysAndTheOthersOnceLoggedIn() throws Exception {
		Dashboard d = start(Dashboard.class, "app_id", APP, "app_name", "Cover Orange");
		GridView grid = (GridView) d.findViewById(Res.id.wy_grid);
		// The tiles load asynchronously, so the test waits until there are six before reading
		// them.
		waitUntil(() -> grid.getAdapter().getCount() == 6);
		boolean[] enabled = new boolean[6];
		for (int i = 0; i < 6; i++) {
			enabled[i] = grid.getAdapter().getView(i, null, grid).isEnabled();
		}
		// While logged out, only the first two tiles, leaderboards and achievements, are enabled.
		assertEquals("[true, true, false, false, false, false]", java.util.Arrays.toString(enabled));
		// A click on disabled tile 3 must start nothing.
		d.onItemClick(grid, grid.getAdapter().getView(3, null, grid), 3, 3);
		assertNull(startedNow());
		d.onItemClick(grid, grid.getAdapter().getView(1, null, grid), 1, 1);
		started(AchievementList.class);

		String zoe = register("Zoe");
		String ann = register("Ann");
		// The score is submitted after both registrations, and WhoIsPlaying later lists that
		// player first.
		playGame();
		JSONObject toAnn = new JSONObject().put("id", "p1").put("user_id", ann).put("result", -2);
		// c1 has one participant, c2 has none. The test only checks that the first row is c1's and
		// that clicking it opens c1.
		server.apps.get(APP).put("challenges", new JSONArray() // Zoe challenges Ann, and nobody
				.put(new JSONObject().put("id", "c1").put("user_id", zoe).put("participants", new JSONArray().put(toAnn)))
				.put(new JSONObject().put("id", "c2").put("user_id", zoe).put("participants", new JSONArray())));
		// In grid order: tile i must start screens[i], and each gets the app id.
		Class<?>[] screens = { LeaderboardList.class, AchievementList.class, ChallengeList.class, TopicList.class,
				WhoIsPlaying.class, FanClub.class };
		for (int i = 0; i < 6; i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			assertTrue(v.isEnabled());
			d.onItemClick(grid, v, i, i);
			assertEquals(APP, started(screens[i]).getStringExtra("app_id"));
		}
		WhoIsPlaying who = start(WhoIsPlaying.class, "app_id", APP);
		// Waits for two rows and then takes the first as the player who submitted the score.
		waitUntil(() -> rows(who, 2));
		assertEquals("Ann", label(who, 0));
		clickRow(who, 0);
		assertEquals("Ann", next(UserDashboard.class).getIntent().getStringExtra("username"));
		ChallengeList challenges = start(ChallengeList.class, "app_id", APP);
		waitUntil(() -> rows(challenges, 2));
		assertEquals(String.format(Res.getString("wy_challenge_list_label_challenge_from_x"), "Zoe"), label(challenges, 0));
		clickRow(challenges, 0);
		assertEquals("c1", started(ChallengeDetail.class).getStringExtra("challenge_id"));
	}

	@Test
	public void composedTopicIsListedFocusedAndUnfocusedAndOpensItsPosts() throws Exception {
		register("Bob");
		TopicList topics = start(TopicList.class, "app_id", APP);
		// With no topics yet, the single row holds the empty-list label.
		waitUntil(() -> rows(topics, 1));
		assertEquals(Res.getString("wy_label_no_topics"), label(topics, 0));
		clickRow(topics, 0); // the empty list's row composes
		ComposeTopic compose = next(ComposeTopic.class);
		((EditText) compose.findViewById(Res.id.wy_edit)).setText("Rain levels");
		compose.findViewById(Res.id.wy_button).performClick();
		// A title with no content is refused with a toast.
		toast("wy_compose_topic_toast_content_cannot_be_empty");
		((EditText) compose.findViewById(Res.getViewId("wy_edit2"))).setText("Too hard?");
		compose.findViewById(Res.getViewId("wy_tab4")).performClick();
		compose.findViewById(Res.id.wy_button).performClick();
		// Both conditions must hold: the compose screen has closed and the topic list has reloaded
		// with the new topic.
		waitUntil(() -> compose.isFinishing() && rows(topics, 2));
		toast("wy_toast_post_topic_successful");
		assertEquals("Rain levels", label(topics, 0));

		// The menu offers a single item that flips with the topic's state: 1 focuses it (wy_image2
		// is shown), after which only 2 is offered, and 2 hides wy_image2 again.
		assertEquals(List.of(1), menu(topics, 0));
		choose(topics, 1);
		waitUntil(() -> row(topics, 0).findViewById(Res.id.wy_image2).getVisibility() == View.VISIBLE);
		toast("wy_topic_list_toast_topic_is_focused");
		assertEquals(List.of(2), menu(topics, 0));
		choose(topics, 2);
		waitUntil(() -> row(topics, 0).findViewById(Res.id.wy_image2).getVisibility() == View.GONE);
		toast("wy_topic_list_toast_topic_is_unfocused");

		clickRow(topics, 0);
		PostList posts = next(PostList.class);
		waitUntil(() -> rows(posts, 2));
		// The post list's header shows the topic title, and its first row shows the text the topic
		// was composed with.
		assertEquals("Rain levels", text(posts, Res.id.wy_text));
		assertEquals("Too hard?", text(row(posts, 0), Res.id.wy_text3));
		((EditText) posts.findViewById(Res.id.wy_edit)).setText("No, fine");
		posts.findViewById(Res.id.wy_button).performClick();
		waitUntil(() -> rows(posts, 3));
		assertEquals("No, fine", text(row(posts, 1), Res.id.wy_text3));
		// Formatting the last-post label with an empty second argument and trimming it keeps only
		// the part before that value. startsWith then matches the row whatever that value turns
		// out to be.
		waitUntil(() -> rows(topics, 2) && text(row(topics, 0), Res.id.wy_text2).startsWith(
				String.format(Res.getString("wy_label_last_post_by"), "Bob", "").trim()));
	}

	@Test
	public void shareGameInvitesTheCheckedFriendsAndNeedsOneAtLeast() throws Exception {
		String cat = register("Cat");
		String dan = register("Dan");
		String eve = register("Eve");
		// The last registered player follows the other two. Those two become the share list, in
		// the order the ids are given.
		follow(eve, cat, dan);
		ShareGame share = start(ShareGame.class, "app_id", APP, "app_name", "Cover Orange");
		waitUntil(() -> rows(share, 2));
		assertEquals("Cat Dan", label(share, 0) + " " + label(share, 1));
		// With no row checked, sending is refused.
		share.findViewById(Res.id.wy_button).performClick();
		toast("wy_share_game_toast_select_one_friend_at_least");
		// Clicking a row toggles its checkbox; only row 1 is checked before the send.
		clickRow(share, 1);
		assertTrue(((CheckBox) row(share, 1).findViewById(Res.id.wy_checkbox)).isChecked());
		share.findViewById(Res.id.wy_button).performClick();
		waitUntil(share::isFinishing);
		toast("wy_toast_app_invitation_sent");

		// Only the checked friend received an invitation, naming the sender. The unchecked one
		// reports a total of 0.
		login(dan);
		GameApi.getGameInvitations(0, 25);
		List<?> got = (List<?>) await(34).data;
		assertEquals(1, got.size());
		assertEquals("Eve", ((com.wiyun.game.model.data.InvitationInfo) got.get(0)).getSenderName());
		login(cat);
		GameApi.getGameInvitations(0, 25);
		assertEquals(0, await(34).total);

		// Logged in as a player who follows nobody. The single row says so, and clicking it opens
		// user search.
		ShareGame lonely = start(ShareGame.class, "app_id", APP);
		waitUntil(() -> rows(lonely, 1));
		assertEquals(Res.getString("wy_share_game_label_you_have_no_friends"), label(lonely, 0));
		clickRow(lonely, 0);
		SearchUser search = next(SearchUser.class);
		((EditText) search.findViewById(Res.id.wy_edit)).setText("a");
		search.findViewById(Res.id.wy_button).performClick();
		waitUntil(() -> rows(search, 3));
		// The search for "a" gives three rows, and the first two are the two players whose names
		// contain it.
		assertEquals("Cat Dan", label(search, 0) + " " + label(search, 1));
	}

	@Test
	public void myGamesKeepFavouritesAndInvitationsAndOpenAnAppsDashboardOrSharing() throws Exception {
		String fay = register("Fay");
		String me = register("Gil");
		playGame();
		// The first player sends three invitations to the second, waiting for each so they arrive
		// in order.
		for (String text : new String[] { "one", "two", "three" }) {
			login(fay);
			GameApi.sendInvitation(APP, text, me);
			await(35);
		}
		login(me);
		UserDashboard page = start(UserDashboard.class, "user_id", me, "username", "Gil");
		clickRow(page, 1);
		UserAppList games = next(UserAppList.class);
		assertEquals(View.VISIBLE, games.findViewById(Res.id.wy_tab_bar).getVisibility());
		waitUntil(() -> rows(games, 2));
		assertEquals("300", text(row(games, 0), Res.id.wy_text2));

		// For a game that is not a favourite, the menu is 1, 5, 6. After 1 adds the game to
		// favourites, the FanClub lists this player and 2 replaces 1.
		assertEquals(List.of(1, 5, 6), menu(games, 0));
		choose(games, 1);
		waitUntil(() -> row(games, 0).findViewById(Res.id.wy_image3).getVisibility() == View.VISIBLE);
		toast("wy_toast_app_is_added_to_favorited");
		FanClub fans = start(FanClub.class, "app_id", APP, "app_name", "Cover Orange");
		waitUntil(() -> rows(fans, 2));
		assertEquals("Gil", label(fans, 0));
		assertEquals(List.of(2, 5, 6), menu(games, 0));
		choose(games, 2);
		waitUntil(() -> row(games, 0).findViewById(Res.id.wy_image3).getVisibility() == View.GONE);
		toast("wy_toast_app_is_removed_from_favorite");
		// Item 5 opens the app's Dashboard. Item 6 opens ShareGame with the app's name as the
		// server stores it.
		choose(games, 5);
		started(Dashboard.class);
		choose(games, 6);
		assertEquals(server.apps.get(APP).getString("name"), next(ShareGame.class).getIntent().getStringExtra("app_name"));

		games.findViewById(Res.id.wy_tab2).performClick();
		assertTrue(inStep(games));
		// The invitations tab lists three invitations in four rows, newest first ("three").
		waitUntil(() -> rows(games, 4));
		assertEquals("three", text(row(games, 0), Res.id.wy_text3));
		// An invitation row offers 7, 3 and 4. Item 3 on row 1 removes only that invitation
		// ("two"), leaving "three" then "one".
		assertEquals(List.of(7, 3, 4), menu(games, 1));
		choose(games, 3);
		waitUntil(() -> rows(games, 3));
		assertEquals("three one", text(row(games, 0), Res.id.wy_text3) + " " + text(row(games, 1), Res.id.wy_text3));
		menu(games, 0);
		choose(games, 7); // viewing the app clears its invitation alone
		started(AppDetail.class);
		waitUntil(() -> rows(games, 2));
		assertEquals("one", text(row(games, 0), Res.id.wy_text3));
		menu(games, 0);
		// Item 4 on the last invitation leaves only the empty-state row.
		choose(games, 4);
		waitUntil(() -> rows(games, 1));
		assertEquals(Res.getString("wy_label_no_game_shared"), label(games, 0));
		games.findViewById(Res.id.wy_tab).performClick();
		assertTrue(inStep(games));
	}

	@Test
	public void topicsPageInTwentyFivesWithTheServersTotal() throws Exception {
		register("Hal");
		for (int i = 1; i <= 26; i++) {
			// Posts 26 topics one at a time, waiting for each, so "topic 26" is the newest.
			GameApi.postTopic(APP, "topic " + i, "", "text");
			await(56);
		}
		TopicList topics = start(TopicList.class);
		// Shows a page of 25 topics, newest first, plus a "load more" row, making 26 rows.
		waitUntil(() -> rows(topics, 26));
		assertEquals("topic 26", label(topics, 0));
		View more = row(topics, 25);
		// 26 on the server minus the 25 shown leaves "load next 1 more" and "showing 25 of 26".
		assertEquals(String.format(Res.getString("wy_single_list_label_load_next_x_more"), 1), text(more, Res.id.wy_text));
		assertEquals(String.format(Res.getString("wy_single_list_label_showing_x_of_y"), 25, 26), text(more, Res.id.wy_text2));
		clickRow(topics, 25);
		assertTrue(inStep(topics));
		// Loading the rest appends "topic 1" at position 25, and the final row then says there is
		// nothing more to load.
		waitUntil(() -> rows(topics, 27));
		assertEquals("topic 1", label(topics, 25));
		assertEquals(Res.getString("wy_single_list_label_no_more_to_load"), text(row(topics, 26), Res.id.wy_text));
	}
}
