// Stand-in for the engine: restarts its action for ever, until the node's actions are stopped.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class RepeatForever extends Action {
	private Action inner;

	public static RepeatForever make(Action inner) {
		RepeatForever a = new RepeatForever();
		a.inner = inner;
		return a;
	}

	@Override
	public void start(Node target) {
		super.start(target);
		inner.start(target);
	}

	@Override
	public float step(float dt) {
		float left = inner.step(dt);
		while (left >= 0 && !stopped) {
			inner.start(target);
			// An action that takes no time restarts once a frame.
			if (left <= 0 || inner.duration <= 0)
				break;
			left = inner.step(left);
		}
		return -1;
	}

	@Override
	public void stop() {
		super.stop();
		inner.stop();
	}
}
