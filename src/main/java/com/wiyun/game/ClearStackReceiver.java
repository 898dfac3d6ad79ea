package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes its stack back to the root screen on CLEAR_STACK. */
class ClearStackReceiver extends BroadcastReceiver {
	private final ActivityStack stack;

	ClearStackReceiver(ActivityStack stack) {
		this.stack = stack;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's contents are not read; any delivery pops to the root.
		stack.popToRoot();
	}
}
