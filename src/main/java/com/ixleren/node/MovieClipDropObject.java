/*
 * Plays its assigned sound the first time hit() is called, so setSound must provide the id before
 * that.
 */
package com.ixleren.node;

import com.ixleren.coverorange.SoundManager;
import com.wiyun.engine.nodes.Node;

public class MovieClipDropObject extends MovieClipSprite {
	int soundId;
	public boolean collision = false;
	public MovieClipDropObject() {
	}
	
	public MovieClipDropObject(Node movieclip) {
		super(movieclip);
	}
	
	/**
	 * Never cleared, not even by init, so the sound plays at most once per instance.
	 */
	boolean hit = false;

	@Override
	public void init(Node movieclip) {
		super.init(movieclip);
		isHit = true;
	}
	
	public void hit()
	{
		collision = false;
		if (!hit) {
			hit = true;
			SoundManager.getInstance().playEffect(soundId);
		}
	}

	public void setSound(int id) {
		soundId = id;
	}
}
