/*
 * Reads a physics-body description from an XML element and later builds matching Box2D bodies and
 * joints in the engine's world. parsePhysicalBody picks the concrete shape subclass and fills
 * material, joint and motion settings. createPhysicalBody then builds the body from the subclass's
 * createShape, may weld a moving kinematic companion to it, and for joint types queries the world
 * for bodies under its bounding box to join. reportFixture fills mJointLocateBodies during that
 * query, and connectBodies chains the found bodies before each is joined to the new body.
 */
package com.ixleren.resource.level;

import com.ixleren.coverorange.Box2DEngine;
import com.ixleren.resource.ResourceItemDefinition;
import com.wiyun.engine.box2d.Box2D;
import com.wiyun.engine.box2d.collision.Shape;
import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.box2d.dynamics.BodyDef;
import com.wiyun.engine.box2d.dynamics.Fixture;
import com.wiyun.engine.box2d.dynamics.FixtureDef;
import com.wiyun.engine.box2d.dynamics.World;
import com.wiyun.engine.box2d.dynamics.joints.RevoluteJointDef;
import com.wiyun.engine.box2d.dynamics.joints.WeldJointDef;
import com.wiyun.engine.utils.Utilities;

import java.util.ArrayList;

import org.w3c.dom.Element;

public abstract class PhysicalBody extends ResourceItemDefinition implements World.IQueryCallback {

	public static final int SHAPE_CIRCLE = 2;
	public static final int SHAPE_RECT = 1;
	public static final int JOINT_TYPE_NONE = 0;
	public static final int JOINT_TYPE_FIXED = 1;
	public static final int JOINT_TYPE_NAIL = 2;
	public static final int JOINT_TYPE_ELASTIC = 3;
	public static final int MOVING_TYPE_NONE = 0;
	public static final int MOVING_TYPE_MOTOR = 1;
	public static final int MOVING_TYPE_HORIZON = 2;
	public static final int MOVING_TYPE_VERTICAL = 3;
	
	/**
	 * Horizontal or vertical linear velocity for those moving types, or revolute motor speed when
	 * the moving type is motor.
	 */
	public float movingSpeed;//运动速度
	/**
	 * Maximum motor torque for revolute joints; parsing turns 0 into 10000.
	 */
	public float motorForce;

	/**
	 * Also picks the body type: 0 gives static, Float.MAX_VALUE gives kinematic, anything else
	 * dynamic.
	 */
	public float density;
	public float friction;
	public float restitution;
	
	public boolean sensor;//触发而不碰撞
	/***     物理关节设置    **/
	public int jointType;
	public int movingType;
	/**
	 * With a joint type set, no body of its own is built and only the found bodies are chained;
	 * without one, the fixture becomes a sensor.
	 */
	public boolean noVisibleJoint = false;
	/**
	 * Set only for horizontal or vertical moving types; stays null otherwise.
	 */
	public Body supportingBody;//垂直或水平运动时的支撑物体依附到地图上作支撑点
	
	public PhysicalBody(){
		super();
		noVisibleJoint = false;
		jointType = JOINT_TYPE_NONE;
		movingType = MOVING_TYPE_NONE;
		density = 0f;
		restitution = 0f;
		friction = 0f;
	}


