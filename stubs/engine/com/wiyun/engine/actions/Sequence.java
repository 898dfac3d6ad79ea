// Stand-in for the engine: runs actions one after another, handing on the time left over.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class Sequence extends Action {
	private Action[] actions;
	private int index;

	public static Sequence make(Action... actions) {
		Sequence a = new Sequence();
		a.actions = actions;
		for (Action x : actions)
			a.duration += x.duration;
		return a;
	}

	@Override
	public void start(Node target) {
		super.start(target);
		index = 0;
		if (actions.length > 0)
			actions[0].start(target);
	}

	@Override
	public float step(float dt) {
		while (index < actions.length) {
			float left = actions[index].step(dt);
			// A callback may have stopped this sequence (stopAllActions on its own node).
			if (left < 0 || stopped)
				return -1;
			dt = left;
			if (++index < actions.length)
				actions[index].start(target);
		}
		return dt;
	}

	@Override
	public void stop() {
		super.stop();
		for (Action a : actions)
			a.stop();
	}
}
