// Stand-in for the engine: an action advanced by its node's frames; this base waits out its duration.
package com.wiyun.engine.actions;

import com.wiyun.engine.nodes.Node;

public class Action {
	Node target;
	float duration, elapsed;
	boolean stopped;

	public void start(Node target) {
		this.target = target;
		elapsed = 0;
		stopped = false;
	}

	// Advances by dt; returns the time left over once finished, or -1 while still running.
	public float step(float dt) {
		elapsed += dt;
		update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
		return elapsed >= duration ? elapsed - duration : -1;
	}

	void update(float t) {
	}

	public void stop() {
		stopped = true;
	}

	public void autoRelease() {
	}
}
