/*
 * Robolectric tests that drive the store screens against the server held by the Sdk base class.
 * Before each test a plain host activity is started and WiGame is set up with APP. Most tests
 * first seed data: players through login and challenges written into an app's record in
 * server.apps. They then open a screen by an intent with extras, poll with waitUntil until its
 * content has arrived, and check its rows, toasts, results or broadcasts. Screens that must catch
 * an event between two lifecycle steps are built step by step with an ActivityController and added
 * to screens.
 */
package com.wiyun.game.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixleren.coverorange.R;
import com.wiyun.game.AppDetail;
import com.wiyun.game.BidPicker;
import com.wiyun.game.ChallengeDetail;
import com.wiyun.game.DownloadBlob;
import com.wiyun.game.FullImageGallery;
import com.wiyun.game.GameApi;
import com.wiyun.game.Res;
import com.wiyun.game.Sdk;
import com.wiyun.game.StoreAppList;
import com.wiyun.game.WiGame;
import com.wiyun.game.model.entity.ChallengeResult;
import com.wiyun.game.model.entity.Participant;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// The store's catalogues, an app's detail, a challenge, the bid picker and the blob download.
public class StoreTest extends Sdk {
	/**
	 * Broadcast action the download screen sends with the blob or its file path; tests count these
	 * to check that a cancelled or failed download sends none.
	 */
	private static final String BLOB = "com.wiyun.game.BLOB_DOWNLOADED";
	private Activity game;

	@Before
	public void startGame() {
		// Each test gets a fresh host activity, which later tests use for its app name, for
		// sending broadcasts and as the screen the accept flow returns to.
		game = start(Activity.class, new Intent());
		WiGame.init(game, APP);
	}

	// Logs the player in with the points given; returns its id.
	private String login(String tokenOrId, int points) throws Exception {
		// The points go into the player's record before the login, so the screens that check a
		// player's points (accepting, the bid picker) see this value.
		record(tokenOrId).put("points", points);
		return login(tokenOrId);
	}

	// A challenge held by the server in the app's record; participants as (user id, result, score) triples.
	private void challenge(String app, String id, String from, int bid, int playLimit, byte[] blob, Object... participants)
			throws JSONException {
		JSONArray ps = new JSONArray();
		// Steps by three, so a participant list whose length is not a multiple of three throws.
		// Participant ids come from the challenge id: for "c1" the entry at i = 3 gets "c1p1".
		for (int i = 0; i < participants.length; i += 3) {
			ps.put(new JSONObject().put("id", id + "p" + i / 3).put("user_id", participants[i])
					.put("result", participants[i + 1]).put("score", participants[i + 2]));
		}
		// The challenger's score is fixed at 700 for every challenge built here.
		JSONObject ch = new JSONObject().put("id", id).put("user_id", from).put("score", 700).put("bid", bid)
				.put("message", "Beat me").put("play_limit", playLimit).put("participants", ps);
		// The blob is stored Base64-encoded, and only when given; downloads of /store/blob/<id>
		// rely on it.
		if (blob != null) {
			ch.put("blob", Base64.getEncoder().encodeToString(blob));
		}
		JSONObject a = server.apps.get(app);
		// Creates the challenges array on the app's first challenge and reuses it afterwards, so
		// several challenges can sit in one app record.
		a.put("challenges", a.optJSONArray("challenges") == null ? new JSONArray() : a.getJSONArray("challenges"));
		a.getJSONArray("challenges").put(ch);
	}

	private ChallengeDetail challengeDetail(String app, String id) throws Exception {
		ChallengeDetail d = start(ChallengeDetail.class, new Intent().putExtra("app_id", app).putExtra("challenge_id", id));
		// Waits for rows and an enabled list together, because the tests click buttons in those
		// rows right after this returns.
		waitUntil(() -> d.getListAdapter().getCount() > 0 && d.getListView().isEnabled());
		return d;
	}

	private AppDetail appDetail(String app) throws Exception {
		AppDetail d = start(AppDetail.class, new Intent().putExtra("app_id", app));
		// The detail counts as loaded once its title text is set.
		waitUntil(() -> !text(d, Res.id.wy_text).isEmpty());
		return d;
	}

	private BidPicker bidPicker(int min, int max) {
		return start(BidPicker.class, new Intent().putExtra("min", min).putExtra("max", max));
	}

