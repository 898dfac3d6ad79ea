/*
 * Starts the game to its main menu and follows the account flow it opens. SwitchAccount comes
 * first and, with no player on the device, moves on to a Login registration form. From there the
 * tests reach AccountRetrieval (binding an email or username with a password), UseAnotherAccount
 * and UnbindAccount. Views are looked up by resource name. Results are checked in WiGame's current
 * player, in the server's player records and in toasts. Passwords seeded on the server go through
 * the same normalize-then-hash steps as the screens use, so they can be compared or logged in
 * with.
 */
package com.wiyun.game.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixleren.coverorange.CoverOrange;
import com.ixleren.coverorange.WiGameWrapper;
import com.wiyun.engine.nodes.Director;
import com.wiyun.game.AccountRetrieval;
import com.wiyun.game.GameApi;
import com.wiyun.game.Login;
import com.wiyun.game.Res;
import com.wiyun.game.Sdk;
import com.wiyun.game.SwitchAccount;
import com.wiyun.game.UiHelper;
import com.wiyun.game.UnbindAccount;
import com.wiyun.game.UseAnotherAccount;
import com.wiyun.game.WiGame;
import com.wiyun.game.crypto.PasswordEncoder;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

// Accounts: the forced login the game's main menu opens, and the account screens it leads to.
public class AccountsTest extends Sdk {
	/**
	 * Set by start(). Tests use it to check whether the game itself finishes, and as the context
	 * for explicit intents.
	 */
	private CoverOrange game;

