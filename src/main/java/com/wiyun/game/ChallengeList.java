/*
 * PagedList drives the list; this subclass supplies its layouts, its empty-list text, how one
 * Challenge fills a row, the request for the next page and what a tap does.
 */
package com.wiyun.game;

import android.content.Intent;

import com.wiyun.game.model.entity.Challenge;

/**
 * The current player's challenges in the app (extra app_id), in pages of 25: who sent each and its
 * bid. Tapping one opens its detail.
 */
public class ChallengeList extends PagedList<Challenge> {
	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_challenge_list");
	}

	@Override
	protected String getItemLayout() {
		return "wy_list_item_challenge";
	}

	@Override
	protected String getHelpText() {
		return Res.getString("wy_label_no_pending_challenges");
	}

	@Override
	protected void bindItem(ViewHolder holder, Challenge c) {
		holder.titleView.setText(String.format(Res.getString("wy_challenge_list_label_challenge_from_x"), c
				.getUsername()));
		holder.subtitleView.setText(String.format(Res.getString("wy_challenge_list_label_bid_x"), c.getBid()));
		holder.icon.setImageBitmap(UiHelper.loadAvatar(this, imageCache, false, "p_", c.getUserId(), c.getAvatarUrl(),
				c.isFemale()));
	}

	@Override
	protected void loadData() {
		// The offset is the number of challenges already held, so each load asks for the 25 after
		// them; the returned id goes into requestId, and the answering GameEvent carries that same
		// id.
		requestId = GameApi.getChallenges(appId, items.size(), 25);
	}

	@Override
	protected void onItemClick(Challenge c) {
		Intent intent = new Intent();
		intent.putExtra("app_id", appId);
		intent.putExtra("challenge_id", c.getId());
		WiGame.activityLauncher.startChildActivity(ChallengeDetail.class, intent);
	}
}
