package com.wiyun.game;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.Challenge;

import java.util.ArrayList;
import java.util.List;

/**
 * The current player's challenges in the app (extra app_id), in pages of 25: who sent each and its
 * bid. Tapping one opens its detail.
 */
public class ChallengeList extends SingleListActivity {
	private static final int CHALLENGE_CELL_TYPE = 21;

	private List<Challenge> challenges;
	private long requestId;

	@Override
	protected void initState() {
		super.initState();
		challenges = new ArrayList<Challenge>();
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_challenge_list");
	}

	@Override
	protected int getItemCount() {
		return challenges.size() + 1;
	}

	@Override
	protected int getLoadedCount() {
		return challenges.size();
	}

	@Override
	protected int getItemType(int position) {
		return challenges.isEmpty() ? HELP_CELL_TYPE : position < challenges.size() ? CHALLENGE_CELL_TYPE
				: LOAD_NEXT_CELL_TYPE;
	}

	@Override
	protected View getView2(int type, int position, View view, ViewGroup parent) {
		if (type == HELP_CELL_TYPE) {
			return buildHelpView(view, parent, Res.getString("wy_label_no_pending_challenges"));
		} else if (type == LOAD_NEXT_CELL_TYPE) {
			return buildLoadNextView(view, parent);
		}
		if (view == null || ((ViewHolder) view.getTag()).viewType != CHALLENGE_CELL_TYPE) {
			view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_challenge"), null);
			ViewHolder holder = new ViewHolder();
			holder.viewType = CHALLENGE_CELL_TYPE;
			holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
			holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
			holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		Challenge c = challenges.get(position);
		holder.titleView.setText(String.format(Res.getString("wy_challenge_list_label_challenge_from_x"), c
				.getUsername()));
		holder.subtitleView.setText(String.format(Res.getString("wy_challenge_list_label_bid_x"), c.getBid()));
		holder.icon.setImageBitmap(UiHelper.loadAvatar(this, imageCache, false, "p_", c.getUserId(), c.getAvatarUrl(),
				c.isFemale()));
		return view;
	}

	@Override
	protected void loadData() {
		requestId = GameApi.getChallenges(appId, challenges.size(), 25);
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
					Toast.makeText(ChallengeList.this, (String) e.data, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					totalCount = e.total;
					challenges.addAll((List<Challenge>) e.data);
					refreshList();
				}
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getItemType(position)) {
		case CHALLENGE_CELL_TYPE:
			Intent intent = new Intent();
			intent.putExtra("app_id", appId);
			intent.putExtra("challenge_id", challenges.get(position).getId());
			WiGame.activityLauncher.startChildActivity(ChallengeDetail.class, intent);
			break;
		case LOAD_NEXT_CELL_TYPE:
			loadMore();
			break;
		}
	}
}
