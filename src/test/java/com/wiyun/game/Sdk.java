package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixleren.coverorange.WiGameWrapper;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.server.ServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Test base of the SDK's screens: a new server stand-in and the SDK set up as the game sets it up, in the one place where
 * the static state a test changes is reset; screens started from intents as the system starts them, and destroyed as
 * it destroys them (once finished, or at the test's end), so that no listener outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Sdk {
	protected static final String APP = WiGameWrapper.APP_ID;
	protected ServerStandIn server;
	protected final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/** the thread that delivered the last event */
	protected volatile Thread answeredOn;
	private final BlockingQueue<GameEvent> events = new LinkedBlockingQueue<GameEvent>();
	/**
	 * Runs on whichever thread delivers the event; it queues every event in arrival order.
	 */
	private final EventListener listener = e -> {
		answeredOn = Thread.currentThread();
		events.add(e);
	};

	@Before
	public void startSdk() throws Exception {
		server = ServerStandIn.start();
		// Resets the static state that tests change before init.
		WiGame.standalone = true;
		WiGame.challengeBlob = null;
		WiGame.init(RuntimeEnvironment.getApplication(), APP);
		// Added per test and removed afterwards, so no listener outlives its test.
		EventBus.getInstance().addEventListener(listener);
	}

	@After
	public void stopSdk() {
		EventBus.getInstance().removeEventListener(listener);
		for (ActivityController<?> c : screens) {
			// Screens still open are destroyed before the server they talk to stops.
			c.pause().stop().destroy();
		}
		server.stop();
	}

	private GameEvent await(Predicate<GameEvent> wanted, String what) throws InterruptedException {
		// Each poll waits up to 10 s. Events that do not match are discarded, so the wait fails
		// after 10 s with no matching event.
		for (GameEvent e; (e = events.poll(10, TimeUnit.SECONDS)) != null;) {
			if (wanted.test(e)) {
				return e;
			}
		}
		throw new AssertionError("no " + what);
	}

	/** The next event of this type. */
	protected GameEvent await(int type) throws InterruptedException {
		return await(e -> e.type == type, "event " + type);
	}

	/** The answer to the call of this request id. */
	protected GameEvent answer(long requestId) throws InterruptedException {
		return await(e -> e.requestId == requestId, "answer to " + requestId);
	}

	/** A new player's login token. */
	protected String player(String name) throws InterruptedException {
		return (String) answer(GameApi.createUser(name, "M")).data;
	}

	/** Logs in by token or id and returns the player's id once the SDK holds the player (event 15). */
	protected String login(String tokenOrId) throws InterruptedException {
		// The login answer comes first; event 15 follows once the SDK holds the player.
		assertFalse(answer(GameApi.login(tokenOrId)).failed);
		await(15);
		return WiGame.getCurrentUserId();
	}

	/** A new player, logged in; returns their id. */
	protected String register(String name) throws InterruptedException {
		return login(player(name));
	}

	/** The server's record of the player of this login token or id. */
	protected JSONObject record(String tokenOrId) {
		for (JSONObject p : server.players.values()) {
			// Matches a player by login token or by id.
			if (tokenOrId.equals(p.optString("token")) || tokenOrId.equals(p.optString("id"))) {
				return p;
			}
		}
		throw new AssertionError("no player " + tokenOrId);
	}

	/** Runs the main looper until done holds; meanwhile, as the system does, each finished screen is destroyed. */
	protected void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 2000 rounds of at least 10 ms each.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Loops over a copy because finished screens are removed; remove succeeds only once,
			// so each screen is destroyed once.
			for (ActivityController<?> c : new ArrayList<ActivityController<?>>(screens)) {
				if (c.get().isFinishing() && screens.remove(c)) {
					c.pause().stop().destroy();
				}
			}
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Starts the screen with the intent (which, if it names a screen, must name this one). */
	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		// An intent with no component is accepted as it is.
		if (intent.getComponent() != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		}
		// Points the intent at the screen class, as the system resolves it.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen));
		screens.add(c);
		return c.setup().get();
	}

	/** What was started last once the main looper has run, or null. */
	protected static Intent startedNow() {
		// Lets posted starts run before reading the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until a screen is started and returns its intent, which must name this screen. */
	protected Intent started(Class<?> screen) throws InterruptedException {
		Intent[] i = new Intent[1];
		// The array lets the lambda keep the first intent found, so later idles cannot replace it.
		waitUntil(() -> i[0] != null || (i[0] = startedNow()) != null);
		assertEquals(screen.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	/** The screen started next, started from its intent. */
	protected <T extends Activity> T next(Class<T> screen) throws InterruptedException {
		return start(screen, started(screen));
	}

	protected static View row(ListActivity a, int position) {
		return a.getListAdapter().getView(position, null, a.getListView());
	}

	protected static void clickRow(ListActivity a, int position) {
		shadowOf(a.getListView()).performItemClick(position);
	}

	/**
	 * Whether the list still shows the rows its adapter holds once the SDK's one worker has answered every call made so
	 * far, with the main looper not run: a screen that changed its rows off the main thread fails here, as the next
	 * layout of its list would.
	 */
	protected boolean inStep(ListActivity a) throws InterruptedException {
		// The SDK has one worker, so this answer arrives only after the answers to all earlier
		// calls.
		answer(GameApi.getLeaderboards(APP));
		return a.getListAdapter().getCount() == a.getListView().getCount();
	}

	/** Whether the list shows this many rows and takes input (no load runs). */
	protected static boolean rows(ListActivity a, int count) {
		// A disabled list means a load is still running.
		return a.getListAdapter().getCount() == count && a.getListView().isEnabled();
	}

	/** A text view's text, or "" while it is not shown. */
	protected static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// Hidden text reads as "", so a row that is not shown compares equal to an empty one.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static List<Intent> broadcasts(String action) {
		List<Intent> l = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				l.add(i);
			}
		}
		return l;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the toast of this string resource. */
	protected void toast(String name) throws InterruptedException {
		waitUntil(() -> Res.getString(name).equals(toast()));
	}
}
