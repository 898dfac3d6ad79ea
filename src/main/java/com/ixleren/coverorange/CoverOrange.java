/*
 * An Android activity that hosts the game. On creation it loads the native engine libraries, shows
 * a full-screen GL surface, marks room 0 as unlocked, initialises WiGameWrapper and starts the
 * splash scene. Pause, resume and destroy are passed on to the Director. The static constants are
 * preference key patterns that take a room or level number, and switchToScene is how other scenes
 * change screens.
 */
package com.ixleren.coverorange;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.opengl.WYGLSurfaceView;
import com.wiyun.engine.sound.AudioManager;
import com.wiyun.engine.utils.PrefUtil;

public class CoverOrange extends Activity {
	private WYGLSurfaceView mGLSurfaceView;

	static {
		// Loaded once when the class initialises, before onCreate creates any engine object.
		System.loadLibrary("xml2");
		System.loadLibrary("wiengine");
		System.loadLibrary("wisound");
		System.loadLibrary("box2d");
	}

	public final static boolean inDebugMode = false;
	public final static String LOG_ENTRY_NAME = "CoverOrange";
	public final static int ROOM_COUNT = 3;

	// preference
	public final static String PREF_ROOM_PASS = "Room.%d.Passed";
	/**
	 * Format patterns: for example, String.format(PREF_ROOM_UNLOCK, 0) gives "Room.0.Unlock".
	 */
	public final static String PREF_ROOM_UNLOCK = "Room.%d.Unlock";
	public final static String PREF_GAME_PASS = "Game.Pass";
	public final static String PREF_LEVEL_SCORE = "Level.%d.BestScore";
	public final static String PREF_TOTAL_SCORE = "Total.BestScore";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature runs before setContentView, which Android requires for window
		// features.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mGLSurfaceView = new WYGLSurfaceView(this);
		setContentView(mGLSurfaceView);

		Director.getInstance().setDisplayFPS(false);

		// first room unlocked by default
		isLowEndDevice = true;
		String roomUnlockKey = String.format(PREF_ROOM_UNLOCK, 0);
		// This is written on every launch, so room 0 is unlocked no matter what preferences were
		// saved.
		PrefUtil.setBoolPref(roomUnlockKey, true);

		WiGameWrapper.init();

		Scene scene = SplashScene.scene();

		Director.getInstance().runWithScene(scene);
		scene.autoRelease(true);
	}

	@Override
	public void onPause() {
		// The Director is paused before the activity's own pause handling, and resumed only after
		// super.onResume.
		Director.getInstance().pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Director.getInstance().resume();
	}

	@Override
	public void onDestroy() {
		AudioManager.removeAllEffects();
		Director.getInstance().end();

		super.onDestroy();
	}

	public static void switchToScene(Scene scene) {
		Director.getInstance().replaceScene(scene);
		// The Director takes the new scene, and autoRelease(true) lets the engine release it once
		// it is replaced.
		scene.autoRelease(true);
	}

	/**
	 * Set to true both here and in onCreate.
	 */
	public static boolean isLowEndDevice = true;
}
