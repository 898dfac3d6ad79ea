/*
 * Drives the purchase, recharge, bag, content download and saved-game screens as a logged-in
 * player whose balance and saved games are written directly into the server's record. The tests
 * check the dialogs' labels and confirmations, the balance both in WiGame's current player and in
 * the server record, the broadcasts the screens send and the files those broadcasts name. Server
 * and billing behaviour is switched through static flags, as with streaming and Billing.setPaid.
 */
package com.wiyun.game.items;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixleren.coverorange.R;
import com.wiyun.game.DLCDownloader;
import com.wiyun.game.DownloadBlob;
import com.wiyun.game.LoadGameDialog;
import com.wiyun.game.MyBagDialog;
import com.wiyun.game.PurchaseDialog;
import com.wiyun.game.Recharge;
import com.wiyun.game.Sdk;
import com.wiyun.game.WiGame;
import com.wiyun.game.server.Billing;
import com.wiyun.game.server.ServerStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

// Items and saved games: PurchaseDialog, Recharge, MyBagDialog, DLCDownloader and LoadGameDialog against the server stand-in.
public class ItemsTest extends Sdk {
	// A new player with this balance, logged in.
	private void login(String name, int coins, int honor) throws Exception {
		// The returned id keys the server record and is also used to log in, so the balance is set
		// before the login loads it.
		String token = player(name);
		record(token).put("coins", coins).put("honor", honor);
		login(token);
	}

	// The logged-in player's record on the server.
	private JSONObject me() {
		return record(WiGame.getCurrentUserId());
	}

