// Stand-in for the engine: a two-state switch button; a touch flips its index and then runs its selector.
package com.wiyun.engine.nodes;

import com.wiyun.engine.utils.TargetSelector;

public class ToggleButton extends Button {
	private int index;

	public static ToggleButton make(Node on, Node off, TargetSelector selector) {
		ToggleButton b = new ToggleButton();
		b.init(new Node[] { on, off }, selector);
		return b;
	}

	public void setSelectedIndex(int index) {
		this.index = index;
	}

	@Override
	void activate() {
		index = 1 - index;
		super.activate();
	}

	@Override
	Node shownState() {
		return states[index];
	}
}
