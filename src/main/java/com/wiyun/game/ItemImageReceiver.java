package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ItemImageReceiver extends BroadcastReceiver {
	ItemImageReceiver(PurchaseDialog owner) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
