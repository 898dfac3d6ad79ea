// Stand-in for the engine's box2d: a JBox2D fixture, reached from a handle while a callback runs.
package com.wiyun.engine.box2d.dynamics;

import com.wiyun.engine.box2d.Handles;

import org.jbox2d.common.Vec2;

public class Fixture {
	private final org.jbox2d.dynamics.Fixture fixture;

	public Fixture(org.jbox2d.dynamics.Fixture fixture) {
		this.fixture = fixture;
	}

	public static Fixture from(int handle) {
		Object f = Handles.get(handle);
		return f instanceof org.jbox2d.dynamics.Fixture ? new Fixture((org.jbox2d.dynamics.Fixture) f) : null;
	}

	public Body getBody() {
		return (Body) fixture.getBody().getUserData();
	}

	// A world point in meters.
	public boolean testPoint(float x, float y) {
		return fixture.testPoint(new Vec2(x, y));
	}
}
