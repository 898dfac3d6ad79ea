// Stand-in for the engine's box2d: polygon shape handed on to JBox2D (meters, counter-clockwise vertices).
package com.wiyun.engine.box2d.collision;

import com.wiyun.engine.types.WYPoint;

import org.jbox2d.common.Vec2;

/**
 * setVertices copies the points into Vec2s and hands all of them to JBox2D.
 */
public class PolygonShape extends Shape {
	private PolygonShape() {
		super(new org.jbox2d.collision.shapes.PolygonShape());
	}

	public static PolygonShape make() {
		return new PolygonShape();
	}

	public void setAsBox(float halfWidth, float halfHeight) {
		((org.jbox2d.collision.shapes.PolygonShape) shape).setAsBox(halfWidth, halfHeight);
	}

	public void setVertices(WYPoint[] vertices) {
		Vec2[] v = new Vec2[vertices.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = new Vec2(vertices[i].x, vertices[i].y);
		}
		((org.jbox2d.collision.shapes.PolygonShape) shape).set(v, v.length);
	}
}
