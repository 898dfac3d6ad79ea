// Stand-in for the engine: a button; a touch starting and ending on it runs its selector while it is enabled and shown.
package com.wiyun.engine.nodes;

import com.wiyun.engine.utils.TargetSelector;

public class Button extends Node {
	Node[] states;
	private TargetSelector selector;
	private boolean enabled = true;
	boolean pressed;

	public static Button make(Node normal, Node pressed, TargetSelector selector) {
		Button b = new Button();
		b.init(new Node[] { normal, pressed }, selector);
		return b;
	}

	void init(Node[] states, TargetSelector selector) {
		this.states = states;
		this.selector = selector;
		width = states[0].width;
		height = states[0].height;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	boolean hit(float px, float py) {
		float l = left(), b = bottom();
		return enabled && shown() && px >= l && px <= l + width && py >= b && py <= b + height;
	}

	void activate() {
		selector.invoke();
	}

	Node shownState() {
		return states[pressed ? 1 : 0];
	}

	@Override
	String describe() {
		return " " + shownState().describe().trim() + (enabled ? "" : " disabled");
	}
}
