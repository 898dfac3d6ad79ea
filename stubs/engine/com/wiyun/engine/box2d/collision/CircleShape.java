// Stand-in for the engine's box2d: circle shape handed on to JBox2D (meters).
package com.wiyun.engine.box2d.collision;

public class CircleShape extends Shape {
	private CircleShape() {
		super(new org.jbox2d.collision.shapes.CircleShape());
	}

	public static CircleShape make() {
		return new CircleShape();
	}

	public void setRadius(float radius) {
		shape.m_radius = radius;
	}

	public void setPosition(float x, float y) {
		((org.jbox2d.collision.shapes.CircleShape) shape).m_p.set(x, y);
	}
}
