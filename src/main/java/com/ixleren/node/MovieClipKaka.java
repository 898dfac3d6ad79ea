/*
 * Plays a kaka sprite's death. dead() plays the kaka sound, waits one second, plays the dead
 * animation and then calls onDead, which sets the flag isDead reports. The isDying guard lets
 * repeated calls play the sound and the sequence only once, and init clears both flags.
 */
package com.ixleren.node;

import com.ixleren.coverorange.SoundManager;
import com.ixleren.resource.movieclip.MovieClipManager;
import com.wiyun.engine.R;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.nodes.Node;

public class MovieClipKaka extends MovieClipSprite {
	public boolean collision;
	
	public MovieClipKaka() {
	}
	
	public MovieClipKaka(Node kaka) {
		super(kaka);
	}
	
	private boolean isDead = false;
	private boolean isDying = false;

	@Override
	public void init(Node kaka) {
		super.init(kaka);
		isDying = false;
		isDead = false;
		isHit = true;
	}

	public void onDead() {
		isDead = true;
	}
	
	public void dead()
	{
		collision = false;
		if (!isDying) {
			isDying = true;
			SoundManager.getInstance().playEffect(R.raw.kaka);
			// Stopping the current actions first keeps a looping idle animation from running over
			// the death sequence.
			node.stopAllActions();
			runAction(Sequence.make(
				createDelay(1.0f),
				MovieClipManager.createAnimate("kaka", "dead", true),
				createCallback("onDead", null)));
		}
	}
	
	public boolean isDead() {
		return isDead;
	}
}
