package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of players in pages of 25 (a help row when there are none); tapping a player opens their
 * page. Subclasses ask the server for the players in loadData and keep its request id.
 */
abstract class PlayerList extends SingleListActivity {
	protected List<Player> players;
	protected long requestId;

	/** The text of the row shown while there are no players. */
	protected abstract String getHelpText();

	@Override
	protected void initState() {
		super.initState();
		players = new ArrayList<Player>();
	}

	@Override
	protected int getItemCount() {
		return players.size() + 1;
	}

	@Override
	protected int getLoadedCount() {
		return players.size();
	}

	@Override
	protected int getItemType(int position) {
		return players.isEmpty() ? HELP_CELL_TYPE : position < players.size() ? FRIEND_CELL_TYPE : LOAD_NEXT_CELL_TYPE;
	}

	@Override
	protected View getView2(int type, int position, View view, ViewGroup parent) {
		if (type == HELP_CELL_TYPE) {
			return buildHelpView(view, parent, getHelpText());
		} else if (type == LOAD_NEXT_CELL_TYPE) {
			return buildLoadNextView(view, parent);
		}
		if (view == null || ((ViewHolder) view.getTag()).viewType != FRIEND_CELL_TYPE) {
			view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_friend"), null);
			ViewHolder holder = new ViewHolder();
			holder.viewType = FRIEND_CELL_TYPE;
			holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
			holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
			holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		Player p = players.get(position);
		holder.titleView.setText(p.getName());
		holder.subtitleView.setText(TextUtils.isEmpty(p.getLastPlayed()) ? "" : String.format(Res
				.getString("wy_label_last_played_x"), p.getLastPlayed()));
		holder.icon.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", p.getId(), p.getAvatarUrl(), p
				.getDefaultPortrait()));
		return view;
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		if (e.requestId != requestId) {
			return;
		}
		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				UiHelper.hideProgress(contentFrame);
				if (e.failed) {
					Toast.makeText(PlayerList.this, (String) e.data, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					totalCount = e.total;
					players.addAll((List<Player>) e.data);
					refreshList();
				}
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getItemType(position)) {
		case FRIEND_CELL_TYPE:
			Player p = players.get(position);
			Intent intent = new Intent();
			intent.putExtra("user_id", p.getId());
			intent.putExtra("username", p.getName());
			intent.putExtra("avatar_url", p.getAvatarUrl());
			WiGame.activityLauncher.startChildActivity(UserDashboard.class, intent);
			break;
		case LOAD_NEXT_CELL_TYPE:
			loadMore();
			break;
		}
	}
}
