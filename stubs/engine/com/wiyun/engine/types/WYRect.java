// Stand-in for the engine: a rectangle; callers read only its bottom-left origin.
package com.wiyun.engine.types;

public class WYRect {
	public WYPoint origin;

	/**
	 * Width and height are dropped, unlike the engine's rect.
	 */
	public static WYRect make(float x, float y, float width, float height) {
		WYRect r = new WYRect();
		r.origin = WYPoint.make(x, y);
		return r;
	}
}
