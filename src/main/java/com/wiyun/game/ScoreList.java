/*
 * Shows one leaderboard's scores as a paged list. readIntent takes the leaderboard's id and its
 * display name from the starting intent. loadData asks GameApi for the next 25 scores from the
 * current offset. bindItem fills each row, and a tap opens that player's page.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;

import com.wiyun.game.model.entity.Score;

/**
 * The scores of one leaderboard, best first, in pages of 25: each player's rank, name and best
 * score. Tapping a player opens their page.
 */
public class ScoreList extends PagedList<Score> {
	/**
	 * Used for both the score request and formatScore, so it must be set in readIntent before any
	 * loading.
	 */
	private String leaderboardId;

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		leaderboardId = intent.getStringExtra("leaderboard_id");
		setTitle(intent.getStringExtra("leaderboard_name"));
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_score_list");
	}

	@Override
	protected String getItemLayout() {
		return "wy_list_item_score";
	}

	@Override
	protected String getHelpText() {
		return Res.getString("wy_label_nobody_playing_this_game");
	}

	@Override
	protected void bindItem(ViewHolder holder, Score score) {
		holder.titleView.setText(String.valueOf(score.getRank()));
		// TextUtils.equals accepts nulls, so while nobody is logged in every row shows its
		// username.
		holder.subtitleView.setText(TextUtils.equals(WiGame.getCurrentUserId(), score.getUserId()) ? Res
				.getString("wy_score_list_label_me") : score.getUsername());
		holder.detailView.setText(WiGame.formatScore(leaderboardId, score.getScore()));
		// Shows the built-in male portrait until the download arrives.
		holder.icon.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", score.getUserId(), score
				.getAvatarUrl(), 0));
	}

	@Override
	protected void loadData() {
		// The offset is the number of rows already loaded: with 50 rows loaded, this asks for rows
		// 50 to 74.
		requestId = GameApi.getScores(appId, leaderboardId, items.size(), 25);
	}

	@Override
	protected void onItemClick(Score score) {
		openUser(score.getUserId(), score.getUsername(), score.getAvatarUrl());
	}
}
