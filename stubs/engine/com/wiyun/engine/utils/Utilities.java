// Stand-in for the engine: random numbers and angle conversions.
package com.wiyun.engine.utils;

import java.util.Random;

public class Utilities {
	private static final Random random = new Random();

	// Uniform in [0, n], both ends included.
	public static int rand(int n) {
		return random.nextInt(n + 1);
	}

	public static float r2d(float radians) {
		return (float) Math.toDegrees(radians);
	}

	public static float d2r(float degrees) {
		return (float) Math.toRadians(degrees);
	}
}