	private DownloadBlob download(String url, boolean toFile) {
		// The "Loading " message is the prefix of the progress hint, which ends up as "Loading
		// 100%".
		return start(DownloadBlob.class, new Intent().putExtra("blob_url", url).putExtra("message", "Loading ")
				.putExtra("use_tmp_file", toFile));
	}

	private static int icon(View row) {
		Drawable d = ((ImageView) row.findViewById(Res.id.wy_image2)).getDrawable();
		// Rows with no icon give 0, which matches the 0 used for them in the expected icon arrays;
		// otherwise this is the resource the drawable was made from.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static String bid(BidPicker p, String bid) {
		((EditText) p.findViewById(Res.id.wy_edit)).setText(bid);
		p.findViewById(Res.id.wy_button).performClick();
		// Returns the toast the click raised, so callers can compare it with the refusal text they
		// expect.
		return toast();
	}

	@Test
	public void catalogueListsItsApps25AtATimeWithLoadMoreAndOpensAnAppsDetail() throws Exception {
		StoreAppList list = start(StoreAppList.class, new Intent().putExtra("catalog", "recommended"));
		// 26 rows: the first page of 25 apps plus a load-more row.
		waitUntil(() -> list.getListAdapter().getCount() == 26);
		assertEquals(Res.getString("wy_item_recently_added"), list.getTitle().toString());
		assertEquals("Game 30", text(row(list, 0), Res.id.wy_text));
		// Worked value for Game 30: 30 * 7 = 210, and 210 mod 31 = 24 users.
		assertEquals(String.format(Res.getString("wy_label_marked_by_x_users"), 30 * 7 % 31), text(row(list, 0), Res.id.wy_text2));
		// 6 more to load means 31 apps in all: 25 shown plus 6.
		assertEquals(String.format(Res.getString("wy_single_list_label_load_next_x_more"), 6), text(row(list, 25), Res.id.wy_text));
		clickRow(list, 25);
		// 32 rows: all 31 apps plus a final no-more-to-load row.
		waitUntil(() -> list.getListAdapter().getCount() == 32);
		assertEquals(game.getString(R.string.app_name), text(row(list, 30), Res.id.wy_text));
		assertEquals(Res.getString("wy_single_list_label_no_more_to_load"), text(row(list, 31), Res.id.wy_text));

		clickRow(list, 0);
		// The detail is only created here, so the image broadcast below reaches it before it
		// starts.
		ActivityController<AppDetail> c = Robolectric.buildActivity(AppDetail.class, started(AppDetail.class)).create();
		screens.add(c);
		game.sendBroadcast(new Intent("com.wiyun.game.IMAGE_DOWNLOADED")); // a list icon, before the app's detail
		// Runs the main looper so the broadcast is delivered before the detail goes on to start.
		shadowOf(Looper.getMainLooper()).idle();
		AppDetail detail = c.start().postCreate(null).resume().visible().get();
		waitUntil(() -> "Game 30".equals(text(detail, Res.id.wy_text)));
		assertEquals("Seller: Orange Works | " + Res.getString("wy_app_detail_label_free"),
				text(detail, Res.id.wy_text2) + " | " + text(detail, Res.id.wy_text3));
		LinearLayout links = (LinearLayout) detail.findViewById(Res.id.wy_panel4);
		assertEquals(String.format(Res.getString("wy_label_no_android_version"), "Game 30"), text(links.getChildAt(0), Res.id.wy_text));
		assertEquals(2, ((Gallery) detail.findViewById(Res.id.wy_gallery)).getAdapter().getCount());

		StoreAppList five = start(StoreAppList.class, new Intent().putExtra("catalog", "five"));
		// The catalogue holds only 5 apps, which fits in one page of 25.
		waitUntil(() -> five.getListAdapter().getCount() == 5); // no load-more row
		assertEquals("Game 22", text(row(five, 0), Res.id.wy_text)); // the most marked
	}

