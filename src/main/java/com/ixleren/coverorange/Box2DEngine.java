/*
 * Runs a Box2D world with gravity (0, -10) and 16 pixels per meter, and keeps each sprite in step
 * with its physics body. It converts between meters and screen pixels using a density scale based
 * on 320. Bodies passed to addBody must carry a MovieClipSprite as user data, because step casts
 * it to move that sprite each frame. start installs this object as the world's contact listener.
 * From then on, beginContact makes moving objects bounce off static bodies, preSolve turns
 * bomb-wave contacts into fire calls, and postSolve sets the collision and isHit flags that game
 * objects read.
 */
package com.ixleren.coverorange;

import com.ixleren.node.BombWave;
import com.ixleren.node.MovieClipBomb;
import com.ixleren.node.MovieClipDropObject;
import com.ixleren.node.MovieClipKaka;
import com.ixleren.node.MovieClipMovingObject;
import com.ixleren.node.MovieClipOrange;
import com.ixleren.node.MovieClipSprite;
import com.wiyun.engine.box2d.Box2D;
import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.box2d.dynamics.BodyDef;
import com.wiyun.engine.box2d.dynamics.World;
import com.wiyun.engine.box2d.dynamics.contacts.Contact;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.Utilities;

import java.util.ArrayList;

public class Box2DEngine implements World.IContactListener {
	private Box2D box2d = Box2D.make();
	/**
	 * Holds only bodies registered through addBody; the ground body is kept apart, so step never
	 * looks for a sprite on it.
	 */
	private ArrayList<Body> bodiesInBox2d; // keeps all the bodies created
	private float resolutionScale;

	private Body groundBody;

	public Box2DEngine() {
		box2d.setPosition(0, 0);
		box2d.getWorld().setGravity(0, -10.0f);
		box2d.setMeterPixels(16);

		bodiesInBox2d = new ArrayList<Body>();
		// Ratio of resolved to design pixels: if resolveDp(320) gives 480, the scale is 1.5, so
		// one meter (16 px) appears as 24 px.
		resolutionScale = ResolutionIndependent.resolveDp(320) / 320.0f;

		BodyDef bd = BodyDef.make();
		// static body
		bd.setType(0);
		// Type 0 is static. This shared ground body is created once and destroyed only by clear.
		groundBody = box2d.getWorld().createBody(bd);
	}

	public Body getGroundBody() {
		return groundBody;
	}

	public Box2D getBox2D() {
		return box2d;
	}

	public void clear() {
		// Destroys every registered body and then the ground, but leaves the list as it is. Call
		// it only when the engine is finished, because stepping or removing afterwards would reach
		// destroyed bodies.
		for (Body body : bodiesInBox2d) {
			box2d.getWorld().destroyBody(body);
		}
		box2d.getWorld().destroyBody(groundBody);

		box2d.autoRelease();
	}

	// simulation &rendering
	public void attach(Layer gameLayer) {
	}

	public void start() {
		box2d.getWorld().setContactListener(this);
		// Forces applied during a step are cleared after it, so a force given to a body acts for
		// one step only.
		box2d.getWorld().setAutoClearForces(true);
	}

	public void step(float delta) {
		int velocityIteration = 8;
		int positionIteration = 8;
		// Uses 8 velocity and 8 position iterations per step; the sprite sync below reads the
		// positions after this step.
		box2d.getWorld().step(delta, velocityIteration, positionIteration);

		for (Body body : bodiesInBox2d) {
			MovieClipSprite sprite = (MovieClipSprite) body.getUserData();
			WYPoint pos = body.getPosition();
			sprite.setPosition(meter2pixel(pos.x), meter2pixel(pos.y));
			// The sprite rotation turns the opposite way to Box2D's radian angle, so the angle is
			// converted to degrees and negated.
			sprite.setRotation(-Utilities.r2d(body.getAngle()));
			
				// Sprites that preSolve marked as fired get bomb(body) after their position is
				// synced, for as long as isFired stays true.
				if (sprite.isFired()) {
					sprite.bomb(body);
				}
		}
	}

	public void addBody(Body body) {
		bodiesInBox2d.add(body);
	}

