// Stand-in for the engine: waits a number of seconds.
package com.wiyun.engine.actions;

public class DelayTime extends Action {
	public static DelayTime make(float seconds) {
		DelayTime a = new DelayTime();
		a.duration = seconds;
		return a;
	}
}
