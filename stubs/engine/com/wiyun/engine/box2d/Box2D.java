// Stand-in for the engine's box2d: holds one JBox2D world and the pixels-per-meter ratio; draws nothing.
package com.wiyun.engine.box2d;

import com.wiyun.engine.box2d.dynamics.World;

public class Box2D {
	private final World world = new World();
	private float meterPixels = 32f;

	public static Box2D make() {
		return new Box2D();
	}

	public World getWorld() {
		return world;
	}

	public void setMeterPixels(float meterPixels) {
		this.meterPixels = meterPixels;
	}

	public float pixel2Meter(float pixel) {
		return pixel / meterPixels;
	}

	public float meter2Pixel(float meter) {
		return meter * meterPixels;
	}

	// The stand-in draws nothing, so its position and release have no effect.
	public void setPosition(float x, float y) {
	}

	public void autoRelease() {
	}
}
