/*
 * Shows an app's leaderboards as one list, filling the row-count, row-type and row-view hooks of
 * SingleListActivity. The data comes from one of two places. If appId is empty, initState copies
 * AppCache.leaderboards. Otherwise loadData calls GameApi.getLeaderboards and keeps the returned
 * callId. A type-10 game event with a matching requestId replaces the list on the UI thread and
 * hides the progress indicator. A leaderboard row opens ScoreList as a child activity. An empty
 * list shows one help row instead.
 */
package com.wiyun.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.Leaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardList extends com.wiyun.game.SingleListActivity {
	private long callId;
	/**
	 * Holds only real leaderboards, never the help row. It is created in initState and changed
	 * only on the UI thread.
	 */
	private List<Leaderboard> leaderboards;
	
	@Override
	protected boolean loadOnPostCreate() {
		return WiGame.isLoggedIn();
	}
	
	@Override
	protected boolean usesImageCache() {
		return false;
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_leaderboard_list");
	}

	@Override
	protected int getItemCount() {
		// With no leaderboards the count is 1, so the help row has a slot. For example, 0 loaded
		// gives 1 row, and 3 loaded gives 3 rows.
		return leaderboards.isEmpty() ? 1 : leaderboards.size();
	}
	
	@Override
	protected int getLoadedCount() {
		// Unlike getItemCount, this is 0 when empty, so the help row never counts as loaded data.
		return leaderboards.size();
	}
	
	@Override
	protected int getItemType(int position) {
		// Type 2 is the single help row shown when the list is empty. Type 4 is a leaderboard row.
		// getItemView and onListItemClick switch on these same values.
		return leaderboards.isEmpty() ? HELP_CELL_TYPE : 4;
	}
	
	protected Object getListItem(int position) {
		// For the help row this returns the "no leaderboards" string, and getItemView casts it to
		// String. Otherwise it returns the Leaderboard at that position.
		return leaderboards.isEmpty() ? Res.getString("wy_label_no_leaderboards") : leaderboards.get(position);
	}

	@Override
	protected View getItemView(int type, int position, View convertView, ViewGroup parent) {
		switch (type) {
		case 4:
			return bindLeaderboardView(convertView, parent, (Leaderboard) getListItem(position));
			
		case HELP_CELL_TYPE:
			return buildHelpView(convertView, parent, (String) getListItem(position));
			
		default:
			throw new IllegalArgumentException("unknown tag");
		}
	}

	private View bindLeaderboardView(View view, ViewGroup parent, Leaderboard leaderboard) {
		// A recycled view is reused only if its holder was built for type 4. Any other view is
		// replaced by a freshly inflated leaderboard row.
		if (view == null || ((ViewHolder) view.getTag()).viewType != 4) {
			LayoutInflater inflater = LayoutInflater.from(this);
			view = inflater.inflate(Res.getLayoutResId("wy_list_item_leaderboard"), null);
			ViewHolder holder = new ViewHolder();
			holder.viewType = 4;
			holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
			holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
			view.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.titleView.setText(leaderboard.getName());
		// The subtitle is hidden for a null or empty description. The else branch must set VISIBLE
		// again, because a recycled row may still be GONE from an earlier leaderboard.
		if (TextUtils.isEmpty(leaderboard.getDescription())) {
			holder.subtitleView.setVisibility(View.GONE);
		} else {
			holder.subtitleView.setVisibility(View.VISIBLE);
			holder.subtitleView.setText(leaderboard.getDescription());
		}
		return view;
	}

	@Override
	protected boolean isPagingEnabled() {
		return false;
	}

	@Override
	protected void loadData() {
		// The id is kept so onGameEvent can ignore replies to other requests.
		callId = GameApi.getLeaderboards(appId);
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		switch (e.type) {
		case 10:
			// A failed reply leaves the current list unchanged but still hides the progress
			// indicator below.
			if (callId == e.requestId) {
				if (!e.failed) {
					// The copy into the field happens in the posted Runnable, so the list the
					// adapter reads changes only on the UI thread.
					List<Leaderboard> leaderboards = (List<Leaderboard>) e.data;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							LeaderboardList.this.leaderboards.clear();
							LeaderboardList.this.leaderboards.addAll(leaderboards);
							refreshList();
						}
					});
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UiHelper.hideProgress(contentFrame);
					}
				});
			}
			break;
		}
	}

	@Override
	protected void initState() {
		super.initState();
		
		leaderboards = new ArrayList<Leaderboard>();
		
		// Cached leaderboards are used only when no appId was given.
		if (TextUtils.isEmpty(appId) && AppCache.leaderboards != null) {
			leaderboards.addAll(AppCache.leaderboards);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// Only leaderboard rows react; tapping the help row does nothing.
		switch (getItemType(position)) {
		case 4:
			Leaderboard leaderboard = (Leaderboard) getListItem(position);
			Intent extra = new Intent();
			extra.putExtra("app_id", appId);
			extra.putExtra("leaderboard_id", leaderboard.getId());
			extra.putExtra("leaderboard_name", leaderboard.getName());
			WiGame.activityLauncher.startChildActivity(ScoreList.class, extra);
			break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		
		// Restoring callId lets a reply that arrives after the activity is recreated still match.
		callId = state.getLong("call_id");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("call_id", callId);
	}
}