	// Saved games "Slot 1".. "Slot n" of the logged-in player.
	private void save(int n) throws Exception {
		// Replaces any earlier saved games. Slot i has id "s"+i and save_time 1000*i, so slot 3 is
		// saved at 3000, later than slot 1.
		JSONArray slots = new JSONArray();
		for (int i = 1; i <= n; i++) {
			slots.put(new JSONObject().put("id", "s" + i).put("name", "Slot " + i).put("description", "Room " + i)
					.put("save_time", 1000L * i).put("blob", "blob of s" + i));
		}
		me().put("saved_games", slots);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static int items(PurchaseDialog d) {
		return ((AdapterView<?>) d.findViewById(R.id.wy_gv_items)).getCount();
	}

	private static void choose(PurchaseDialog d, int position) {
		((AdapterView<?>) d.findViewById(R.id.wy_gv_items)).performItemClick(null, position, position);
	}

	private static AlertDialog dialog() {
		// The most recently shown dialog, cast to AlertDialog. It is only valid right after a
		// screen has shown a confirmation.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	@Test
	public void buyingFromTheGridPaysFromTheBalanceAndFillsTheBag() throws Exception {
		login("Ann", 100, 0);
		PurchaseDialog d = start(PurchaseDialog.class, new Intent());
		waitUntil(() -> items(d) == 2);
		assertEquals("Hint", text(d, R.id.wy_tv_item_name));
		assertEquals("10 coins", text(d, R.id.wy_tv_price));
		assertEquals("100", text(d, R.id.wy_tv_my_coins));
		// Each press raises the count by one, from 1 to 3: 3 × 10 coins gives a total of 30.
		click(d, R.id.wy_ib_increase);
		click(d, R.id.wy_ib_increase);
		assertEquals("Total: 30 coins", text(d, R.id.wy_tv_total_price));
		click(d, R.id.wy_b_buy);
		waitUntil(d::isFinishing);
		// 100 - 30 = 70, both in the client's player and on the server.
		assertEquals(70, WiGame.getCurrentPlayer().getCoins());
		assertEquals(70, me().getInt("coins"));
		Intent bought = broadcasts("com.wiyun.game.ITEMS_PURCHASED").get(0);
		assertEquals("hint", bought.getStringExtra("alias"));
		assertEquals(3, bought.getIntExtra("count", 0));

		MyBagDialog bag = start(MyBagDialog.class, new Intent());
		assertEquals("Hint Count: 3", text(row(bag, 0), R.id.wy_tv_item_name) + " " + text(row(bag, 0), R.id.wy_tv_item_count));
		// Opening the item from the bag starts a purchase at count 1 (total 10) with a back
		// button; buying it leaves 70 - 10 = 60 coins and a count of 4.
		clickRow(bag, 0);
		PurchaseDialog more = next(PurchaseDialog.class);
		waitUntil(() -> "Total: 10 coins".equals(text(more, R.id.wy_tv_total_price)));
		assertEquals(View.VISIBLE, more.findViewById(R.id.wy_b_back).getVisibility());
		click(more, R.id.wy_b_buy);
		waitUntil(more::isFinishing);
		assertEquals("Count: 4", text(row(start(MyBagDialog.class, new Intent()), 0), R.id.wy_tv_item_count));
		assertEquals(60, me().getInt("coins"));
	}

	@Test
	public void buyingAnItemWithDlcDownloadsItsFileAndBroadcastsIt() throws Exception {
		login("Bob", 0, 50);
		// The alias preselects that item. The test waits for its image bitmap to load before
		// buying.
		PurchaseDialog d = start(PurchaseDialog.class, new Intent().putExtra("alias", "night_rooms"));
		ImageView image = (ImageView) d.findViewById(R.id.wy_iv_single_item);
		waitUntil(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		assertEquals("Night rooms", text(d, R.id.wy_tv_item_name));
		assertEquals("Total: 30 honor", text(d, R.id.wy_tv_total_price));
		click(d, R.id.wy_b_buy);
		waitUntil(d::isFinishing);
		// Paid in honor: 50 - 30 = 20.
		assertEquals(20, me().getInt("honor"));

		// The purchase starts a download of the item's file. The broadcast carries its alias and
		// the path of the saved file.
		DLCDownloader downloader = next(DLCDownloader.class);
		waitUntil(downloader::isFinishing);
		Intent got = broadcasts("com.wiyun.game.ITEM_ATTACHMENTS_GOT").get(0);
		assertArrayEquals(new String[] { "night_rooms" }, got.getStringArrayExtra("alias_array"));
		assertEquals("<rooms night=\"true\" count=\"4\"/>", read(got.getStringArrayExtra("path_array")[0]));

		ServerStandIn.streaming = true; // a file sent with no length downloads as well
		// The saved file is deleted so that the streamed download has to write it again.
		new File(got.getStringArrayExtra("path_array")[0]).delete();
		DLCDownloader streamed = start(DLCDownloader.class, new Intent().putExtra("dlc_ids", new String[] { "night_rooms.xml" })
				.putExtra("alias_array", new String[] { "night_rooms" }));
		waitUntil(streamed::isFinishing);
		assertEquals(2, broadcasts("com.wiyun.game.ITEM_ATTACHMENTS_GOT").size());

		// An id with no file on the server ends the download with a failure toast.
		DLCDownloader failing = start(DLCDownloader.class, new Intent().putExtra("dlc_ids", new String[] { "day.xml" })
				.putExtra("alias_array", new String[] { "day" }));
		waitUntil(failing::isFinishing);
		assertEquals("Download failed", toast());
	}

	@Test
	public void savedGamesAreListedLoadedAndDeleted() throws Exception {
		login("Cid", 0, 0);
		save(3);
		LoadGameDialog d = start(LoadGameDialog.class, new Intent());
		waitUntil(() -> d.getListAdapter().getCount() == 3);
		assertEquals("Name: Slot 1", text(row(d, 0), R.id.wy_tv_name));
		assertEquals("Description: Room 1", text(row(d, 0), R.id.wy_tv_desc));
		assertTrue(text(row(d, 0), R.id.wy_tv_time).startsWith("Saved: "));

		clickRow(d, 0);
		// Menu.FIRST downloads the chosen slot's blob. The broadcast's temporary file holds
		// exactly the stored blob.
		d.onContextItemSelected(new RoboMenuItem(Menu.FIRST));
		DownloadBlob blob = next(DownloadBlob.class);
		waitUntil(blob::isFinishing);
		assertEquals("blob of s1", read(broadcasts("com.wiyun.game.BLOB_DOWNLOADED").get(0).getStringExtra("tmp_path")));

		clickRow(d, 1);
		// Menu.FIRST + 1 deletes the slot once confirmed. Deleting slot 2 moves slot 3 up to row
		// 1, and the server keeps 2 slots.
		d.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> d.getListAdapter().getCount() == 2);
		assertEquals("Name: Slot 3", text(row(d, 1), R.id.wy_tv_name));
		assertEquals(2, me().getJSONArray("saved_games").length());
	}

	@Test
	public void totalsFollowTheCountAndTheCurrencyAndACountOfZeroIsRefused() throws Exception {
		login("Dan", 100, 100);
		PurchaseDialog d = start(PurchaseDialog.class, new Intent());
		waitUntil(() -> items(d) == 2);
		// Decreasing from 1 reaches 0, and buying at a count of 0 is refused.
		click(d, R.id.wy_ib_decrease);
		assertEquals("Total: 0 coins", text(d, R.id.wy_tv_total_price));
		click(d, R.id.wy_b_buy);
		assertEquals("Choose at least one", toast());
		choose(d, 1);
		assertEquals("30 honor", text(d, R.id.wy_tv_price));
		assertEquals("Total: 30 honor", text(d, R.id.wy_tv_total_price));
		// Choosing the honor item hides the count buttons, so its total stays its single price of
		// 30.
		assertEquals(View.GONE, d.findViewById(R.id.wy_ll_count_buttons).getVisibility());
		assertEquals(100, me().getInt("coins"));
	}

	@Test
	public void tooLittleCoinsOffersRechargeTooLittleHonorIsRefusedAndOnlyThePaidBalanceFalls() throws Exception {
		login("Eve", 20, 50);
		PurchaseDialog d = start(PurchaseDialog.class, new Intent());
		waitUntil(() -> items(d) == 2);
		click(d, R.id.wy_ib_increase);
		click(d, R.id.wy_ib_increase);
		// 3 × 10 = 30 coins against 20 held, so a confirmation is shown instead of buying.
		click(d, R.id.wy_b_buy);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // adjust the count: stay
		assertFalse(d.isFinishing());
		choose(d, 1);
		click(d, R.id.wy_b_buy);
		// The honor item, 30 of 50, is paid and only the honor falls: coins stay 20 and honor
		// falls to 20.
		waitUntil(d::isFinishing);
		assertEquals(20, WiGame.getCurrentPlayer().getCoins());
		assertEquals(20, WiGame.getCurrentPlayer().getHonor());
		assertEquals(20, me().getInt("coins"));

		PurchaseDialog again = start(PurchaseDialog.class, new Intent());
		waitUntil(() -> items(again) == 2);
		choose(again, 1);
		click(again, R.id.wy_b_buy);
		// Now 30 honor against 20 held is refused with a toast and no dialog.
		assertEquals("Not enough honor", toast());
		choose(again, 0);
		click(again, R.id.wy_ib_increase);
		click(again, R.id.wy_ib_increase);
		click(again, R.id.wy_b_buy);
		// For too few coins, the negative button opens Recharge marked as coming from a purchase
		// and closes this dialog.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(started(Recharge.class).getBooleanExtra("from_purchase", false));
		assertTrue(again.isFinishing());
		assertEquals(20, me().getInt("honor"));
	}

	@Test
	public void rechargeLeavesTheBalanceAsItWasUntilBillingIsPaid() throws Exception {
		login("Fay", 5, 0);
		Bundle purchase = new Bundle();
		purchase.putString("alias", "hint");
		Recharge r = start(Recharge.class, new Intent().putExtra("from_purchase", true).putExtra("purchase_extra", purchase));
		assertEquals("My balance: 5 coins", text(r, R.id.wy_tv_my_coins));
		click(r, R.id.wy_b_recharge);
		assertEquals("Enter the coins to buy", toast());

		((EditText) r.findViewById(R.id.wy_edit)).setText("50");
		click(r, R.id.wy_b_recharge);
		// Without payment, the button is enabled again and the balance stays 5 on both sides.
		waitUntil(() -> r.findViewById(R.id.wy_b_recharge).isEnabled());
		assertFalse(r.isFinishing());
		assertEquals(5, WiGame.getCurrentPlayer().getCoins());
		assertEquals(5, me().getInt("coins"));

		Billing.setPaid(true);
		click(r, R.id.wy_b_recharge);
		waitUntil(r::isFinishing);
		// Once billing is paid, 5 + 50 = 55. Recharge then reopens the purchase with the alias
		// from purchase_extra.
		assertEquals(55, WiGame.getCurrentPlayer().getCoins());
		assertEquals("hint", started(PurchaseDialog.class).getStringExtra("alias"));
	}

	@Test
	public void slotsComeTwentyFiveAtATimeEachOnceAfterADeletionAndNoneClosesTheList() throws Exception {
		login("Gus", 0, 0);
		save(27);
		LoadGameDialog d = start(LoadGameDialog.class, new Intent());
		// Of 27 saves, the first page shows 25.
		waitUntil(() -> d.getListAdapter().getCount() == 25);
		clickRow(d, 0);
		d.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmation's click is handed on through the main looper, so tasks run one at a
		// time until the loading panel shows.
		while (d.findViewById(R.id.wy_ll_loading_panel).getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // until the dialog has handed the click on
		}
		assertTrue(inStep(d));
		waitUntil(() -> d.getListAdapter().getCount() == 24);
		click(d, R.id.wy_b_more_games);
		assertTrue(inStep(d));
		// The remaining slots load with no duplicate after the deletion: 27 - 1 = 26 rows, and row
		// i holds "Slot i+2".
		waitUntil(() -> d.getListAdapter().getCount() == 26);
		for (int i = 0; i < 26; i++) {
			assertEquals("Name: Slot " + (i + 2), text(row(d, i), R.id.wy_tv_name));
		}
		click(d, R.id.wy_b_more_games);
		assertEquals("No more saved games", toast());

		login("Hal", 0, 0);
		LoadGameDialog none = start(LoadGameDialog.class, new Intent());
		// With no saved games, the dialog closes itself after a toast.
		waitUntil(none::isFinishing);
		assertEquals("No saved game", toast());
	}
}
