/*
 * Drives the orange character through its animation states: dying (dead or tears), praying, and a
 * success smile that ends in the safe state. Most states play a start animation whose callback
 * loops a cycle animation forever, and each new state begins by stopping all actions on the node.
 * Once isDying is set, dead, tears, smile, pray and onPrayEnd start nothing. init picks one
 * success prefix and one pray prefix at random and resets isDead, isDying and isSafe.
 */
package com.ixleren.node;

import com.ixleren.resource.movieclip.MovieClipManager;
import com.wiyun.engine.actions.RepeatForever;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.utils.Utilities;

public class MovieClipOrange extends MovieClipSprite {
	private static final String deathAction = "death";
	private static final String tearsAction = "tears";
	private static final String[] successActions = {"sweat", "laugh", "plakat", "jump"};
	private static final String[] prayActions = {"pray", "scareKaka", "scareTuchka", "scareTuchka2"};
	private String prayAction;
	private String successAction;
	public boolean collision;
	public MovieClipOrange() {
	}
	
	public MovieClipOrange(Node animation) {
		super(animation);
	}

	@Override
	public void init(Node animation) {
		super.init(animation);
		isDead = false;
		isDying = false;
		isSafe = false;
		isHit = true;
		collision = false;
		// Start, Cycle and End are appended to these prefixes, so each name needs all three
		// animations under orange.
		successAction = successActions[Utilities.rand(successActions.length - 1)];
		prayAction = prayActions[Utilities.rand(prayActions.length - 1)]; 
	}
	
	private boolean isDead = false;
	private boolean isDying = false;
	private boolean isSafe = false;
	private boolean isSmiling = false;
	
	public boolean isDead() {
		return isDead;
	}
	
	public boolean isDying() {
		return isDying;
	}
	
	public boolean isSmiling() {
		return isSmiling;
	}
	
	/**
	 * Plays death, waits one second, then calls onDead. tears also sets isDying, so after tears
	 * this does nothing and isDead never turns true.
	 */
	public void dead()
	{
		collision = false;
		if (!isDying) {
			isDying = true;
			node.stopAllActions();
			runAction(Sequence.make(
				MovieClipManager.createAnimate("orange", deathAction, true),
				createDelay(1.0f),
				createCallback("onDead", null)));
		}
	}
	
	public void onDead() {
		isDead = true;
	}
	
	/**
	 * Runs at most once per instance, because isSmiling is never cleared, not even by init.
	 */
	public void smile()
	{
		if (!isDying && !isSmiling) {
			isSmiling = true;
			node.stopAllActions();
			runAction(Sequence.make(
				MovieClipManager.createAnimate("orange", successAction + "Start", true),
				createCallback("onSmileStart", null)));
		}
	}
	
	/**
	 * The endless cycle and a separate 1.5 s timer run side by side, and the timer's onSmileEnd
	 * stops the loop.
	 */
	public void onSmileStart() {
		runAction(RepeatForever.make(MovieClipManager.createAnimate("orange",successAction + "Cycle", true)));
		runAction(Sequence.make(
			createDelay(1.5f),
			createCallback("onSmileEnd", null)));
	}
	
	/**
	 * isSafe turns true 2 s (1.5 plus 0.5) after the start animation ends, plus the length of the
	 * end animation.
	 */
	public void onSmileEnd() {
		node.stopAllActions();
		runAction(Sequence.make(
			createDelay(0.5f),
			MovieClipManager.createAnimate("orange", successAction + "End", true),
			createCallback("onSafe", null)));
	}
	
	public void onSafe() {
		isSafe = true;
	}
	
	
	public boolean isSafe() {
		return isSafe;
	}
	
	/**
	 * Unlike smile, there is no repeat guard, so each call restarts the start animation. onPrayEnd
	 * then plays the end animation once and leaves no loop running.
	 */
	public void pray() {
		if (!isDying) {
			node.stopAllActions();
			runAction(Sequence.make(
				MovieClipManager.createAnimate("orange", prayAction + "Start", true),	
				createCallback("onPrayStart", null)));
		}
	}

	public void onPrayStart() {
		runAction(RepeatForever.make(MovieClipManager.createAnimate("orange", prayAction + "Cycle", true)));
	}
	
	public void onPrayEnd() {
		if (!isDying) {
			node.stopAllActions();
			runAction(MovieClipManager.createAnimate("orange", prayAction + "End", true));
		}
	}

	public void tears() {
		if (!isDying) {
			isDying = true;
			node.stopAllActions();
			runAction(Sequence.make(
				MovieClipManager.createAnimate("orange", tearsAction + "Start", true),
				createCallback("onTearsStart", null)));
		}
	}

	/**
	 * No callback follows the cycle, so the orange stays in tears until something stops its
	 * actions.
	 */
	public void onTearsStart() {
		runAction(RepeatForever.make(MovieClipManager.createAnimate("orange", tearsAction + "Cycle", true)));
	}
}