	/**
	 * Maps an XML element to a subclass by its "name" attribute; any name other than rect, circle
	 * or triangle gives null, and the body is left out.
	 */
	public static PhysicalBody parsePhysicalBody(Element item) {
		String simpleName = item.getAttribute("name");
		PhysicalBody physicalBody =null;
		
		if("rect".equals(simpleName)) {
			// Width and height start at 0 so createShape takes them from its arguments; a circle
			// whose radius parses to 0 does the same.
			physicalBody = new PhysicsBodyRect();
			((PhysicsBodyRect)physicalBody).width = 0f;
			((PhysicsBodyRect)physicalBody).height = 0f;
		} else if ("circle".equals(simpleName)) {
			physicalBody = new PhysicsBodyCircle();
			((PhysicsBodyCircle)physicalBody).radius = parseFloat(item.getAttribute("radius"));
		} else if ("triangle".equals(simpleName)) {
			physicalBody = new PhysicsBodyTriangle();
			((PhysicsBodyTriangle)physicalBody).width = 0f;
			((PhysicsBodyTriangle)physicalBody).height = 0f;
		} else {
			return null;
		}
		
		physicalBody.sensor = false;
		physicalBody.density = parseFloat(item.getAttribute("density"));
		physicalBody.friction = parseFloat(item.getAttribute("friction"));
		physicalBody.restitution = parseFloat(item.getAttribute("restitution"));
		
		//关节设置
		String jointTypeStr = item.getAttribute("jointTyp");
		// Any unrecognised joint value falls to JOINT_TYPE_NONE, and the moving value below
		// likewise to MOVING_TYPE_NONE.
		if(jointTypeStr.equals("jointFixed")) {
			//固定物体去位置固定
			physicalBody.jointType = JOINT_TYPE_FIXED;
		} else if(jointTypeStr.equals("nail")) {
			physicalBody.jointType = JOINT_TYPE_NAIL;
		} else if(jointTypeStr.equals("jointElastic")) {
			physicalBody.jointType = JOINT_TYPE_ELASTIC;
		} else {
			physicalBody.jointType = JOINT_TYPE_NONE;
		}
		
		//运动类型
		String movingTypeStr = item.getAttribute("moving");
		if(movingTypeStr.equals("motor")){
			physicalBody.movingType = MOVING_TYPE_MOTOR;
		} else if(movingTypeStr.equals("horizont")) {
			physicalBody.movingType = MOVING_TYPE_HORIZON;
		} else if(movingTypeStr.equals("vertical")) {
			physicalBody.movingType = MOVING_TYPE_VERTICAL;
		} else {
			physicalBody.movingType = MOVING_TYPE_NONE;
		}
		
		physicalBody.movingSpeed = parseFloat(item.getAttribute("speed"));
		physicalBody.motorForce = parseFloat(item.getAttribute("motorForce"));
		// Zero is treated as unset and replaced by a default torque.
		if(physicalBody.motorForce==0f){
			physicalBody.motorForce = 10000f;
		}
		physicalBody.noVisibleJoint = parseBoolean(item.getAttribute("noVisibleJoint"));
		return physicalBody;
	}
	