	/** Starts the game, past its splash to the main menu. */
	private void start() {
		game = start(CoverOrange.class, new Intent());
		// Advances the paused main looper's clock by two seconds, running every task posted for
		// that span; this is what carries the game past its splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Starts the game and returns the forced login its main menu's first frame started. */
	private Intent launch() throws InterruptedException {
		start();
		// The intent returned here is passed on as the flow intent to the screens started after
		// it, so they receive the same extras.
		return started(SwitchAccount.class);
	}

	private static String hash(String password) {
		// Normalizes, then hashes, so seeded passwords match the ones the screens send.
		return PasswordEncoder.hash(UiHelper.normalizePassword(password));
	}

	private static void click(Activity a, String id) {
		// Looks the id up by name at run time, so a wrong name fails on findViewById, not at
		// compile time.
		a.findViewById(Res.getViewId(id)).performClick();
	}

	private static void type(Activity a, String id, String text) {
		((EditText) a.findViewById(Res.getViewId(id))).setText(text);
	}

	private static String name(ListActivity a, int position) {
		return text(row(a, position), Res.getViewId("wy_tv_name"));
	}

	/** Logs in on "use another account", opened from the registration form. */
	private UseAnotherAccount useAnother(Intent registration, String username, String password) throws InterruptedException {
		// Only presses submit; the login finishes asynchronously, so callers wait on the returned
		// screen or on its toasts.
		click(start(Login.class, registration), "wy_b_use_bound_account");
		UseAnotherAccount use = next(UseAnotherAccount.class);
		type(use, "wy_et_username", username);
		type(use, "wy_et_password", password);
		click(use, "wy_b_submit");
		return use;
	}

	/** From a first start to the forced registration: no player on this device yet. */
	private Login forcedRegistration(Intent flow) throws InterruptedException {
		start(SwitchAccount.class, flow);
		// With no player registered yet, SwitchAccount goes straight on to Login.
		return next(Login.class);
	}

	@Test
	public void firstLaunchRegistersANewPlayerWithNicknameGenderAndPortrait() throws Exception {
		Login login = forcedRegistration(launch());
		// The forced registration offers no cancel.
		assertEquals(View.GONE, login.findViewById(Res.getViewId("wy_b_cancel")).getVisibility());
		click(login, "wy_b_submit");
		toast("wy_toast_nickname_cannot_be_empty");
		// An empty nickname is refused before any player is created on the server.
		assertTrue(server.players.isEmpty());

		// The surrounding spaces are gone from the stored name checked below.
		type(login, "wy_et_username", " Ann ");
		click(login, "wy_b_female");
		click(login, "wy_ib_portrait_3");
		click(login, "wy_b_submit");
		AccountRetrieval offer = next(AccountRetrieval.class); // logged in; binding is offered
		waitUntil(login::isFinishing);
		assertEquals("Ann", WiGame.getCurrentPlayer().getName());
		waitUntil(() -> !WiGame.getCurrentPlayer().getAvatarUrl().isEmpty()); // the portrait went up
		// Button wy_ib_portrait_3 is stored as default portrait 1.
		assertEquals(1, WiGame.getCurrentPlayer().getDefaultPortrait());
		click(offer, "wy_b_skip");
		// Skipping the binding offer ends the login and returns to the running game's main scene
		// without starting another screen.
		assertFalse(WiGame.isLoggingIn());
		assertTrue(offer.isFinishing() && !game.isFinishing());
		assertTrue(Director.getInstance().getRunningScene().dump().contains("MainScene"));
		assertNull(startedNow());
	}

	@Test
	public void backOnTheForcedRegistrationLeavesTheGame() throws Exception {
		Login login = forcedRegistration(launch());
		// Sends both the down and the up event of the back key. This one press finishes the
		// registration and the game together.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing() && game.isFinishing());
	}

	@Test
	public void switchAccountListsThePlayersOfThisDeviceAndLogsInAsTheOneChosen() throws Exception {
		Intent flow = launch();
		// These players are registered after the launch, so the list is built from them when
		// SwitchAccount starts.
		String ann = register("Ann");
		register("Bob");
		SwitchAccount choose = start(SwitchAccount.class, flow);
		waitUntil(() -> choose.getListAdapter().getCount() == 2);
		assertEquals("Ann", name(choose, 0));
		assertEquals("Bob", name(choose, 1));
		// Choosing a row logs in as that player.
		clickRow(choose, 0);
		next(AccountRetrieval.class); // Ann has no email or username yet
		assertEquals(ann, WiGame.getCurrentUserId());

		// The new-account button leads back to the registration form.
		click(start(SwitchAccount.class, flow), "wy_b_new_account");
		next(Login.class);
	}

	@Test
	public void useAnotherAccountLogsInByUsernameAndPasswordAndRefusesAWrongOne() throws Exception {
		start(SwitchAccount.class, launch());
		Intent registration = started(Login.class);
		String zed = register("Zed"); // while no account screen is open
		// Binds a username and a password to the player just registered. A second player is
		// registered next, so the bound one is no longer logged in.
		GameApi.bindAccount(null, "zed", hash(""), hash("secret"));
		await(21);
		register("Other");

		// An @ in the input makes the screen check it as an email, and this one is refused as
		// malformed.
		UseAnotherAccount use = useAnother(registration, "zed@", "secret");
		toast("wy_toast_email_is_invalid");

		type(use, "wy_et_username", "zed");
		type(use, "wy_et_password", "wrong");
		click(use, "wy_b_submit");
		// The server's refusal is shown as a toast, and submit is enabled again for another try.
		waitUntil(() -> "Wrong password".equals(toast()));
		assertTrue(use.findViewById(Res.getViewId("wy_b_submit")).isEnabled());

		type(use, "wy_et_password", "secret");
		click(use, "wy_b_submit");
		waitUntil(use::isFinishing);
		// The bound username and password switch the login to that player.
		assertEquals(zed, WiGame.getCurrentUserId());
		assertFalse(WiGame.isLoggingIn());
	}

	@Test
	public void accountRetrievalBindsAnEmailAndPasswordThatThenLogIn() throws Exception {
		start(SwitchAccount.class, launch());
		Intent registration = started(Login.class);
		Login login = start(Login.class, registration);
		type(login, "wy_et_username", "Ann");
		click(login, "wy_b_submit");
		AccountRetrieval bind = next(AccountRetrieval.class);
		String ann = WiGame.getCurrentUserId();
		type(bind, "wy_et_username", "ann@example.com");
		type(bind, "wy_et_confirm_password", "pw1");
		click(bind, "wy_b_submit");
		// Checks run in order: an empty new password is reported before the two passwords are
		// compared.
		toast("wy_toast_new_password_cannot_be_empty");
		type(bind, "wy_et_new_password", "pw2");
		click(bind, "wy_b_submit");
		toast("wy_toast_two_passwords_not_match");
		type(bind, "wy_et_new_password", " pw1 "); // the screens agree on spaces around a password
		type(bind, "wy_et_confirm_password", " pw1 ");
		// A second record already owns this email, so the server refuses to bind it.
		server.players.put("u0", new JSONObject().put("id", "u0").put("email", "taken@example.com"));
		type(bind, "wy_et_username", "taken@example.com");
		click(bind, "wy_b_submit");
		waitUntil(() -> "This email is taken".equals(toast()));
		assertFalse(bind.isFinishing()); // refused: the form stays for another try
		type(bind, "wy_et_username", "ann@example.com");
		click(bind, "wy_b_submit");
		waitUntil(bind::isFinishing);
		assertFalse(WiGame.isLoggingIn());

		// After another player is registered, the bound email and password log back into the first
		// player, who is now marked bound.
		register("Bob");
		waitUntil(useAnother(registration, "ann@example.com", "pw1")::isFinishing);
		assertEquals(ann, WiGame.getCurrentUserId());
		assertTrue(WiGame.getCurrentPlayer().isBound());
	}

	@Test
	public void unbindRemovesTheAccountFromThisDevice() throws Exception {
		start();
		register("Ann");
		UnbindAccount unbind = start(UnbindAccount.class, new Intent(game, UnbindAccount.class));
		assertEquals(String.format(Res.getString("wy_label_current_account_is_x"), "Ann"),
				((TextView) unbind.findViewById(Res.id.wy_text)).getText().toString());
		// Removing the account closes the screen. Afterwards getBoundUsers returns a String as its
		// data rather than a list.
		unbind.findViewById(Res.id.wy_button).performClick();
		waitUntil(unbind::isFinishing);
		toast("wy_toast_account_is_removed");
		GameApi.getBoundUsers();
		assertTrue(await(4).data instanceof String);
	}

	@Test
	public void theForcedLoginOpensOnceAndNotForALoggedInPlayer() throws Exception {
		launch();
		WiGameWrapper.forceRegister(); // a login runs
		// A forceRegister call while the forced login is already running starts no second screen.
		assertNull(startedNow());

		register("Ann");
		// With a player logged in, a new start of the game opens no login at all.
		start();
		assertNull(startedNow());
	}

	@Test
	public void formsRefuseMissingOrMalformedInputBeforeSendingAnything() throws Exception {
		start();
		register("Ann");
		UseAnotherAccount use = start(UseAnotherAccount.class, new Intent(game, UseAnotherAccount.class));
		// Empty fields are refused one by one, each with its own toast.
		click(use, "wy_b_submit");
		toast("wy_toast_please_input_bound_info");
		type(use, "wy_et_username", "ann");
		click(use, "wy_b_submit");
		toast("wy_toast_password_cannot_be_empty");

		// After binding, the player's info is refreshed, so AccountRetrieval now treats the player
		// as bound and asks for the old password.
		GameApi.bindAccount(null, "ann", hash(""), hash("pw"));
		await(21);
		GameApi.refreshUserInfo(WiGame.getCurrentUserId());
		await(15);
		AccountRetrieval bind = start(AccountRetrieval.class, new Intent(game, AccountRetrieval.class));
		type(bind, "wy_et_username", "");
		click(bind, "wy_b_submit");
		toast("wy_toast_please_input_bound_info");
		type(bind, "wy_et_username", "ann@x");
		click(bind, "wy_b_submit");
		toast("wy_toast_email_is_invalid");
		type(bind, "wy_et_username", "ann");
		type(bind, "wy_et_new_password", "pw2");
		click(bind, "wy_b_submit");
		toast("wy_toast_old_password_cannot_be_empty"); // a bound player gives the old one
		type(bind, "wy_et_old_password", "pw");
		click(bind, "wy_b_submit");
		toast("wy_toast_confirm_password_cannot_be_empty");
		// All of these refusals happen before anything is sent, so the server still holds the
		// first password's hash.
		assertEquals(hash("pw"), server.players.get(WiGame.getCurrentUserId()).getString("password"));
	}
}
