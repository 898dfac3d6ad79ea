// Stand-in for the engine's box2d: base of the shapes, wrapping a JBox2D shape (meters).
package com.wiyun.engine.box2d.collision;

public abstract class Shape {
	public final org.jbox2d.collision.shapes.Shape shape;

	protected Shape(org.jbox2d.collision.shapes.Shape shape) {
		this.shape = shape;
	}
}