	/**  pixelHasResolved参数判断是否已像素为单位计算的width，height **/
	public Body createPhysicalBody(Box2DEngine engine, float x, float y, float width, float height,int rotation,boolean pixelHasResolved) {
		
		Body pBody = null;
		
		boolean createBody = true;		
		// pBody then stays null, so the joint code below skips every step that joins to it.
		if(jointType != JOINT_TYPE_NONE && noVisibleJoint) {
			createBody = false;
		}
		
		if(createBody) {
			//刚体
			BodyDef bd = BodyDef.make();
			bd.setPosition(engine.pixel2meter(x,pixelHasResolved), 
					engine.pixel2meter(y, pixelHasResolved));
			// Rotation arrives in degrees and is negated before conversion to radians.
			bd.setAngle(-Utilities.d2r(rotation));
			bd.setAllowSleep(true);
			// body types: 0 static, 1 kinematic, 2 dynamic
			if(density == 0f) {
				bd.setType(0);
			} else if(density == Float.MAX_VALUE) {
				bd.setType(1);
			} else {
				bd.setType(2);
			}
			pBody = engine.getBox2D().getWorld().createBody(bd);
			
			Shape shape = createShape(engine, width, height,pixelHasResolved);
			
			FixtureDef fd = FixtureDef.make();
			fd.setDensity(this.density);
			fd.setRestitution(this.restitution);
			fd.setFriction(this.friction);
			fd.setShape(shape);
			// A moving body's own fixture is a sensor; its solid copy sits on the kinematic dummy
			// body.
			if(movingType == MOVING_TYPE_HORIZON || movingType == MOVING_TYPE_VERTICAL){
				fd.setSensor(true);
			}else{
				fd.setSensor(this.noVisibleJoint);
			}
			
			pBody.createFixture(fd);
			// Only the fixture definition is freed; the shape is reused for the dummy body.
			fd.destroy();
			
			if(movingType == MOVING_TYPE_HORIZON || movingType == MOVING_TYPE_VERTICAL) {
				//dummy bodies as fixture
				bd.setType(1);
				if(movingType == MOVING_TYPE_HORIZON) {
					bd.setLinearVelocity(movingSpeed, 0f);
				} else if(movingType == MOVING_TYPE_VERTICAL) {
					bd.setLinearVelocity(0f, movingSpeed);
				}
				Body dummyBody = engine.getBox2D().getWorld().createBody(bd);
				
				fd = FixtureDef.make();
				fd.setDensity(density);
				fd.setRestitution(restitution);
				fd.setFriction(friction);
				fd.setShape(shape);
				dummyBody.createFixture(fd);
				fd.destroy();
				
				WeldJointDef wjd = WeldJointDef.make();
				wjd.initialize(pBody, dummyBody, 
						pBody.getPosition().x, 
						pBody.getPosition().y);
				// The welded pair must not collide with each other.
				wjd.setCollideConnected(false);
				engine.getBox2D().getWorld().createJoint(wjd);
				wjd.destroy();
				this.supportingBody = dummyBody;
			}
			
			// Freed only here because the dummy body was built from it.
			bd.destroy();
		}
		
		if(this.jointType != JOINT_TYPE_NONE) {
			//处理旋转点
			
			mJointLocateBodies = new ArrayList<Body>();
			// Anchor is the body centre in meters; the query box is width by height around it.
			final float ax = engine.pixel2meter(x, pixelHasResolved);
			final float ay = engine.pixel2meter(y, pixelHasResolved);
			final float aw = engine.pixel2meter(width, pixelHasResolved);
			final float ah = engine.pixel2meter(height, pixelHasResolved);

			// queryAABB calls reportFixture for each fixture overlapping the box.
			engine.getBox2D().getWorld().queryAABB(this, 
					ax - aw/2f, ay-ah/2f, 
					ax + aw/2f, ay + ah/2f);
			ArrayList<Body> connectBodies = new ArrayList<Body>();
			for(Body body : mJointLocateBodies) {
				// Skip the body just created, compared by native pointer.
				if(pBody != null && body.getPointer() == pBody.getPointer()) {
					continue;
				}
				// connect when the center or any corner lies inside the body
				Fixture f = body.getFirstFixture();
				// Only the first fixture is tested, at the centre and four corners; e.g. ax=2,
				// ay=1, aw=0.8, ah=0.4 tests (2,1), (1.6,0.8), (2.4,0.8), (1.6,1.2) and (2.4,1.2).
				if(f.testPoint(ax, ay) 
						|| f.testPoint(ax - aw/2f, ay - ah/2f)
						|| f.testPoint(ax + aw/2f, ay - ah/2f)
						|| f.testPoint(ax - aw/2f, ay + ah/2f)
						|| f.testPoint(ax + aw/2f, ay + ah/2f)) {
					connectBodies.add(body);
				}
			}
			// The list exists only for the span of this query.
			mJointLocateBodies = null;
			if(connectBodies.size() > 0) {
				switch(this.jointType) {
				case JOINT_TYPE_FIXED:
					// Found bodies are first welded to each other, then each is welded to pBody at
					// the anchor.
					connectBodies(engine.getBox2D(), connectBodies, JOINT_TYPE_FIXED, ax, ay);
					
					if(pBody != null) {
						for(Body jointTargetBody : connectBodies) {
							WeldJointDef jd = WeldJointDef.make();
							jd.initialize(pBody, jointTargetBody,ax , ay);
							// Collision is kept on when either body is static (type 0).
							if(pBody.getType() == 0 || jointTargetBody.getType() == 0) {
								jd.setCollideConnected(true);
							}
							engine.getBox2D().getWorld().createJoint(jd);
							jd.destroy();
						}
					}
					break;
				case JOINT_TYPE_NAIL:
					// Found bodies are welded to each other, then each is pinned to pBody by a
					// revolute joint at the anchor.
					connectBodies(engine.getBox2D(), connectBodies, JOINT_TYPE_FIXED, ax, ay);
					if(pBody != null) {
						for(Body jointTargetBody : connectBodies) {
							RevoluteJointDef jd = RevoluteJointDef.make();
							jd.initialize(pBody, jointTargetBody, ax ,ay);
							if(movingType == MOVING_TYPE_MOTOR) {
								jd.setMotorSpeed(movingSpeed);
								jd.setMaxMotorTorque(motorForce);
							}
							jd.setEnableMotor(true);
							engine.getBox2D().getWorld().createJoint(jd);
							jd.destroy();
						}
					}
					break;
				case JOINT_TYPE_ELASTIC:
					// Found bodies are chained with revolute joints, then each is pinned to pBody
					// the same way.
					connectBodies(engine.getBox2D(), connectBodies, JOINT_TYPE_ELASTIC, ax, ay);
					if(pBody != null) {
						for(Body jointTargetBody : connectBodies) {
							RevoluteJointDef jd = RevoluteJointDef.make();
							jd.initialize(pBody, jointTargetBody, ax,ay);
							jd.setEnableMotor(true);
							if(movingType == MOVING_TYPE_MOTOR) {
								jd.setMotorSpeed(movingSpeed);
								jd.setMaxMotorTorque(motorForce);
							}
							
							engine.getBox2D().getWorld().createJoint(jd);
							jd.destroy();
						}
					}
					break;
				}
			}
		}
		
		
		return pBody;
	}
	
