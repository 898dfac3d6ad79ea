// Stand-in for the engine: an ordered list of sprite frames.
package com.wiyun.engine.nodes;

import java.util.ArrayList;
import java.util.List;

public class Animation {
	private final List<SpriteFrame> frames = new ArrayList<SpriteFrame>();

	public Animation(int id) {
	}

	public void addFrame(SpriteFrame frame) {
		frames.add(frame);
	}

	public List<SpriteFrame> getFrames() {
		return frames;
	}

	public void autoRelease() {
	}
}
