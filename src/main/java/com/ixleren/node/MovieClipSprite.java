/*
 * Wraps an engine Node with helpers for animations, actions and a deferred physics impulse. init
 * stores the node and two empty lists, which addAnimation fills in parallel. nextAnimation picks
 * an animation by those weights and reschedules itself through a callback, so one call keeps idle
 * animation going until the node's actions are stopped. Actions made here are auto-released once
 * handed over. fire stores an impulse only while none is pending, and bomb applies it and clears
 * the flag.
 */
package com.ixleren.node;

import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.Animate;
import com.wiyun.engine.actions.CallFunc;
import com.wiyun.engine.actions.DelayTime;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.box2d.dynamics.Body;
import com.wiyun.engine.nodes.Animation;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.utils.TargetSelector;
import com.wiyun.engine.utils.Utilities;

import java.util.ArrayList;

public class MovieClipSprite {
	public Node node;
	public ArrayList<Animation> animations;
	/**
	 * randoms[i] is the weight for animations[i]. A weight of 0 always plays that animation with
	 * no pause after it. Any other weight plays it when a Utilities.rand(1000) roll is at most
	 * that value.
	 */
	public ArrayList<Integer> randoms;
	public boolean isHit = false;
	
	public MovieClipSprite() {
	}
	
	public MovieClipSprite(Node movieclip) {
		init(movieclip);
	}
	
	public void init(Node movieclip) {
		node = movieclip;
		animations = new ArrayList<Animation>();
		randoms = new ArrayList<Integer>();
	}
	
	/**
	 * Casts node to Sprite, so only a Sprite node can take animations.
	 */
	public void addAnimation(Animation animation, int rand) {
		((Sprite)node).addAnimation(animation);
		animation.autoRelease();
		animations.add(animation);
		randoms.add(rand);
	}
	public float getPositionX() {
		return node.getPositionX();
	}
	
	public float getPositionY() {
		return node.getPositionY();
	}
	
	public float getWidth() {
		return node.getWidth();
	}
	
	public float getHeight() {
		return node.getHeight();
	}
	
	public void setPosition(float x, float y) {
		node.setPosition(x, y);
	}
	
	public void setRotation(float angle) {
		node.setRotation(angle);
	}
	
	public void runAction(Action action) {
		node.runAction(action);
		action.autoRelease();
	}
	
	public void setVisible(boolean visible) {
		node.setVisible(visible);
	}
	
	public boolean isVisible() {
		return node.isVisible();
	}
	
	public Object getUserData() {
		return node.getUserData();
	}
	
	public void setUserData(Object data) {
		node.setUserData(data);
	}
	
	public void nextAnimation() {
		if (animations.size() > 0) {
			Animate action;
			int index;
			boolean needDelay = true;
			int randValue;
			// Entries are tried in order and the first success wins. For example, weights [300, 0]
			// play the first animation when its roll is at most 300, with a 2 s pause after it.
			// Otherwise the second plays with no pause.
			for(index = 0; index < randoms.size(); index++) {
				randValue = randoms.get(index);
				if (randValue == 0) {
					needDelay = false;
					break;
				}
				
				randValue = Utilities.rand(1000);
				if (randValue <= randoms.get(index)) {
					break;
				}
			}

			// If every roll fails, index ends equal to the list size and only a 2 s wait is
			// scheduled before the next try.
			if (index < animations.size()) {
				action = Animate.make(animations.get(index), true);
				if (needDelay) {
					runAction(Sequence.make(
							action,
							createDelay(2.0f),
							createCallback("nextAnimation", null)));
				}
				else {
					runAction(Sequence.make(
							action,
							createCallback("nextAnimation", null)));
				}
				action.autoRelease();
			}
			else {
				runAction(Sequence.make(createDelay(2.0f), createCallback("nextAnimation", null)));
			}
		}
	}
	
	public void startAnimation() {
		nextAnimation();
	}
	
	private boolean isBombed;
	private WYPoint mBombForce;
	private WYPoint mBombPoint;
	
	/**
	 * Only the first call after a bomb() is kept; later calls before that are ignored.
	 */
	public void fire(WYPoint force, WYPoint point) {
		if (!isBombed) {
			isBombed = true;
			mBombForce = force;
			mBombPoint = point;
		}
	}
	
	public boolean isFired() {
		return isBombed;
	}
	
	/**
	 * Uses the stored force and point, so fire must come first. Clearing isBombed lets the next
	 * fire store new values.
	 */
	public void bomb(Body body) {
		body.applyLinearImpulse(mBombForce, mBombPoint);
		isBombed = false;
	}
	
	/**
	 * The selector is a method name looked up on this object when the action runs. Renaming a
	 * method such as onDead or nextAnimation breaks every callback that names it.
	 */
	public CallFunc createCallback(String selector, Object[] args)
	{
		CallFunc action = CallFunc.make(new TargetSelector(this, selector, args));
		action.autoRelease(); 
		return action;
	}
	
	public DelayTime createDelay(float time)
	{
		DelayTime action = DelayTime.make(time);
		action.autoRelease();
		return action;
	}
	public void setFlipX(boolean flag) {
		((Sprite)node).setFlipX(flag);
	}
}
