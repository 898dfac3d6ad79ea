// Stand-in for the engine: scales values of the 480x320 base layout to the window, linearly.
package com.wiyun.engine.utils;

import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.types.WYSize;

public class ResolutionIndependent {
	/**
	 * Always 1 here, since the stub window is fixed at 480x320.
	 */
	private static float scale() {
		WYSize s = Director.getInstance().getWindowSize();
		return Math.min(s.width / 480f, s.height / 320f);
	}

	public static float resolveDp(float v) {
		return v * scale();
	}

	public static float resolveSp(float v) {
		return v * scale();
	}
}
