// Stand-in for the engine's GL surface: a plain View that draws nothing and hands touches (scaled to the 480x320 window) and keys to the Director.
package com.wiyun.engine.opengl;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.types.WYSize;

public class WYGLSurfaceView extends View {
	public WYGLSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		Director.getInstance().attach(this);
	}

	private float scaleX() {
		return getWidth() > 0 ? Director.getInstance().getWindowSize().width / getWidth() : 1;
	}

	private float scaleY() {
		return getHeight() > 0 ? Director.getInstance().getWindowSize().height / getHeight() : 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MotionEvent e = MotionEvent.obtain(event);
		e.setLocation(event.getX() * scaleX(), event.getY() * scaleY());
		Director.getInstance().dispatchTouch(e);
		e.recycle();
		return true;
	}

	// Sends one touch (a MotionEvent action) at a point of the window, in engine pixels with y up,
	// through this view's own touch dispatch.
	public boolean touch(int action, float x, float y) {
		WYSize s = Director.getInstance().getWindowSize();
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x / scaleX(), (s.height - y) / scaleY(), 0);
		boolean handled = dispatchTouchEvent(e);
		e.recycle();
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return Director.getInstance().dispatchKey(event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return Director.getInstance().dispatchKey(event) || super.onKeyUp(keyCode, event);
	}
}
