package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChallengeReceiver extends BroadcastReceiver {
	ChallengeReceiver(ChallengeDetail owner) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
