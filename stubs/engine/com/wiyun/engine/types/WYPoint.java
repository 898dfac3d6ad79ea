// Stand-in for the engine: a point or vector (pixels or meters, y up).
package com.wiyun.engine.types;

public class WYPoint {
	public float x, y;

	public static WYPoint make(float x, float y) {
		WYPoint p = new WYPoint();
		p.x = x;
		p.y = y;
		return p;
	}

	public static WYPoint mul(WYPoint p, float s) {
		return make(p.x * s, p.y * s);
	}

	public static WYPoint sub(WYPoint a, WYPoint b) {
		return make(a.x - b.x, a.y - b.y);
	}

	public static float length(WYPoint p) {
		return (float) Math.hypot(p.x, p.y);
	}

	public static WYPoint normalize(WYPoint p) {
		float l = length(p);
		return l == 0 ? make(0, 0) : mul(p, 1 / l);
	}
}
