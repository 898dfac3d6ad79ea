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
import com.wiyun.game.model.entity.Score;

import java.util.ArrayList;
import java.util.List;

/**
 * The scores of one leaderboard, best first, in pages of 25: each player's rank, name and best
 * score. Tapping a player opens their page.
 */
public class ScoreList extends SingleListActivity {
	private String leaderboardId;
	private List<Score> scores;
	private long requestId;

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		leaderboardId = intent.getStringExtra("leaderboard_id");
		setTitle(intent.getStringExtra("leaderboard_name"));
	}

	@Override
	protected void initState() {
		super.initState();
		scores = new ArrayList<Score>();
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_score_list");
	}

	@Override
	protected int getItemCount() {
		// one help row when empty, else the scores and the load-next row
		return scores.isEmpty() ? 1 : scores.size() + 1;
	}

	@Override
	protected int getLoadedCount() {
		return scores.size();
	}

	@Override
	protected int getItemType(int position) {
		return scores.isEmpty() ? 2 : (position < scores.size() ? 20 : 1);
	}

	@Override
	protected View getView2(int type, int position, View convertView, ViewGroup parent) {
		switch (type) {
		case 20:
			return getScoreView(convertView, scores.get(position));
		case 1:
			return buildLoadNextView(convertView, parent);
		case 2:
			return buildHelpView(convertView, parent, Res.getString("wy_label_nobody_playing_this_game"));
		default:
			throw new IllegalArgumentException("unknown tag");
		}
	}

	private View getScoreView(View view, Score score) {
		if (view == null || ((ViewHolder) view.getTag()).viewType != 20) {
			view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_score"), null);
			ViewHolder holder = new ViewHolder();
			holder.viewType = 20;
			holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
			holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
			holder.detailView = (TextView) view.findViewById(Res.id.wy_text3);
			holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.titleView.setText(String.valueOf(score.getRank()));
		holder.subtitleView.setText(TextUtils.equals(WiGame.getCurrentUserId(), score.getUserId()) ? Res
				.getString("wy_score_list_label_me") : score.getUsername());
		holder.detailView.setText(WiGame.formatScore(leaderboardId, score.getScore()));
		holder.icon.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", score.getUserId(), score
				.getAvatarUrl(), 0));
		return view;
	}

	@Override
	protected void loadData() {
		requestId = GameApi.getScores(appId, leaderboardId, scores.size(), 25);
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		if (e.type != 11 || e.requestId != requestId) {
			return;
		}
		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				UiHelper.hideProgress(contentFrame);
				if (e.failed) {
					Toast.makeText(ScoreList.this, (String) e.data, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					totalCount = e.total;
					scores.addAll((List<Score>) e.data);
					refreshList();
				}
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getItemType(position)) {
		case 20:
			Score score = scores.get(position);
			Intent intent = new Intent();
			intent.putExtra("user_id", score.getUserId());
			intent.putExtra("username", score.getUsername());
			intent.putExtra("avatar_url", score.getAvatarUrl());
			WiGame.activityLauncher.startChildActivity(UserDashboard.class, intent);
			break;
		case 1:
			loadMore();
			break;
		}
	}
}
