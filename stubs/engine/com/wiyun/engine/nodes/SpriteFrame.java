// Stand-in for the engine: one animation image (an atlas frame or a whole texture) with its size and duration.
package com.wiyun.engine.nodes;

import com.wiyun.engine.opengl.Texture2D;

public class SpriteFrame {
	private final String name;
	final float width, height;
	private float duration;

	public SpriteFrame(String name, float width, float height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public static SpriteFrame make(float duration, Texture2D tex) {
		SpriteFrame f = new SpriteFrame(tex.getName(), tex.getWidth(), tex.getHeight());
		f.duration = duration;
		return f;
	}

	public String getName() {
		return name;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float seconds) {
		duration = seconds;
	}

	/**
	 * Ignored here; the engine swaps the frame's texture.
	 */
	public void setTexture(Texture2D tex) {
	}

	public void autoRelease() {
	}
}
