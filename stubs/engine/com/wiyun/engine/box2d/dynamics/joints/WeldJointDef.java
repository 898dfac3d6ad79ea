// Stand-in for the engine's box2d: weld joint definition handed on to JBox2D (anchor: world point in meters).
package com.wiyun.engine.box2d.dynamics.joints;

import com.wiyun.engine.box2d.dynamics.Body;

public class WeldJointDef extends JointDef {
	private WeldJointDef() {
		super(new org.jbox2d.dynamics.joints.WeldJointDef());
	}

	public static WeldJointDef make() {
		return new WeldJointDef();
	}

	public void initialize(Body a, Body b, float anchorX, float anchorY) {
		((org.jbox2d.dynamics.joints.WeldJointDef) def).initialize(a.jbox2d(), b.jbox2d(), new org.jbox2d.common.Vec2(anchorX, anchorY));
	}
}
