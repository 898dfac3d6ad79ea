package com.ixleren.coverorange;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.WYGLSurfaceView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Test helper: the game run as a player runs it, through CoverOrange, its surface view and the looper.
class Game {
	/**
	 * setup() takes the activity through create, start and resume before any step runs.
	 */
	final ActivityController<CoverOrange> activity = Robolectric.buildActivity(CoverOrange.class).setup();

	// Launches the game and waits past the splash; the forced login the main menu opens is left aside.
	static Game launch() {
		Game g = new Game();
		g.run(2);
		// Dropping the queued login start keeps later checks of started activities down to what a
		// test itself causes.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return g;
	}

	void run(double seconds) {
		// Seconds become looper time: 0.1 gives 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	// A touch at a point of the 480x320 window (y up), then a few frames.
	void tap(float x, float y) {
		// The game's surface view must be the first child of the content view.
		WYGLSurfaceView view = (WYGLSurfaceView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
		view.touch(MotionEvent.ACTION_DOWN, x, y);
		view.touch(MotionEvent.ACTION_UP, x, y);
		run(0.1);
	}

	void back() {
		activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(0.1);
	}

	void quit() {
		activity.pause().stop().destroy();
	}

	String scene() {
		return Director.getInstance().getRunningScene().dump();
	}

	// Taps the level button of grid place i (0..19, rows of five from the top left).
	void tapLevel(int i) {
		// Worked: i = 7 is column 2, row 1, so (240, 200); i = 19 gives (426, 86).
		tap(54 + 93 * (i % 5), 257 - 57 * (i / 5));
	}
}
