// Stand-in for the engine: moves its node in a straight line over a duration.
package com.wiyun.engine.actions;

public class MoveTo extends Action {
	private float startX, startY, endX, endY;

	public static MoveTo make(float duration, float startX, float startY, float endX, float endY) {
		MoveTo a = new MoveTo();
		a.duration = duration;
		a.startX = startX;
		a.startY = startY;
		a.endX = endX;
		a.endY = endY;
		return a;
	}

	@Override
	void update(float t) {
		target.setPosition(startX + (endX - startX) * t, startY + (endY - startY) * t);
	}
}