	public void removeBody(Body body) {
		// The body is destroyed in the world and dropped from the list, so it must not be used
		// after this call.
		box2d.getWorld().destroyBody(body);
		bodiesInBox2d.remove(body);
	}

	// utility functions
	public float pixel2meter(int pixel, boolean hasResolved) {
		return pixel2meter((float) pixel, hasResolved);
	}

	/**
	 * When hasResolved is true, the pixel value already includes the density scale, which is
	 * removed first: 48 px at scale 1.5 becomes 32, which is 2 m.
	 */
	public float pixel2meter(float pixel, boolean hasResolved) {
		return hasResolved ? box2d.pixel2Meter(pixel / resolutionScale)
				: box2d.pixel2Meter(pixel);
	}

	public float meter2pixel(float meter) {
		// This is the inverse of pixel2meter with hasResolved true: 2 m becomes 32 px, then 48 px
		// at scale 1.5.
		return box2d.meter2Pixel(meter) * resolutionScale;
	}

	public float pixelUnresolved(float pixelWidth) {
		return pixelWidth / resolutionScale;
	}


	// interface com.wiyun.engine.box2d.dynamics.World$IContactListener

	@Override
	public void beginContact(int contactPtr) {
		// Picks the moving object from either fixture; if both sides are moving objects, side B
		// wins.
		Contact cont = Contact.from(contactPtr);
		Body bodyA = cont.getFixtureA().getBody();
		Body bodyB = cont.getFixtureB().getBody();
		Object objA = bodyA.getUserData();
		Object objB = bodyB.getUserData();
		MovieClipMovingObject mo = null;

		if (objA instanceof MovieClipMovingObject) {
			mo = (MovieClipMovingObject) objA;
		}

		if (objB instanceof MovieClipMovingObject) {
			mo = (MovieClipMovingObject) objB;
		}

		if (mo != null) {
			// If the moving object came from side B, bodyB is reassigned to bodyA, so bodyB names
			// the other body.
			if (mo != objA) {
				bodyB = bodyA;
			}

			// static body
			if (bodyB.getType() == 0) {
				// Keeping the pointer of the last static body hit stops a second contact with the
				// same body from flipping the velocity back. A velocity of (3, 0) becomes (-3, 0).
				if (mo.lastCollisionBody != bodyB.getPointer()) {
					mo.lastCollisionBody = bodyB.getPointer();
					
					// exchange the linear velocity
					Body body = mo.supportingBody;
					body.setLinearVelocity(WYPoint.mul(body.getLinearVelocity(), -1.0f));
				}
				// The static contact is disabled, so the reversed velocity alone turns the object
				// and the solver adds no push.
				cont.setEnabled(false);
			}
		}
	}

	@Override
	public void endContact(int contactPtr) {
	}

