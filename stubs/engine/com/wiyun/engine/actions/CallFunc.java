// Stand-in for the engine: calls its selector once, taking no time.
package com.wiyun.engine.actions;

import com.wiyun.engine.utils.TargetSelector;

public class CallFunc extends Action {
	private TargetSelector selector;

	public static CallFunc make(TargetSelector selector) {
		CallFunc a = new CallFunc();
		a.selector = selector;
		return a;
	}

	@Override
	public float step(float dt) {
		selector.invoke();
		return dt;
	}
}
