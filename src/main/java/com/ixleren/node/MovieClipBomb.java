/*
 * Animates a bomb sprite and applies its blast to the physics bodies around it. Both dead (fuse
 * animation, then blast) and bomb (blast only) start a one-shot action sequence guarded by
 * isDying. That sequence calls onBomb, which finds every other body with a fixture inside a square
 * around the sprite, sets off other bombs and kills oranges, and pushes dynamic bodies outward. It
 * then calls onDead, which sets the flag isDead reports. Before onBomb runs, engine, force and
 * forceRadius must be set, and the node's user data must be this bomb's Body.
 */
package com.ixleren.node;

import com.ixleren.coverorange.Box2DEngine;
import com.ixleren.coverorange.SoundManager;
import com.ixleren.resource.movieclip.MovieClipManager;
import com.wiyun.engine.R;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.box2d.dynamics.Fixture;
import com.wiyun.engine.box2d.dynamics.World;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.types.WYPoint;

import java.util.ArrayList;
import java.util.HashSet;

public class MovieClipBomb extends MovieClipSprite {
	public Box2DEngine engine;
	public int force;
	public float forceRadius;
	public boolean collision;
	public Body mWaveBody = null;
	
	public MovieClipBomb() {
	}
	
	public MovieClipBomb(Node bomb) {
		super(bomb);
	}
	
	/**
	 * isDying lets dead and bomb start the explosion only once, and isDead turns true only when
	 * the sequence reaches onDead.
	 */
	private boolean isDead = false;
	private boolean isDying = false;

	@Override
	public void init(Node bomb) {
		super.init(bomb);
		// Clearing both flags here lets a reused instance explode again.
		isDying = false;
		isDead = false;
		collision = false;
	}
	
	/**
	 * collision is cleared even when the bomb is already dying, so repeated calls only change that
	 * field.
	 */
	public void dead()
	{
		collision = false;
		if (!isDying) {
			isDying = true;
			node.stopAllActions();
			runAction(Sequence.make(
					MovieClipManager.createAnimate("bomba", "fitil", true),
					createCallback("onBomb", null),
					MovieClipManager.createAnimate("bomba", "blast", true),
					createCallback("onDead", null)));
		}
	}
	
	public boolean isDead() {
		return isDead;
	}
	
	/**
	 * Skips the fuse, so a bomb reached by another blast explodes at once.
	 */
	public void bomb() {
		if (!isDying) {
			isDying = true;
			node.stopAllActions();
			runAction(Sequence.make(
					createCallback("onBomb", null),
					MovieClipManager.createAnimate("bomba", "blast"),
					createCallback("onDead", null)));
		}
	}
	
	/**
	 * Filled only while onBomb runs and set back to null at its end.
	 */
	ArrayList<Body> collisionBodies;
	public void onBomb() {
		SoundManager.getInstance().playEffect(R.raw.bomb);
		float x = engine.pixel2meter(node.getPositionX(), true);
		float y = engine.pixel2meter(node.getPositionY(), true);
		// The query box is a square in meters, not a circle, so its corners reach about 1.41 times
		// the radius from the centre.
		float radius = engine.pixel2meter(forceRadius, false);
		float lx = x - radius;
		float ly = y - radius;
		float rx = x + radius;
		float ry = y + radius;
		
		collisionBodies = new ArrayList<Body>();
		final HashSet<Integer> collisionPointers = new HashSet<Integer>();
		// The bomb's own Body is excluded from the results and is the origin for the push
		// directions.
		final Body bombBody = (Body) getUserData();
		engine.getBox2D().getWorld().queryAABB(new World.IQueryCallback() {
			
			@Override
			public boolean reportFixture(int obj) {
				Fixture fixture = Fixture.from(obj);
				Body body = fixture.getBody();
				// Pointers are compared rather than objects, since each fixture yields a new
				// wrapper for the same native body; a body with several fixtures is listed once.
				if (body.getPointer() != bombBody.getPointer() && collisionPointers.add(body.getPointer())) {
					collisionBodies.add(body);
				}
				// Returning true keeps the query going through all overlapping fixtures.
				return true;
			}
		}, lx, ly, rx, ry);
		
		// Bodies are acted on only after the query has returned.
		for(Body body : collisionBodies) {
			MovieClipSprite movie = (MovieClipSprite) body.getUserData();
			if (movie != null) {
				// Another bomb is set off through bomb(), whose isDying guard keeps a bomb that is
				// already exploding from restarting.
				if (movie instanceof MovieClipBomb) {
					((MovieClipBomb)movie).bomb();
				}
				else if (movie instanceof MovieClipOrange) {
					((MovieClipOrange) movie).dead();
				}
                // Any non-null sprite in range gets isHit set, whatever its subclass.
                movie.isHit = true;
			}
			// 2 is the Box2D dynamic body type
			if (body.getType() == 2) {
				// Bullet mode makes Box2D use continuous collision, so the launched body does not
				// pass through thin shapes.
				body.setBullet(true);
				// The unit direction from the bomb to the body makes the impulse size equal force
				// at any distance; for example, a body 3 m right and 4 m above gives (0.6, 0.8).
				WYPoint dir = WYPoint.normalize(WYPoint.sub(body.getPosition(), bombBody.getPosition()));

                body.applyLinearImpulse(WYPoint.mul(dir, force), body.getPosition());
			}
		}
		collisionBodies = null;
	}
	
	public void onDead() {
		isDead = true;
	}	
}
