package com.wiyun.game;

import android.content.Intent;

/** The fans of an app (extras app_id, app_name): the players whose favourite it is. */
public class FanClub extends PlayerList {
	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		setTitle(intent.getStringExtra("app_name"));
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_fan_club");
	}

	@Override
	protected String getHelpText() {
		// The empty-list text always shows a count of zero.
		return String.format(Res.getString("wy_label_marked_by_x_users"), 0);
	}

	@Override
	protected void loadData() {
		// The next page of 25, from the number already loaded.
		requestId = GameApi.getFans(appId, items.size(), 25);
	}
}
