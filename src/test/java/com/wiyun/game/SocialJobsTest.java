package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixleren.coverorange.WiGameWrapper;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.server.ServerStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

// The social screens' jobs (dashboard, topics, sharing, a player's games) started as a game using the SDK starts them.
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
	private static final String APP = WiGameWrapper.APP_ID;
	private ServerStandIn server;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final BlockingQueue<GameEvent> events = new LinkedBlockingQueue<GameEvent>();
	private final EventListener listener = new EventListener() {
		public void onGameEvent(GameEvent e) {
			events.add(e);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.start();
		WiGame.standalone = true;
		WiGame.init(RuntimeEnvironment.getApplication(), APP);
		EventBus.getInstance().addEventListener(listener);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens) {
			c.destroy(); // no listener outlives its test
		}
		EventBus.getInstance().removeEventListener(listener);
		server.stop();
	}

	private GameEvent await(int type) throws InterruptedException {
		for (GameEvent e; (e = events.poll(10, TimeUnit.SECONDS)) != null;) {
			if (e.type == type) {
				return e;
			}
		}
		throw new AssertionError("no event " + type);
	}

	/** Creates a player, logs in as them and returns their id. */
	private String login(String name) throws InterruptedException {
		GameApi.createUser(name, "M");
		GameApi.login((String) await(2).data);
		await(15);
		return WiGame.getCurrentUserId();
	}

	private void loginAs(String id) throws InterruptedException {
		GameApi.login(id);
		await(15);
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent i = new Intent();
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return build(screen, i);
	}

	private <T extends Activity> T build(Class<T> screen, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(screen, i).setup();
		screens.add(c);
		return c.get();
	}

	// The screen the last launch started, built from its intent.
	private <T extends Activity> T next(Class<T> screen) {
		Intent i = started();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return build(screen, i);
	}

	private static Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static View row(ListActivity a, int position) {
		return a.getListAdapter().getView(position, null, a.getListView());
	}

	private static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	private static String text(ListActivity a, int position) {
		return text(row(a, position), Res.id.wy_text);
	}

	private static void click(ListActivity a, int position) {
		shadowOf(a.getListView()).performItemClick(position);
	}

	private static boolean rows(ListActivity a, int count) {
		return a.getListAdapter().getCount() == count && a.getListView().isEnabled();
	}

	/** The ids of the context menu's items for a row, as the screen builds them. */
	private static List<Integer> menu(ListActivity a, int position) {
		final List<Integer> ids = new ArrayList<Integer>();
		ContextMenu m = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					ids.add((Integer) args[1]);
					return new RoboMenuItem((Integer) args[1]);
				});
		a.onCreateContextMenu(m, a.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		return ids;
	}

	private static void choose(Activity a, int item) {
		a.onContextItemSelected(new RoboMenuItem(item));
	}

	private static void toast(String name) throws InterruptedException {
		waitUntil(() -> Res.getString(name).equals(ShadowToast.getTextOfLatestToast()));
	}

	private void follow(String who, String... ids) throws Exception {
		server.players.get(who).put("followings", new JSONArray(ids));
	}

	private void playGame() throws InterruptedException {
		GameApi.submitScore(WiGameWrapper.LEADERBOARD_ID, 300, null, null, null);
		await(13);
	}

	@Test
	public void dashboardOpensLeaderboardAndAchievementsAlwaysAndTheOthersOnceLoggedIn() throws Exception {
		Dashboard d = start(Dashboard.class, "app_id", APP, "app_name", "Cover Orange");
		GridView grid = (GridView) d.findViewById(Res.id.wy_grid);
		waitUntil(() -> grid.getAdapter().getCount() == 6);
		boolean[] enabled = new boolean[6];
		for (int i = 0; i < 6; i++) {
			enabled[i] = grid.getAdapter().getView(i, null, grid).isEnabled();
		}
		assertEquals("[true, true, false, false, false, false]", java.util.Arrays.toString(enabled));
		d.onItemClick(grid, grid.getAdapter().getView(3, null, grid), 3, 3);
		assertNull(started());
		d.onItemClick(grid, grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals(AchievementList.class.getName(), started().getComponent().getClassName());

		String zoe = login("Zoe");
		String ann = login("Ann");
		playGame();
		JSONObject toAnn = new JSONObject().put("id", "p1").put("user_id", ann).put("result", -2);
		server.apps.get(APP).put("challenges", new JSONArray() // Zoe challenges Ann, and nobody
				.put(new JSONObject().put("id", "c1").put("user_id", zoe).put("participants", new JSONArray().put(toAnn)))
				.put(new JSONObject().put("id", "c2").put("user_id", zoe).put("participants", new JSONArray())));
		Class<?>[] screens = { LeaderboardList.class, AchievementList.class, ChallengeList.class, TopicList.class,
				WhoIsPlaying.class, FanClub.class };
		for (int i = 0; i < 6; i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			assertTrue(v.isEnabled());
			d.onItemClick(grid, v, i, i);
			Intent intent = started();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(APP, intent.getStringExtra("app_id"));
		}
		WhoIsPlaying who = start(WhoIsPlaying.class, "app_id", APP);
		waitUntil(() -> rows(who, 2));
		assertEquals("Ann", text(who, 0));
		click(who, 0);
		assertEquals("Ann", next(UserDashboard.class).getIntent().getStringExtra("username"));
		ChallengeList challenges = start(ChallengeList.class, "app_id", APP);
		waitUntil(() -> rows(challenges, 2));
		assertEquals(String.format(Res.getString("wy_challenge_list_label_challenge_from_x"), "Zoe"), text(challenges, 0));
		click(challenges, 0);
		assertEquals("c1", started().getStringExtra("challenge_id"));
	}

	@Test
	public void composedTopicIsListedFocusedAndUnfocusedAndOpensItsPosts() throws Exception {
		login("Bob");
		TopicList topics = start(TopicList.class, "app_id", APP);
		waitUntil(() -> rows(topics, 1));
		assertEquals(Res.getString("wy_label_no_topics"), text(topics, 0));
		click(topics, 0); // the empty list's row composes
		ComposeTopic compose = next(ComposeTopic.class);
		((EditText) compose.findViewById(Res.id.wy_edit)).setText("Rain levels");
		compose.findViewById(Res.id.wy_button).performClick();
		toast("wy_compose_topic_toast_content_cannot_be_empty");
		((EditText) compose.findViewById(Res.getViewId("wy_edit2"))).setText("Too hard?");
		compose.findViewById(Res.getViewId("wy_tab4")).performClick();
		compose.findViewById(Res.id.wy_button).performClick();
		waitUntil(() -> compose.isFinishing() && rows(topics, 2));
		toast("wy_toast_post_topic_successful");
		assertEquals("Rain levels", text(topics, 0));

		assertEquals(List.of(1), menu(topics, 0));
		choose(topics, 1);
		waitUntil(() -> row(topics, 0).findViewById(Res.id.wy_image2).getVisibility() == View.VISIBLE);
		toast("wy_topic_list_toast_topic_is_focused");
		assertEquals(List.of(2), menu(topics, 0));
		choose(topics, 2);
		waitUntil(() -> row(topics, 0).findViewById(Res.id.wy_image2).getVisibility() == View.GONE);
		toast("wy_topic_list_toast_topic_is_unfocused");

		click(topics, 0);
		PostList posts = next(PostList.class);
		waitUntil(() -> rows(posts, 2));
		assertEquals("Rain levels", text(posts.findViewById(android.R.id.content), Res.id.wy_text));
		assertEquals("Too hard?", text(row(posts, 0), Res.id.wy_text3));
		((EditText) posts.findViewById(Res.id.wy_edit)).setText("No, fine");
		posts.findViewById(Res.id.wy_button).performClick();
		waitUntil(() -> rows(posts, 3));
		assertEquals("No, fine", text(row(posts, 1), Res.id.wy_text3));
		waitUntil(() -> rows(topics, 2) && text(row(topics, 0), Res.id.wy_text2).startsWith(
				String.format(Res.getString("wy_label_last_post_by"), "Bob", "").trim()));
	}

	@Test
	public void shareGameInvitesTheCheckedFriendsAndNeedsOneAtLeast() throws Exception {
		String cat = login("Cat");
		String dan = login("Dan");
		String eve = login("Eve");
		follow(eve, cat, dan);
		ShareGame share = start(ShareGame.class, "app_id", APP, "app_name", "Cover Orange");
		waitUntil(() -> rows(share, 2));
		assertEquals("Cat Dan", text(share, 0) + " " + text(share, 1));
		share.findViewById(Res.id.wy_button).performClick();
		toast("wy_share_game_toast_select_one_friend_at_least");
		click(share, 1);
		assertTrue(((CheckBox) row(share, 1).findViewById(Res.id.wy_checkbox)).isChecked());
		share.findViewById(Res.id.wy_button).performClick();
		waitUntil(share::isFinishing);
		toast("wy_toast_app_invitation_sent");

		loginAs(dan);
		GameApi.getGameInvitations(0, 25);
		List<?> got = (List<?>) await(34).data;
		assertEquals(1, got.size());
		assertEquals("Eve", ((com.wiyun.game.model.data.InvitationInfo) got.get(0)).getSenderName());
		loginAs(cat);
		GameApi.getGameInvitations(0, 25);
		assertEquals(0, await(34).total);

		ShareGame lonely = start(ShareGame.class, "app_id", APP);
		waitUntil(() -> rows(lonely, 1));
		assertEquals(Res.getString("wy_share_game_label_you_have_no_friends"), text(lonely, 0));
		click(lonely, 0);
		SearchUser search = next(SearchUser.class);
		((EditText) search.findViewById(Res.id.wy_edit)).setText("a");
		search.findViewById(Res.id.wy_button).performClick();
		waitUntil(() -> rows(search, 3));
		assertEquals("Cat Dan", text(search, 0) + " " + text(search, 1));
	}

	@Test
	public void myGamesKeepFavouritesAndInvitationsAndOpenAnAppsDashboardOrSharing() throws Exception {
		String fay = login("Fay");
		String me = login("Gil");
		playGame();
		for (String text : new String[] { "one", "two", "three" }) {
			loginAs(fay);
			GameApi.sendInvitation(APP, text, me);
			await(35);
		}
		loginAs(me);
		UserDashboard page = start(UserDashboard.class, "user_id", me, "username", "Gil");
		click(page, 1);
		UserAppList games = next(UserAppList.class);
		assertEquals(View.VISIBLE, games.findViewById(Res.id.wy_tab_bar).getVisibility());
		waitUntil(() -> rows(games, 2));
		assertEquals("300", text(row(games, 0), Res.id.wy_text2));

		assertEquals(List.of(1, 5, 6), menu(games, 0));
		choose(games, 1);
		waitUntil(() -> row(games, 0).findViewById(Res.id.wy_image3).getVisibility() == View.VISIBLE);
		toast("wy_toast_app_is_added_to_favorited");
		FanClub fans = start(FanClub.class, "app_id", APP, "app_name", "Cover Orange");
		waitUntil(() -> rows(fans, 2));
		assertEquals("Gil", text(fans, 0));
		assertEquals(List.of(2, 5, 6), menu(games, 0));
		choose(games, 2);
		waitUntil(() -> row(games, 0).findViewById(Res.id.wy_image3).getVisibility() == View.GONE);
		toast("wy_toast_app_is_removed_from_favorite");
		choose(games, 5);
		assertEquals(Dashboard.class.getName(), started().getComponent().getClassName());
		choose(games, 6);
		assertEquals(server.apps.get(APP).getString("name"), next(ShareGame.class).getIntent().getStringExtra("app_name"));

		games.findViewById(Res.id.wy_tab2).performClick();
		waitUntil(() -> rows(games, 4));
		assertEquals("three", text(row(games, 0), Res.id.wy_text3));
		assertEquals(List.of(7, 3, 4), menu(games, 1));
		choose(games, 3);
		waitUntil(() -> rows(games, 3));
		assertEquals("three one", text(row(games, 0), Res.id.wy_text3) + " " + text(row(games, 1), Res.id.wy_text3));
		menu(games, 0);
		choose(games, 4);
		waitUntil(() -> rows(games, 1));
		assertEquals(Res.getString("wy_label_no_game_shared"), text(games, 0));
	}

	@Test
	public void topicsPageInTwentyFivesWithTheServersTotal() throws Exception {
		login("Hal");
		for (int i = 1; i <= 26; i++) {
			GameApi.postTopic(APP, "topic " + i, "", "text");
			await(56);
		}
		TopicList topics = start(TopicList.class);
		waitUntil(() -> rows(topics, 26));
		assertEquals("topic 26", text(topics, 0));
		View more = row(topics, 25);
		assertEquals(String.format(Res.getString("wy_single_list_label_load_next_x_more"), 1), text(more, Res.id.wy_text));
		assertEquals(String.format(Res.getString("wy_single_list_label_showing_x_of_y"), 25, 26), text(more, Res.id.wy_text2));
		click(topics, 25);
		waitUntil(() -> rows(topics, 27));
		assertEquals("topic 1", text(topics, 25));
		assertEquals(Res.getString("wy_single_list_label_no_more_to_load"), text(row(topics, 26), Res.id.wy_text));
	}
}
