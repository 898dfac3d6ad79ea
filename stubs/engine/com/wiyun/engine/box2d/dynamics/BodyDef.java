// Stand-in for the engine's box2d: body definition handed on to JBox2D, which copies it into each body.
package com.wiyun.engine.box2d.dynamics;

import org.jbox2d.dynamics.BodyType;

public class BodyDef {
	final org.jbox2d.dynamics.BodyDef def = new org.jbox2d.dynamics.BodyDef();

	public static BodyDef make() {
		return new BodyDef();
	}

	// 0 static, 1 kinematic, 2 dynamic.
	public void setType(int type) {
		def.type = BodyType.values()[type];
	}

	public void setPosition(float x, float y) {
		def.position.set(x, y);
	}

	public void setAngle(float radians) {
		def.angle = radians;
	}

	public void setAllowSleep(boolean allow) {
		def.allowSleep = allow;
	}

	public void setLinearVelocity(float x, float y) {
		def.linearVelocity.set(x, y);
	}

	public void destroy() {
	}
}
