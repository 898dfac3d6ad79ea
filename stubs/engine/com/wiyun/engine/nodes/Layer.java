// Stand-in for the engine: a window-sized node that can take touches and keys from the Director.
package com.wiyun.engine.nodes;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.wiyun.engine.types.WYSize;

public class Layer extends Node {
	private boolean touchEnabled, keyEnabled;

	public Layer() {
		WYSize s = Director.getInstance().getWindowSize();
		width = s.width;
		height = s.height;
		anchorX = 0;
		anchorY = 0;
	}

	public static Layer make() {
		return new Layer();
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setKeyEnabled(boolean enabled) {
		keyEnabled = enabled;
	}

	// Touch callbacks get window pixels (y down, as a MotionEvent has them); true means handled.
	public boolean wyTouchesBegan(MotionEvent event) {
		return false;
	}

	public boolean wyTouchesMoved(MotionEvent event) {
		return false;
	}

	public boolean wyTouchesEnded(MotionEvent event) {
		return false;
	}

	public boolean wyKeyDown(KeyEvent event) {
		return false;
	}

	public boolean wyKeyUp(KeyEvent event) {
		return false;
	}

	boolean touch(int action, MotionEvent event) {
		if (!touchEnabled)
			return false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			return wyTouchesBegan(event);
		case MotionEvent.ACTION_MOVE:
			return wyTouchesMoved(event);
		default:
			return wyTouchesEnded(event);
		}
	}

	boolean key(KeyEvent event) {
		return keyEnabled && (event.getAction() == KeyEvent.ACTION_DOWN ? wyKeyDown(event) : wyKeyUp(event));
	}
}