	@Test
	public void appDetailShowsTheAppWithFullSizeScreenshotsAndMarketLinks() throws Exception {
		AppDetail d = appDetail("app4");
		assertEquals("Seller: Studio 0 | $0.99 | Version 1.4 | Game 4 of the store", text(d, Res.id.wy_text2) + " | "
				+ text(d, Res.id.wy_text3) + " | " + text(d, Res.id.wy_text4) + " | " + text(d, Res.id.wy_text5));
		// of the server's links for Game 4 only the android web page shows: its market:// and iphone ones are left out
		View web = null;
		LinearLayout links = (LinearLayout) d.findViewById(Res.id.wy_panel4);
		// Asserting that web is still null before setting it makes a second matching link fail the
		// test, so exactly one link for Game 4 is shown.
		for (int i = 0; i < links.getChildCount(); i++) {
			View link = links.getChildAt(i);
			if (link.findViewById(Res.id.wy_text2) != null && text(link, Res.id.wy_text2).equals("Game 4")) {
				assertEquals(null, web);
				web = link;
			}
		}
		assertEquals(String.format(Res.getString("wy_label_from_x_market"), "Web"), text(web, Res.id.wy_text));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing on this machine views it
		// With unresolved activities throwing, the click cannot open the page and falls back to
		// the not-available toast.
		web.performClick();
		assertEquals(String.format(Res.getString("wy_toast_x_market_is_not_available"), "Web"), toast());

		Gallery thumbnails = (Gallery) d.findViewById(Res.id.wy_gallery);
		assertEquals(2, thumbnails.getAdapter().getCount());
		// Opening the second thumbnail starts the full gallery already on that same index, 1.
		thumbnails.performItemClick(null, 1, 1);
		FullImageGallery full = next(FullImageGallery.class);
		Gallery g = (Gallery) full.findViewById(Res.id.wy_gallery);
		assertEquals(2, g.getCount());
		assertEquals(1, g.getSelectedItemPosition());
		waitUntil(() -> ((ImageView) g.getAdapter().getView(1, null, g)).getDrawable() != null); // fetched from the server
	}

	@Test
	public void priceIsFreeAtZeroWhateverTheCurrencyElseItsSignWithTwoDecimals() throws Exception {
		assertEquals(Res.getString("wy_app_detail_label_free"), text(appDetail("app3"), Res.id.wy_text3));
		// A non-zero price shows its currency sign and two decimals, so 6 becomes "¥6.00".
		assertEquals("\u00a56.00", text(appDetail("app2"), Res.id.wy_text3));
		assertEquals("$0.99", text(appDetail("app1"), Res.id.wy_text3));
	}

	@Test
	public void linksGiveWayToANoteWhenTheAppIsInstalledOrHasNoAndroidVersion() throws Exception {
		// APP is the id given to WiGame.init for the host game itself, so its detail shows the
		// installed note instead of links.
		LinearLayout installed = (LinearLayout) appDetail(APP).findViewById(Res.id.wy_panel4);
		assertEquals(String.format(Res.getString("wy_label_app_already_installed"), game.getString(R.string.app_name)),
				text(installed.getChildAt(0), Res.id.wy_text));
		LinearLayout none = (LinearLayout) appDetail("app5").findViewById(Res.id.wy_panel4);
		assertEquals(String.format(Res.getString("wy_label_no_android_version"), "Game 5"), text(none.getChildAt(0), Res.id.wy_text));
	}

