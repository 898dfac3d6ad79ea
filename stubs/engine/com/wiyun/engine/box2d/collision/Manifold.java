// Stand-in for the engine's box2d: a contact's manifold, read from JBox2D as copies.
package com.wiyun.engine.box2d.collision;

import com.wiyun.engine.types.WYPoint;

public class Manifold {
	private final org.jbox2d.collision.Manifold m;

	public Manifold(org.jbox2d.collision.Manifold m) {
		this.m = m;
	}

	public WYPoint getLocalNormal() {
		return WYPoint.make(m.localNormal.x, m.localNormal.y);
	}

	public WYPoint getLocalPoint() {
		return WYPoint.make(m.localPoint.x, m.localPoint.y);
	}
}
