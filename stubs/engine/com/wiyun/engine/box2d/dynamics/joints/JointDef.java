// Stand-in for the engine's box2d: base of the joint definitions, wrapping a JBox2D joint definition.
package com.wiyun.engine.box2d.dynamics.joints;

public abstract class JointDef {
	public final org.jbox2d.dynamics.joints.JointDef def;

	protected JointDef(org.jbox2d.dynamics.joints.JointDef def) {
		this.def = def;
	}

	public void setCollideConnected(boolean flag) {
		def.collideConnected = flag;
	}

	public void destroy() {
	}
}