	/**
	 * chains the connected bodies one after another with joints of the given type
	 */
	protected void connectBodies(Box2D box2d, ArrayList<Body> connectBodies, int jointType,float x,float y) {
		// Fewer than two bodies gives nothing to chain.
		if(connectBodies.size() <= 1) {
			return ;
		}
		// Joins each consecutive pair at the same anchor: [A, B, C] gives A-B and B-C.
		Body prevBody = connectBodies.get(0);
		for(int i = 1; i < connectBodies.size(); i++) {
			Body nextBody = connectBodies.get(i);
			
			if(jointType == JOINT_TYPE_FIXED) {
				WeldJointDef jd = WeldJointDef.make();
				jd.initialize(prevBody, nextBody, x,y);
				// Same rule as in createPhysicalBody: keep collision when either side is static.
				if(prevBody.getType() == 0 
						|| nextBody.getType() == 0) {
					jd.setCollideConnected(true);
				}
				box2d.getWorld().createJoint(jd);
				jd.destroy();
			} else if (jointType == JOINT_TYPE_NAIL) {
				RevoluteJointDef jd = RevoluteJointDef.make();
				jd.initialize(prevBody, nextBody, x,y);
				jd.setEnableMotor(true);
				box2d.getWorld().createJoint(jd);
				jd.destroy();
			} else if (jointType == JOINT_TYPE_ELASTIC) {
				RevoluteJointDef jd = RevoluteJointDef.make();
				jd.initialize(prevBody, nextBody, x,y);
				jd.setEnableMotor(true);
				// Only the elastic chain takes the motor settings.
				if(movingType == MOVING_TYPE_MOTOR) {
					jd.setMotorSpeed(movingSpeed);
					jd.setMaxMotorTorque(motorForce);
				}
				box2d.getWorld().createJoint(jd);
				jd.destroy();
			}
			
			
			prevBody = nextBody;
		}
	}
	
	/**
	 * Filled by reportFixture while queryAABB runs in createPhysicalBody.
	 */
	private ArrayList<Body> mJointLocateBodies;
	@Override
	public boolean reportFixture(int f) {
		// f is a native fixture handle wrapped here.
		Fixture fixture = Fixture.from(f);
		Body body = fixture.getBody();
		// Bodies without user data are not collected.
		if(body.getUserData() != null) {
			mJointLocateBodies.add(body);
		}
		
		// Returning true keeps the query going over every overlapping fixture.
		return true;
	}
	
	/**
	 * Returns a shape centred on the body origin, sized in meters; width and height are the
	 * placement size used when the subclass has none of its own.
	 */
	protected abstract Shape createShape(Box2DEngine engine, float width, float height,boolean pixelHasResolved);


	
}
