// Stand-in for the engine's box2d: fixture definition handed on to JBox2D, which copies the shape into each fixture.
package com.wiyun.engine.box2d.dynamics;

import com.wiyun.engine.box2d.collision.Shape;

public class FixtureDef {
	final org.jbox2d.dynamics.FixtureDef def = new org.jbox2d.dynamics.FixtureDef();

	public static FixtureDef make() {
		return new FixtureDef();
	}

	public void setDensity(float density) {
		def.density = density;
	}

	public void setRestitution(float restitution) {
		def.restitution = restitution;
	}

	public void setFriction(float friction) {
		def.friction = friction;
	}

	public void setShape(Shape shape) {
		def.shape = shape.shape;
	}

	public void setSensor(boolean sensor) {
		def.isSensor = sensor;
	}

	public void destroy() {
	}
}
