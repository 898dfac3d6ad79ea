/*
 * Shows a player's page as a fixed list of two rows, built entirely from the starting intent's
 * user_id, username and avatar_url. Nothing is fetched from the server, which is why loadData is
 * empty and neither paging nor loading on start is used. The first row shows the player, and
 * tapping the second opens UserAppList with a copy of this intent.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** A player's page: their portrait and name, and their games. */
public class UserDashboard extends SingleListActivity {
	private String userId;
	private String username;
	private String avatarUrl;

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		userId = intent.getStringExtra("user_id");
		username = intent.getStringExtra("username");
		avatarUrl = intent.getStringExtra("avatar_url");
		setTitle(username);
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_user_dashboard");
	}

	@Override
	protected boolean isPagingEnabled() {
		return false;
	}

	@Override
	protected boolean loadOnPostCreate() {
		return false;
	}

	/**
	 * Both rows come from the intent, so there is nothing to load.
	 */
	@Override
	protected void loadData() {
	}

	@Override
	protected int getItemCount() {
		// The rows are always the player and the games entry.
		return 2;
	}

	@Override
	protected int getLoadedCount() {
		// Reporting both rows as loaded means the list never asks for more.
		return 2;
	}

	/** Row 0 is the player (18), row 1 the entry of their games (19). */
	@Override
	protected int getItemType(int position) {
		return position == 0 ? 18 : 19;
	}

	@Override
	protected View getItemView(int type, int position, View view, ViewGroup parent) {
		// A recycled view already has its ViewHolder in its tag, so only a new view needs
		// inflating.
		if (view == null) {
			view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_user_dashboard"), null);
			ViewHolder holder = new ViewHolder();
			holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
			holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		if (type == 18) {
			holder.titleView.setText(username);
			// Shows the default male portrait until the player's picture is downloaded.
			holder.icon.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", userId, avatarUrl, 0));
		} else {
			holder.titleView.setText(Res.getString("wy_item_games"));
			holder.icon.setImageResource(Res.getDrawableId("wy_icon_games"));
		}
		return view;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (getItemType(position) == 19) {
			// Only the games row responds to a tap. It passes a copy of this screen's intent so
			// that UserAppList gets the same user extras.
			WiGame.activityLauncher.startChildActivity(UserAppList.class, new Intent(getIntent()));
		}
	}
}
