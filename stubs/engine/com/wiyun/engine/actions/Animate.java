// Stand-in for the engine: shows an animation's frames on a sprite for the sum of their durations; no frames end it at once.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.nodes.SpriteFrame;

import java.util.Collections;
import java.util.List;

public class Animate extends Action {
	private List<SpriteFrame> frames;
	private boolean fillAfter;

	public static Animate make(Animation animation, boolean fillAfter) {
		Animate a = new Animate();
		a.frames = animation == null ? Collections.<SpriteFrame>emptyList() : animation.getFrames();
		a.fillAfter = fillAfter;
		for (SpriteFrame f : a.frames)
			a.duration += f.getDuration();
		return a;
	}

	@Override
	void update(float t) {
		if (frames.isEmpty() || !(target instanceof Sprite))
			return;
		int i = 0;
		if (t < 1 || fillAfter) {
			for (float e = elapsed; i < frames.size() - 1 && e >= frames.get(i).getDuration(); i++)
				e -= frames.get(i).getDuration();
		}
		((Sprite) target).setDisplayFrame(frames.get(i));
	}
}
