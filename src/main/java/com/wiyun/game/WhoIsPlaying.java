package com.wiyun.game;

/** The players who play the app (extra app_id; the running game when absent). */
public class WhoIsPlaying extends PlayerList {
	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_who_is_playing");
	}

	@Override
	protected String getHelpText() {
		return Res.getString("wy_label_nobody_playing_this_game");
	}

	@Override
	protected void loadData() {
		// The offset is the number of players already listed; each page holds 25.
		requestId = GameApi.getAppPlayers(appId, items.size(), 25);
	}
}