	@Override
	public void postSolve(int contactPtr, int impulsePtr) {
		// Each side takes at most one role. Roles are tested in the order Orange, Bomb, Kaka,
		// DropObject, MovingObject, and side B overwrites side A when both share a role.
		Contact cont = Contact.from(contactPtr);
		Body bodyA = cont.getFixtureA().getBody();
		Body bodyB = cont.getFixtureB().getBody();
		Object objA = bodyA.getUserData();
		Object objB = bodyB.getUserData();
		MovieClipOrange mco = null;
		MovieClipBomb mcb = null;
		MovieClipKaka mck = null;
		MovieClipDropObject mcd = null;
		MovieClipMovingObject mcm = null;

		if (objA instanceof MovieClipOrange) {
			mco = (MovieClipOrange) objA;
		} else if (objA instanceof MovieClipBomb) {
			mcb = (MovieClipBomb) objA;
		} else if (objA instanceof MovieClipKaka) {
			mck = (MovieClipKaka) objA;
		} else if (objA instanceof MovieClipDropObject) {
			mcd = (MovieClipDropObject) objA;
		} else if (objA instanceof MovieClipMovingObject) {
			mcm = (MovieClipMovingObject) objA;
		}

		if (objB instanceof MovieClipOrange) {
			mco = (MovieClipOrange) objB;
		} else if (objB instanceof MovieClipBomb) {
			mcb = (MovieClipBomb) objB;
		} else if (objB instanceof MovieClipKaka) {
			mck = (MovieClipKaka) objB;
		} else if (objB instanceof MovieClipDropObject) {
			mcd = (MovieClipDropObject) objB;
		} else if (objB instanceof MovieClipMovingObject) {
			mcm = (MovieClipMovingObject) objB;
		}

		// post collision of editable objects
		if (mcb != null) {
			// Bomb contacts take priority over all other roles. The bomb's collision flag is set
			// only when the other body is dynamic (type 2) and its sprite is already marked as
			// hit.
			Body body;
			if (mcb == objA) {
				body = bodyB;
			} else {
				body = bodyA;
			}

			MovieClipSprite mc = (MovieClipSprite) body.getUserData();
			// dynamic body
			if (body.getType() == 2 && mc != null
					&& mc.isHit) {
				mcb.collision = true;
			}
		} else if (mco != null) {
			// Oranges mark whatever they touch as hit. Touching a Kaka also sets collision on both
			// of them.
			Body body;
			if (mco == objA) {
				body = bodyB;
			} else {
				body = bodyA;
			}

			MovieClipSprite mc = (MovieClipSprite) body.getUserData();
			if (mc != null) {
				mc.isHit = true;
			}

			if (mck != null) {
				mco.collision = true;
				mck.collision = true;
			}
		} else if (mck != null) {
			Body body;
			if (mck == objA) {
				body = bodyB;
			} else {
				body = bodyA;
			}

			// The other body is marked as hit. A Kaka touching another Kaka clears collision; any
			// other contact sets it.
			MovieClipSprite mc = (MovieClipSprite) body.getUserData();
			if (mc != null) {
				mc.isHit = true;
			}

			if (objA instanceof MovieClipKaka
					&& objB instanceof MovieClipKaka) {
				mck.collision = false;
			} else {
				mck.collision = true;
			}
		} else if (mcd != null) {
			Body body;
			if (mcd == objA) {
				body = bodyB;
			} else {
				body = bodyA;
			}

			// Drop objects mark the other body as hit and always set their own collision flag.
			MovieClipSprite mc = (MovieClipSprite) body.getUserData();
			if (mc != null) {
				mc.isHit = true;
			}
			mcd.collision = true;
		} else if (mcm != null) {
		} else {
			// Between two plain sprites, the hit flag passes from a hit sprite to one that is not
			// hit, so it spreads along chains of touching bodies.
			MovieClipSprite mc1 = (MovieClipSprite) bodyA.getUserData();
			MovieClipSprite mc2 = (MovieClipSprite) bodyB.getUserData();
			if (mc1 != null && mc2 != null) {
				if (mc1.isHit) {
					mc2.isHit = true;
				} else if (mc2.isHit) {
					mc1.isHit = true;
				}
			}
		}
	}

	@Override
	public void preSolve(int contactPtr, int oldManifoldPtr) {
		Contact cont = Contact.from(contactPtr);
		Body bodyA = cont.getFixtureA().getBody();
		Body bodyB = cont.getFixtureB().getBody();
		Object objA = bodyA.getUserData();
		Object objB = bodyB.getUserData();
		BombWave bw = null;

		if (objA instanceof BombWave) {
			bw = (BombWave) objA;
		}

		if (objB instanceof BombWave) {
			bw = (BombWave) objB;
		}

		if (bw != null) {
			// Same swap as in beginContact: afterwards bodyB is the body that is not the bomb
			// wave.
			if (bw != objA) {
				bodyB = bodyA;
			}

			// dynamic body
			if (bodyB.getType() == 2) {
				MovieClipSprite mcs = (MovieClipSprite) bodyB.getUserData();
				WYPoint localNormal = cont.getManifold().getLocalNormal();
				WYPoint localPoint = cont.getManifold().getLocalPoint();
				// Fires only when the manifold normal has length above 0.5. A normal of (0, 1)
				// with a wave force of 20 gives (0, -20), applied at the contact point converted
				// to world space.
				if (WYPoint.length(localNormal) > 0.5) {
					WYPoint force = WYPoint.mul(localNormal, -bw.getForce());
					WYPoint position = bodyB.getWorldPoint(localPoint);
					mcs.fire(force, position);
				}
			}

			// The wave contact is always disabled, whether or not it fired, so the wave never
			// pushes bodies through the solver.
			cont.setEnabled(false);
		}
	}
}
