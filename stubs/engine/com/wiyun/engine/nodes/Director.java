// Stand-in for the engine: runs one scene on the 480x320 window, ticking it ~60 times a second on the main looper, and routes touches and keys.
package com.wiyun.engine.nodes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.types.WYSize;

public class Director implements Runnable {
	private static final Director instance = new Director();
	private static final int WIDTH = 480, HEIGHT = 320, FRAME_MS = 16;
	static volatile int frame;

	private Context context;
	private Handler handler;
	private volatile Scene running, next;
	private long last;
	private Button pressed;

	public static Director getInstance() {
		return instance;
	}

	// Called by the surface view: a new view starts the director afresh.
	public void attach(View view) {
		if (handler != null)
			handler.removeCallbacks(this);
		context = view.getContext();
		handler = new Handler(Looper.getMainLooper());
		running = null;
		next = null;
		pressed = null;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Fixed at 480x320 in this stub; the engine reports the size of its actual surface.
	 */
	public WYSize getWindowSize() {
		return WYSize.make(WIDTH, HEIGHT);
	}

	public WYPoint convertToGL(float x, float y) {
		return WYPoint.make(x, HEIGHT - y);
	}

	/**
	 * Ignored in this stub, which draws nothing; the engine shows a frame-rate counter.
	 */
	public void setDisplayFPS(boolean show) {
	}

	public Scene getRunningScene() {
		return running;
	}

	public void runWithScene(Scene scene) {
		running = scene;
		scene.enter();
		scene.entered();
		resume();
	}

	// The change happens at the start of the next frame.
	public void replaceScene(Scene scene) {
		next = scene;
	}

	public void pause() {
		if (handler != null)
			handler.removeCallbacks(this);
	}

	public void resume() {
		if (handler == null || running == null)
			return;
		handler.removeCallbacks(this);
		last = SystemClock.uptimeMillis();
		handler.postDelayed(this, FRAME_MS);
	}

	// Runs the task on the engine's thread, here the main looper, between frames.
	public void runOnGLThread(Runnable task) {
		handler.post(task);
	}

	public void end() {
		pause();
		Scene s = running;
		running = null;
		next = null;
		if (s != null) {
			s.exit();
			s.cleanup();
		}
	}

	@Override
	public void run() {
		handler.postDelayed(this, FRAME_MS);
		long now = SystemClock.uptimeMillis();
		float dt = (now - last) / 1000f;
		last = now;
		frame++;
		Scene n = next;
		if (n != null) {
			next = null;
			Scene old = running;
			running = n;
			pressed = null;
			if (old != null) {
				old.exit();
				old.cleanup();
			}
			n.enter();
			n.entered();
		}
		Scene s = running;
		if (s != null) {
			s.tick(dt, frame);
			s.draw();
		}
	}

	// A touch in window pixels (y down). A touch that starts on a button belongs to it; other
	// touches go to touch-enabled layers, topmost first, until one handles it.
	public void dispatchTouch(MotionEvent event) {
		Scene s = running;
		if (s == null)
			return;
		float x = event.getX(), y = HEIGHT - event.getY();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			pressed = buttonAt(s, x, y);
			if (pressed != null) {
				pressed.pressed = true;
				return;
			}
		}
		Button b = pressed;
		if (b == null) {
			touch(s, action, event);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pressed = null;
			b.pressed = false;
			if (action == MotionEvent.ACTION_UP && b.hit(x, y))
				b.activate();
		}
	}

	public boolean dispatchKey(KeyEvent event) {
		Scene s = running;
		return s != null && key(s, event);
	}

	private static Button buttonAt(Node n, float x, float y) {
		if (!n.visible)
			return null;
		Node[] c = n.kids();
		for (int i = c.length - 1; i >= 0; i--) {
			Button b = buttonAt(c[i], x, y);
			if (b != null)
				return b;
		}
		return n instanceof Button && ((Button) n).hit(x, y) ? (Button) n : null;
	}

	private static boolean touch(Node n, int action, MotionEvent event) {
		if (!n.visible)
			return false;
		Node[] c = n.kids();
		for (int i = c.length - 1; i >= 0; i--)
			if (touch(c[i], action, event))
				return true;
		return n instanceof Layer && ((Layer) n).touch(action, event);
	}

	private static boolean key(Node n, KeyEvent event) {
		if (!n.visible)
			return false;
		Node[] c = n.kids();
		for (int i = c.length - 1; i >= 0; i--)
			if (key(c[i], event))
				return true;
		return n instanceof Layer && ((Layer) n).key(event);
	}
}