	@Test
	public void acceptingChecksPointsConfirmsAOneShotDownloadsTheBlobAndPlays() throws Exception {
		String ann = login(player("Ann"), 0);
		String bob = login(player("Bob"), 0);
		byte[] replay = "Ann's play".getBytes();
		// Bid 5, play limit 0, and one participant, Bob, with result -2, which later tests show as
		// not completed.
		challenge(APP, "c1", ann, 5, 0, replay, bob, -2, 0);
		ChallengeDetail d = challengeDetail(APP, "c1");
		// Five rows: four rows that come before the participants plus Bob's entry.
		assertEquals(5, d.getListAdapter().getCount());
		assertEquals(String.format(Res.getString("wy_label_bid_x"), 5), text(row(d, 1), Res.id.wy_text3));
		View message = row(d, 2);
		assertEquals(View.VISIBLE, message.findViewById(Res.id.wy_panel).getVisibility());
		message.findViewById(Res.id.wy_button).performClick();
		// Bob has 0 points against a bid of 5, so accepting is refused and the toast names both
		// numbers.
		assertEquals(String.format(Res.getString("wy_toast_no_point_to_accept_challenge"), 5, 0), toast());

		// Logs Bob in again with 5 points; the same message row is then clicked once more.
		login(bob, 5);
		message.findViewById(Res.id.wy_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(DownloadBlob.class);
		// The blob, the accepting entry and the challenge are handed to the game through WiGame's
		// static fields once the download is done.
		waitUntil(() -> WiGame.challengeBlob != null);
		assertArrayEquals(replay, WiGame.challengeBlob);
		assertEquals(bob, WiGame.challengeEntry.getUserId());
		assertEquals("c1", WiGame.challenge.getId());
		next(game.getClass()); // back to the game, which plays it
	}

	@Test
	public void rejectingAndCancellingActOnTheServer() throws Exception {
		String ann = login(player("Ann"), 0);
		String carl = login(player("Carl"), 0);
		String bob = login(player("Bob"), 0);
		// Two pending participants, Bob and Carl; Bob logs in last, so he is the one viewing the
		// challenge.
		challenge(APP, "c2", ann, 0, 1, null, bob, -2, 0, carl, -2, 0);
		ChallengeDetail d = challengeDetail(APP, "c2");
		// The second button in the message row rejects the challenge.
		row(d, 2).findViewById(Res.id.wy_button2).performClick();
		waitUntil(d::isFinishing);
		assertEquals(Res.getString("wy_toast_challenge_rejected"), toast());

		// Logs in as Ann, the challenger, who sees the extra panel in the message row.
		login(ann, 0);
		ChallengeDetail mine = challengeDetail(APP, "c2");
		assertEquals(View.VISIBLE, row(mine, 2).findViewById(Res.id.wy_panel3).getVisibility());
		row(mine, 2).findViewById(Res.id.wy_button4).performClick();
		assertTrue(inStep(mine));
		// Bob's earlier reject is kept with result 2, while Carl, still pending at -2, is dropped,
		// leaving one participant on the server.
		waitUntil(() -> mine.getListAdapter().getCount() == 5 && mine.getListView().isEnabled()); // Carl's entry dropped
		assertEquals(View.GONE, row(mine, 2).findViewById(Res.id.wy_panel3).getVisibility());
		List<Participant> left = ((ChallengeResult) answer(GameApi.getChallenge(null, "c2")).data).getParticipants();
		assertEquals(1, left.size());
		assertEquals(bob + " 2", left.get(0).getUserId() + " " + left.get(0).getResult());
	}

	@Test
	public void eachParticipantShowsItsResultAndAnotherGamesChallengeOffersThatGame() throws Exception {
		String ann = login(player("Ann"), 0);
		String[] p = new String[4];
		for (int i = 0; i < 4; i++) {
			p[i] = login(player("P" + i), 0);
		}
		String bob = login(player("Bob"), 0);
		// The five participants carry results -2, -1, 0, 1 and 2, matching in order the texts and
		// icons expected below.
		challenge("app4", "c3", ann, 0, 1, null, bob, -2, 0, p[0], -1, 500, p[1], 0, 700, p[2], 1, 800, p[3], 2, 0);
		ChallengeDetail d = challengeDetail("app4", "c3");
		View message = row(d, 2);
		assertEquals(String.format(Res.getString("wy_label_view_challenge_related_app"), "Game 4"), text(message, Res.id.wy_text3));
		// A pending entry shows the not-completed label, a rejected one shows nothing, and the
		// others show their score.
		String[] shown = { Res.getString("wy_label_challenge_not_completed"), "P0's score: 500", "P1's score: 700", "P2's score: 800", "" };
		int[] icons = { 0, R.drawable.wy_icon_loss, R.drawable.wy_icon_tie, R.drawable.wy_icon_win, R.drawable.wy_icon_reject };
		for (int i = 0; i < 5; i++) {
			View r = row(d, 4 + i);
			assertEquals(shown[i], text(r, Res.id.wy_text3));
			assertEquals(icons[i], icon(r));
			// Only i = 3, P2 with result 1, carries the winner's badge.
			assertEquals(i == 3, r.findViewById(Res.id.wy_text2).getVisibility() == View.VISIBLE); // the winner's badge
		}
		// The third button opens the detail of the challenge's own app, app4.
		message.findViewById(Res.id.wy_button3).performClick();
		assertEquals("app4", next(AppDetail.class).getIntent().getStringExtra("app_id"));

		login(ann, 0);
		ChallengeDetail mine = challengeDetail("app4", "c3");
		// Viewed by the challenger, a pending entry shows the second not-completed label.
		assertEquals(Res.getString("wy_label_challenge_not_completed_2"), text(row(mine, 4), Res.id.wy_text3));
	}

	@Test
	public void bidPickerRefusesABidOutsideItsLimitsAndReturnsAValidOne() throws Exception {
		login(player("Bob"), 10);
		BidPicker p = bidPicker(2, 4);
		// The edit box starts at the minimum.
		assertEquals("2", ((EditText) p.findViewById(Res.id.wy_edit)).getText().toString());
		// The label gets min and max as strings and the player's 10 points as a number.
		assertEquals(String.format(Res.getString("wy_label_about_make_a_bet"), "2", "4", 10), text(p, Res.id.wy_text));
		// 1 is below the minimum of 2, and 5 below is above the maximum of 4.
		assertEquals(Res.getString("wy_toast_bid_is_less_than_min"), bid(p, "1"));
		assertEquals(Res.getString("wy_toast_bid_is_larger_than_max"), bid(p, "5"));
		// 3 lies between 2 and 4, so the picker finishes with RESULT_OK and returns it as "value".
		bid(p, "3");
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(3, shadowOf(p).getResultIntent().getIntExtra("value", -1));
	}

	@Test
	public void noMaximumMeansUnlimitedButNotBeyondThePlayersPointsJunkIsZeroAndSkipBidsNothing() throws Exception {
		login(player("Cid"), 3);
		// A maximum of 0 shows as unlimited, so only the player's 3 points cap the bid.
		BidPicker p = bidPicker(1, 0);
		assertTrue(text(p, Res.id.wy_text).contains(Res.getString("wy_label_unlimited")));
		assertEquals(Res.getString("wy_toast_bid_is_larger_than_your_points"), bid(p, "7"));
		// Non-numeric input counts as 0, which is below the minimum of 1.
		assertEquals(Res.getString("wy_toast_bid_is_less_than_min"), bid(p, "x"));
		// The second button skips, returning a value of 0.
		p.findViewById(Res.id.wy_button2).performClick();
		assertEquals(0, shadowOf(p).getResultIntent().getIntExtra("value", -1));
		BidPicker cancelled = bidPicker(1, 0);
		// The third button cancels with RESULT_CANCELED.
		cancelled.findViewById(Res.id.wy_button3).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void downloadShowsItsProgressAndBroadcastsTheBlobOrItsFile() throws Exception {
		// A fixed seed gives the same 100000 bytes on every run.
		byte[] blob = new byte[100000];
		new Random(7).nextBytes(blob);
		challenge(APP, "c4", "u0", 0, 1, blob);
		DownloadBlob d = download("/store/blob/c4", false);
		waitUntil(() -> broadcasts(BLOB).size() == 1 && d.isFinishing());
		assertArrayEquals(blob, broadcasts(BLOB).get(0).getByteArrayExtra("blob"));
		ProgressBar bar = (ProgressBar) d.findViewById(Res.getViewId("wy_pb_download"));
		// Both max and progress equal the byte count, so the bar ends full.
		assertEquals(blob.length + " " + blob.length, bar.getMax() + " " + bar.getProgress());
		assertEquals("Loading 100%", ((TextView) d.findViewById(Res.getViewId("wy_tv_progress_hint"))).getText().toString());

		// With use_tmp_file set, the broadcast carries a tmp_path to a file holding the blob
		// instead of the bytes.
		download("/store/blob/c4", true);
		waitUntil(() -> broadcasts(BLOB).size() == 2);
		assertArrayEquals(blob, Files.readAllBytes(Paths.get(broadcasts(BLOB).get(1).getStringExtra("tmp_path"))));
	}

	@Test
	public void cancelledOrFailedDownloadShowsItsToastAndBroadcastsNothing() throws Exception {
		challenge(APP, "c5", "u0", 0, 1, new byte[1000]);
		// Built but not started, so the cancel click lands before the start step in which the
		// download begins.
		ActivityController<DownloadBlob> c = Robolectric.buildActivity(DownloadBlob.class,
				new Intent().putExtra("blob_url", "/store/blob/c5")).create();
		screens.add(c);
		c.get().findViewById(Res.getViewId("wy_b_cancel")).performClick();
		c.start().postCreate(null); // the download starts cancelled
		toast("wy_toast_cancelled_download_blob");

		// No challenge "none" exists, so the server has no blob to send and the download fails.
		DownloadBlob missing = download("/store/blob/none", false);
		toast("wy_toast_failed_to_download_blob");
		assertTrue(missing.isFinishing());
		// Neither the cancelled nor the failed download sent a broadcast.
		assertEquals(0, broadcasts(BLOB).size());
	}
}
