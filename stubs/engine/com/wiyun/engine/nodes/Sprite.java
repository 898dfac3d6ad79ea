// Stand-in for the engine: a node showing a texture or an atlas frame, sized like it; draws nothing.
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;

public class Sprite extends Node {
	private String frameName;

	public static Sprite make(int drawableResId) {
		return make(Texture2D.makePNG(drawableResId));
	}

	public static Sprite make(Texture2D tex) {
		return make(SpriteFrame.make(0, tex));
	}

	public static Sprite make(SpriteFrame f) {
		Sprite s = new Sprite();
		s.frameName = f.getName();
		s.width = f.width;
		s.height = f.height;
		return s;
	}

	public void setDisplayFrame(SpriteFrame f) {
		frameName = f.getName();
	}

	public void addAnimation(Animation animation) {
	}

	/**
	 * Ignored here; the engine mirrors the sprite.
	 */
	public void setFlipX(boolean flip) {
	}

	@Override
	String describe() {
		return " " + frameName;
	}
}
