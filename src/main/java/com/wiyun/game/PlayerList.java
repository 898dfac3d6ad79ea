package com.wiyun.game;

import android.text.TextUtils;

import com.wiyun.game.model.data.Player;

/**
 * A list of players in pages of 25 (a help row when there are none); tapping a player opens their
 * page. Subclasses ask the server for the players in loadData and keep its request id.
 */
abstract class PlayerList extends PagedList<Player> {
	@Override
	protected String getItemLayout() {
		return "wy_list_item_friend";
	}

	@Override
	protected void bindItem(ViewHolder holder, Player p) {
		holder.titleView.setText(p.getName());
		// Without a last-played time the subtitle stays empty, instead of showing the label with a
		// blank in it.
		holder.subtitleView.setText(TextUtils.isEmpty(p.getLastPlayed()) ? "" : String.format(Res
				.getString("wy_label_last_played_x"), p.getLastPlayed()));
		// Portraits are cached under "p_" plus the player id.
		holder.icon.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", p.getId(), p.getAvatarUrl(), p
				.getDefaultPortrait()));
	}

	@Override
	protected void onItemClick(Player p) {
		openUser(p.getId(), p.getName(), p.getAvatarUrl());
	}
}
