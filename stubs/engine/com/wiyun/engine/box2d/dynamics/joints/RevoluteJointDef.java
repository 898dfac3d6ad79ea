// Stand-in for the engine's box2d: revolute joint definition handed on to JBox2D (anchor: world point in meters).
package com.wiyun.engine.box2d.dynamics.joints;

import com.wiyun.engine.box2d.dynamics.Body;

public class RevoluteJointDef extends JointDef {
	private final org.jbox2d.dynamics.joints.RevoluteJointDef revoluteDef;

	private RevoluteJointDef() {
		super(new org.jbox2d.dynamics.joints.RevoluteJointDef());
		revoluteDef = (org.jbox2d.dynamics.joints.RevoluteJointDef) def;
	}

	public static RevoluteJointDef make() {
		return new RevoluteJointDef();
	}

	public void initialize(Body a, Body b, float anchorX, float anchorY) {
		revoluteDef.initialize(a.jbox2d(), b.jbox2d(), new org.jbox2d.common.Vec2(anchorX, anchorY));
	}

	public void setMotorSpeed(float speed) {
		revoluteDef.motorSpeed = speed;
	}

	public void setMaxMotorTorque(float torque) {
		revoluteDef.maxMotorTorque = torque;
	}

	public void setEnableMotor(boolean enable) {
		revoluteDef.enableMotor = enable;
	}
}
