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
import com.wiyun.game.AccountRetrieval;
import com.wiyun.game.GameApi;
import com.wiyun.game.Login;
import com.wiyun.game.Res;
import com.wiyun.game.SwitchAccount;
import com.wiyun.game.UiHelper;
import com.wiyun.game.UnbindAccount;
import com.wiyun.game.UseAnotherAccount;
import com.wiyun.game.WiGame;
import com.wiyun.game.crypto.PasswordEncoder;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.server.ServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// The account jobs: the forced login the game's main menu opens, and the account screens it leads to.
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private ServerStandIn server;
	private CoverOrange game;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final BlockingQueue<GameEvent> events = new LinkedBlockingQueue<GameEvent>();
	private final EventListener listener = new EventListener() {
		public void onGameEvent(GameEvent e) {
			events.add(e);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = ServerStandIn.start(); // nobody logged in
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

	/** Starts the game, past its splash to the main menu. */
	private void start() {
		ActivityController<CoverOrange> c = Robolectric.buildActivity(CoverOrange.class).setup();
		screens.add(c);
		game = c.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Starts the game and returns what its main menu's first frame started. */
	private Intent launch() throws InterruptedException {
		start();
		return started();
	}

	private GameEvent await(int type) throws InterruptedException {
		for (GameEvent e; (e = events.poll(10, TimeUnit.SECONDS)) != null;) {
			if (e.type == type) {
				return e;
			}
		}
		throw new AssertionError("no event " + type);
	}

	/** Registers a player on this device through the SDK and returns their id; they are then logged in. */
	private String register(String name) throws InterruptedException {
		GameApi.createUser(name, "M");
		GameApi.login((String) await(2).data);
		await(15);
		return WiGame.getCurrentUserId();
	}

	private static String hash(String password) {
		return PasswordEncoder.hash(UiHelper.normalizePassword(password));
	}

	private void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// as the system does, a finished screen goes: its listeners leave the bus
			for (ActivityController<?> c : new ArrayList<ActivityController<?>>(screens)) {
				if (c.get().isFinishing() && screens.remove(c)) {
					c.pause().stop().destroy();
				}
			}
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent started() throws InterruptedException {
		Intent[] i = new Intent[1];
		waitUntil(() -> i[0] != null || (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return i[0];
	}

	private <T extends Activity> T build(Class<T> screen, Intent i) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(screen, i).setup();
		screens.add(c);
		return c.get();
	}

	private <T extends Activity> T next(Class<T> screen) throws InterruptedException {
		return build(screen, started());
	}

	private static void click(Activity a, String id) {
		a.findViewById(Res.getViewId(id)).performClick();
	}

	private static void type(Activity a, String id, String text) {
		((EditText) a.findViewById(Res.getViewId(id))).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean toastIs(String name) {
		return Res.getString(name).equals(toast());
	}

	private static String name(ListActivity a, int position) {
		View row = a.getListAdapter().getView(position, null, a.getListView());
		return ((TextView) row.findViewById(Res.getViewId("wy_tv_name"))).getText().toString();
	}

	/** From a first start to the forced registration: no player on this device yet. */
	private Login forcedRegistration(Intent flow) throws InterruptedException {
		build(SwitchAccount.class, flow);
		return next(Login.class);
	}

	@Test
	public void firstLaunchRegistersANewPlayerWithNicknameGenderAndPortrait() throws Exception {
		Login login = forcedRegistration(launch());
		assertEquals(View.GONE, login.findViewById(Res.getViewId("wy_b_cancel")).getVisibility());
		click(login, "wy_b_submit");
		assertTrue(toastIs("wy_toast_nickname_cannot_be_empty"));
		assertTrue(server.players.isEmpty());

		type(login, "wy_et_username", " Ann ");
		click(login, "wy_b_female");
		click(login, "wy_ib_portrait_3");
		click(login, "wy_b_submit");
		AccountRetrieval offer = next(AccountRetrieval.class); // logged in; binding is offered
		waitUntil(login::isFinishing);
		assertEquals("Ann", WiGame.getCurrentPlayer().getName());
		waitUntil(() -> !WiGame.getCurrentPlayer().getAvatarUrl().isEmpty()); // the portrait went up
		assertEquals(1, WiGame.getCurrentPlayer().getDefaultPortrait());
		click(offer, "wy_b_skip");
		assertFalse(WiGame.isLoggingIn());
		assertTrue(offer.isFinishing() && !game.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void backOnTheForcedRegistrationLeavesTheGame() throws Exception {
		Login login = forcedRegistration(launch());
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing() && game.isFinishing());
	}

	@Test
	public void switchAccountListsThePlayersOfThisDeviceAndLogsInAsTheOneChosen() throws Exception {
		Intent flow = launch();
		String ann = register("Ann");
		register("Bob");
		SwitchAccount choose = build(SwitchAccount.class, flow);
		waitUntil(() -> choose.getListAdapter().getCount() == 2);
		assertEquals("Ann", name(choose, 0));
		assertEquals("Bob", name(choose, 1));
		shadowOf(choose.getListView()).performItemClick(0);
		next(AccountRetrieval.class); // Ann has no email or username yet
		assertEquals(ann, WiGame.getCurrentUserId());

		click(build(SwitchAccount.class, flow), "wy_b_new_account");
		assertTrue(next(Login.class).findViewById(Res.getViewId("wy_b_submit")).isShown());
	}

	@Test
	public void useAnotherAccountLogsInByUsernameAndPasswordAndRefusesAWrongOne() throws Exception {
		Login login = forcedRegistration(launch());
		String zed = register("Zed");
		GameApi.bindAccount(null, "zed", hash(""), hash("secret"));
		await(21);
		register("Other");

		click(login, "wy_b_use_bound_account");
		UseAnotherAccount use = next(UseAnotherAccount.class);
		type(use, "wy_et_username", "zed@");
		type(use, "wy_et_password", "secret");
		click(use, "wy_b_submit");
		assertTrue(toastIs("wy_toast_email_is_invalid"));

		type(use, "wy_et_username", "zed");
		type(use, "wy_et_password", "wrong");
		click(use, "wy_b_submit");
		waitUntil(() -> "Wrong password".equals(toast()));
		assertTrue(use.findViewById(Res.getViewId("wy_b_submit")).isEnabled());

		type(use, "wy_et_password", "secret");
		click(use, "wy_b_submit");
		waitUntil(use::isFinishing);
		assertEquals(zed, WiGame.getCurrentUserId());
		assertFalse(WiGame.isLoggingIn());
	}

	@Test
	public void accountRetrievalBindsAnEmailAndPasswordThatThenLogIn() throws Exception {
		Intent flow = launch();
		build(SwitchAccount.class, flow);
		Intent registration = started();
		Login login = build(Login.class, registration);
		type(login, "wy_et_username", "Ann");
		click(login, "wy_b_submit");
		AccountRetrieval bind = next(AccountRetrieval.class);
		String ann = WiGame.getCurrentUserId();
		type(bind, "wy_et_username", "ann@example.com");
		type(bind, "wy_et_confirm_password", "pw1");
		click(bind, "wy_b_submit");
		assertTrue(toastIs("wy_toast_new_password_cannot_be_empty"));
		type(bind, "wy_et_new_password", "pw2");
		click(bind, "wy_b_submit");
		assertTrue(toastIs("wy_toast_two_passwords_not_match"));
		type(bind, "wy_et_new_password", " pw1 "); // the screens agree on spaces around a password
		type(bind, "wy_et_confirm_password", " pw1 ");
		click(bind, "wy_b_submit");
		waitUntil(bind::isFinishing);
		assertFalse(WiGame.isLoggingIn());

		register("Bob");
		click(build(Login.class, registration), "wy_b_use_bound_account");
		UseAnotherAccount use = next(UseAnotherAccount.class);
		type(use, "wy_et_username", "ann@example.com");
		type(use, "wy_et_password", "pw1");
		click(use, "wy_b_submit");
		waitUntil(use::isFinishing);
		assertEquals(ann, WiGame.getCurrentUserId());
		assertTrue(WiGame.getCurrentPlayer().isBound());
	}

	@Test
	public void unbindRemovesTheAccountFromThisDevice() throws Exception {
		start();
		register("Ann");
		UnbindAccount unbind = build(UnbindAccount.class, new Intent(game, UnbindAccount.class));
		assertEquals(String.format(Res.getString("wy_label_current_account_is_x"), "Ann"),
				((TextView) unbind.findViewById(Res.id.wy_text)).getText().toString());
		unbind.findViewById(Res.id.wy_button).performClick();
		waitUntil(unbind::isFinishing);
		assertTrue(toastIs("wy_toast_account_is_removed"));
		GameApi.getBoundUsers();
		assertTrue(await(4).data instanceof String);
	}

	@Test
	public void theForcedLoginOpensOnceAndNotForALoggedInPlayer() throws Exception {
		launch();
		WiGameWrapper.forceRegister(); // a login runs
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		register("Ann");
		start();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void formsRefuseMissingOrMalformedInputBeforeSendingAnything() throws Exception {
		start();
		register("Ann");
		UseAnotherAccount use = build(UseAnotherAccount.class, new Intent(game, UseAnotherAccount.class));
		click(use, "wy_b_submit");
		assertTrue(toastIs("wy_toast_please_input_bound_info"));
		type(use, "wy_et_username", "ann");
		click(use, "wy_b_submit");
		assertTrue(toastIs("wy_toast_password_cannot_be_empty"));

		GameApi.bindAccount(null, "ann", hash(""), hash("pw"));
		await(21);
		GameApi.refreshUserInfo(WiGame.getCurrentUserId());
		await(15);
		AccountRetrieval bind = build(AccountRetrieval.class, new Intent(game, AccountRetrieval.class));
		type(bind, "wy_et_username", "");
		click(bind, "wy_b_submit");
		assertTrue(toastIs("wy_toast_please_input_bound_info"));
		type(bind, "wy_et_username", "ann@x");
		click(bind, "wy_b_submit");
		assertTrue(toastIs("wy_toast_email_is_invalid"));
		type(bind, "wy_et_username", "ann");
		type(bind, "wy_et_new_password", "pw2");
		click(bind, "wy_b_submit");
		assertTrue(toastIs("wy_toast_old_password_cannot_be_empty")); // a bound player gives the old one
		type(bind, "wy_et_old_password", "pw");
		click(bind, "wy_b_submit");
		assertTrue(toastIs("wy_toast_confirm_password_cannot_be_empty"));
		assertEquals(hash("pw"), server.players.get(WiGame.getCurrentUserId()).getString("password"));
	}
}
