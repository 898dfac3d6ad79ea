package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts of a topic (extras app_id, topic_id, topic_title, starred), oldest first in pages of
 * 25, with a reply box. A reply (event 58) makes this list and TopicList reload; tapping a post
 * opens its author's page.
 */
public class PostList extends SingleListActivity {
	private static final int POST_CELL_TYPE = 22;

	private String topicId;
	private List<Post> posts;
	private EditText replyInput;
	private long requestId;

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		topicId = intent.getStringExtra("topic_id");
	}

	@Override
	protected void initState() {
		super.initState();
		posts = new ArrayList<Post>();
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_post_list");
	}

	@Override
	protected void bindViews() {
		((TextView) findViewById(Res.id.wy_text)).setText(getIntent().getStringExtra("topic_title"));
		findViewById(Res.id.wy_image).setVisibility(getIntent().getBooleanExtra("starred", false) ? View.VISIBLE
				: View.GONE);
		replyInput = (EditText) findViewById(Res.id.wy_edit);
		findViewById(Res.id.wy_button).setOnClickListener(this);
	}

	@Override
	protected int getItemCount() {
		return posts.size() + 1;
	}

	@Override
	protected int getLoadedCount() {
		return posts.size();
	}

	@Override
	protected int getItemType(int position) {
		return position < posts.size() ? POST_CELL_TYPE : LOAD_NEXT_CELL_TYPE;
	}

	@Override
	protected View getView2(int type, int position, View view, ViewGroup parent) {
		if (type == LOAD_NEXT_CELL_TYPE) {
			return buildLoadNextView(view, parent);
		}
		if (view == null || ((ViewHolder) view.getTag()).viewType != POST_CELL_TYPE) {
			view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_user_post"), null);
			ViewHolder holder = new ViewHolder();
			holder.viewType = POST_CELL_TYPE;
			holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
			holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
			holder.detailView = (TextView) view.findViewById(Res.id.wy_text3);
			holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		Post p = posts.get(position);
		holder.titleView.setText(p.getAuthorName());
		holder.subtitleView.setText(TimeFormatter.formatTime(this, p.getTime()));
		holder.detailView.setText(p.getContent());
		holder.icon.setImageBitmap(UiHelper.loadAvatar(this, imageCache, false, "p_", p.getAuthorId(), p
				.getAvatarUrl(), p.isFemale()));
		return view;
	}

	@Override
	protected void loadData() {
		requestId = GameApi.getPosts(topicId, posts.size(), 25);
	}

	@Override
	public void onClick(View v) {
		String content = replyInput.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, Res.getString("wy_toast_content_cannot_be_empty"), Toast.LENGTH_SHORT).show();
			return;
		}
		UiHelper.showProgress(contentFrame);
		requestId = GameApi.replyTopic(topicId, content);
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		if (e.requestId != requestId) {
			return;
		}
		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				if (e.failed) {
					UiHelper.hideProgress(contentFrame);
					Toast.makeText(PostList.this, (String) e.data, Toast.LENGTH_SHORT).show();
					if (e.type == 57) {
						finish();
					}
				} else if (e.type == 58) {
					Toast.makeText(PostList.this, Res.getString("wy_toast_reply_successful"), Toast.LENGTH_SHORT).show();
					replyInput.setText("");
					posts.clear();
					totalCount = 0;
					refreshList();
					loadData();
				} else {
					UiHelper.hideProgress(contentFrame);
					totalCount = e.total;
					posts.addAll((List<Post>) e.data);
					refreshList();
				}
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (getItemType(position) == LOAD_NEXT_CELL_TYPE) {
			loadMore();
			return;
		}
		Post p = posts.get(position);
		Intent intent = new Intent();
		intent.putExtra("user_id", p.getAuthorId());
		intent.putExtra("username", p.getAuthorName());
		intent.putExtra("avatar_url", p.getAvatarUrl());
		WiGame.activityLauncher.startChildActivity(UserDashboard.class, intent);
	}
}
