// Stand-in for the engine's box2d: the world, handed on to JBox2D; callbacks get int handles valid while they run.
package com.wiyun.engine.box2d.dynamics;

import com.wiyun.engine.box2d.Handles;
import com.wiyun.engine.box2d.dynamics.joints.JointDef;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.callbacks.QueryCallback;
import org.jbox2d.collision.AABB;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.Contact;

/**
 * Forwards to a JBox2D world made with zero gravity. Each callback object is put into Handles
 * before the call and dropped after it, so a kept handle later finds nothing. A missing extra
 * gives 0, which Handles.put never returns.
 */
public class World {
	public interface IContactListener {
		void beginContact(int contact);

		void endContact(int contact);

		void preSolve(int contact, int oldManifold);

		void postSolve(int contact, int impulse);
	}

	public interface IQueryCallback {
		boolean reportFixture(int fixture);
	}

	private final org.jbox2d.dynamics.World world = new org.jbox2d.dynamics.World(new Vec2(0f, 0f));

	public void setGravity(float x, float y) {
		world.setGravity(new Vec2(x, y));
	}

	public void setAutoClearForces(boolean flag) {
		world.setAutoClearForces(flag);
	}

	public void step(float dt, int velocityIterations, int positionIterations) {
		world.step(dt, velocityIterations, positionIterations);
	}

	// One wrapper per JBox2D body, kept in its user data, so every path to a body gives the same wrapper.
	public Body createBody(BodyDef def) {
		org.jbox2d.dynamics.Body b = world.createBody(def.def);
		if (b == null) {
			return null;
		}
		Body body = new Body(b);
		b.setUserData(body);
		return body;
	}

	public void destroyBody(Body body) {
		world.destroyBody(body.body);
	}

	public void createJoint(JointDef def) {
		world.createJoint(def.def);
	}

	public void queryAABB(final IQueryCallback cb, float lowerX, float lowerY, float upperX, float upperY) {
		world.queryAABB(new QueryCallback() {
			public boolean reportFixture(org.jbox2d.dynamics.Fixture f) {
				int h = Handles.put(f);
				try {
					return cb.reportFixture(h);
				} finally {
					Handles.drop(h);
				}
			}
		}, new AABB(new Vec2(lowerX, lowerY), new Vec2(upperX, upperY)));
	}

	public void setContactListener(final IContactListener l) {
		world.setContactListener(l == null ? null : new ContactListener() {
			public void beginContact(Contact c) {
				call(l, 0, c, null);
			}

			public void endContact(Contact c) {
				call(l, 1, c, null);
			}

			public void preSolve(Contact c, Manifold oldManifold) {
				call(l, 2, c, oldManifold);
			}

			public void postSolve(Contact c, ContactImpulse impulse) {
				call(l, 3, c, impulse);
			}
		});
	}

	private static void call(IContactListener l, int kind, Contact c, Object extra) {
		int h = Handles.put(c);
		int e = extra == null ? 0 : Handles.put(extra);
		try {
			switch (kind) {
			case 0:
				l.beginContact(h);
				break;
			case 1:
				l.endContact(h);
				break;
			case 2:
				l.preSolve(h, e);
				break;
			default:
				l.postSolve(h, e);
			}
		} finally {
			Handles.drop(h);
			Handles.drop(e);
		}
	}
}
