package com.ixleren.coverorange;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.opengl.WYGLSurfaceView;
import com.wiyun.engine.sound.AudioEngine;
import com.wiyun.engine.sound.AudioManager;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowSoundPool;

// Test helper: GameScene levels played through the surface view; the level loader thread is waited for in real time.
class Play {
	final Game game = Game.launch();
	GameScene level;

	// Opens a level as level selection does and waits until it is loaded.
	GameScene open(int n) {
		Scene s = Scene.make();
		// Wraps the level in a new scene, as level selection does.
		s.addChild(level = new GameScene(n));
		CoverOrange.switchToScene(s);
		game.run(0.1);
		loaded();
		return level;
	}

	// Waits, with no frames run, for the loader to hand the level to the engine's thread and the
	// loading layer to go, then lets the offered body slide in.
	void loaded() {
		// Waits up to 500 × 20 ms of real time. run(0) lets the engine thread take the posted
		// level without advancing game time.
		for (int i = 0; i < 500 && (!scene().contains("linelimit") || scene().contains("Loading...")); i++)
			try {
				Thread.sleep(20);
				game.run(0);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		// Gives the offered body 0.6 s to slide in.
		game.run(0.6);
	}

	String scene() {
		return game.scene();
	}

	void touch(int action, float x, float y) {
		((WYGLSurfaceView) ((ViewGroup) game.activity.get().findViewById(android.R.id.content)).getChildAt(0)).touch(action, x, y);
	}

	// Drags the offered body from the centre to x and releases it there.
	void drop(float x) {
		// The offered body rests at (240, 250).
		touch(MotionEvent.ACTION_DOWN, 240, 250);
		touch(MotionEvent.ACTION_MOVE, x, 250);
		touch(MotionEvent.ACTION_UP, x, 250);
		game.run(0.6);
	}

	// The first number group of the regex's first match in the scene, or -1.
	int find(String regex) {
		Matcher m = Pattern.compile(regex).matcher(scene());
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	static ShadowSoundPool pool() {
		// Reads private fields; AudioManager.engine is static, so it is read with a null receiver.
		return shadowOf((SoundPool) get(get(null, AudioManager.class, "engine"), AudioEngine.class, "soundPool"));
	}

	static boolean played(int rawId) {
		return pool().wasResourcePlayed(rawId);
	}

	/**
	 * A null o reads a static field.
	 */
	static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	Object get(String name) {
		return get(level, GameScene.class, name);
	}
}
