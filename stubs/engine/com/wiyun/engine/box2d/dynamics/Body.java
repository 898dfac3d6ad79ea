// Stand-in for the engine's box2d: a body wrapping a JBox2D body (meters, radians); one wrapper per body.
package com.wiyun.engine.box2d.dynamics;

import com.wiyun.engine.types.WYPoint;

import org.jbox2d.common.Vec2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * getPointer is a counter from this stub starting at 1, and getFirstFixture builds a new Fixture
 * wrapper on each call.
 */
public class Body {
	private static final AtomicInteger nextPointer = new AtomicInteger();

	final org.jbox2d.dynamics.Body body;
	private final int pointer = nextPointer.incrementAndGet();
	private Object userData;

	Body(org.jbox2d.dynamics.Body body) {
		this.body = body;
	}

	public org.jbox2d.dynamics.Body jbox2d() {
		return body;
	}

	static Vec2 vec(WYPoint p) {
		return new Vec2(p.x, p.y);
	}

	static WYPoint point(Vec2 v) {
		return WYPoint.make(v.x, v.y);
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	// Unique, stable and never 0 for each body.
	public int getPointer() {
		return pointer;
	}

	// 0 static, 1 kinematic, 2 dynamic.
	public int getType() {
		return body.getType().ordinal();
	}

	public WYPoint getPosition() {
		return point(body.getPosition());
	}

	public float getAngle() {
		return body.getAngle();
	}

	public WYPoint getLinearVelocity() {
		return point(body.getLinearVelocity());
	}

	public void setLinearVelocity(WYPoint v) {
		body.setLinearVelocity(vec(v));
	}

	public WYPoint getWorldPoint(WYPoint local) {
		return point(body.getWorldPoint(vec(local)));
	}

	public void setBullet(boolean bullet) {
		body.setBullet(bullet);
	}

	public void applyLinearImpulse(WYPoint impulse, WYPoint worldPoint) {
		body.applyLinearImpulse(vec(impulse), vec(worldPoint));
	}

	public void createFixture(FixtureDef def) {
		body.createFixture(def.def);
	}

	public Fixture getFirstFixture() {
		org.jbox2d.dynamics.Fixture f = body.getFixtureList();
		return f == null ? null : new Fixture(f);
	}
}
