// Stand-in for the engine's box2d: a contact's manifold, read from JBox2D as copies.
package com.wiyun.engine.box2d.collision;

import com.wiyun.engine.types.WYPoint;

public class Manifold {
	private final org.jbox2d.collision.Manifold manifold;

	public Manifold(org.jbox2d.collision.Manifold manifold) {
		this.manifold = manifold;
	}

	public WYPoint getLocalNormal() {
		return WYPoint.make(manifold.localNormal.x, manifold.localNormal.y);
	}

	public WYPoint getLocalPoint() {
		return WYPoint.make(manifold.localPoint.x, manifold.localPoint.y);
	}
}
