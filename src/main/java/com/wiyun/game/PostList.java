/*
 * Posts are paged through PagedList. loadData asks GameApi.getPosts for 25 posts starting at
 * items.size(), and the inherited onGameEvent appends each page it receives. Page loads and the
 * reply share the one requestId, so only the latest request's events are handled. After a
 * successful reply, the items and total are cleared and loading starts again from offset zero.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.Post;

/**
 * The posts of a topic (extras app_id, topic_id, topic_title, starred), oldest first in pages of
 * 25, with a reply box. A reply (event 58) makes this list and TopicList reload; tapping a post
 * opens its author's page.
 */
public class PostList extends PagedList<Post> {
	private String topicId;
	private EditText replyInput;

	@Override
	protected void readIntent(Intent intent) {
		super.readIntent(intent);
		// The topic id is kept here because every page request and every reply uses it.
		topicId = intent.getStringExtra("topic_id");
	}

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_post_list");
	}

	@Override
	protected void bindViews() {
		((TextView) findViewById(Res.id.wy_text)).setText(getIntent().getStringExtra("topic_title"));
		// A missing starred extra counts as false, which hides the star.
		findViewById(Res.id.wy_image).setVisibility(getIntent().getBooleanExtra("starred", false) ? View.VISIBLE
				: View.GONE);
		replyInput = (EditText) findViewById(Res.id.wy_edit);
		findViewById(Res.id.wy_button).setOnClickListener(this);
	}

	@Override
	protected String getItemLayout() {
		return "wy_list_item_user_post";
	}

	@Override
	protected String getHelpText() {
		// With no help text, an empty topic shows only the load-next row, as PagedList's
		// getItemType does.
		return null;
	}

	@Override
	protected void bindItem(ViewHolder holder, Post p) {
		holder.titleView.setText(p.getAuthorName());
		holder.subtitleView.setText(TimeFormatter.formatTime(this, p.getTime()));
		holder.detailView.setText(p.getContent());
		holder.icon.setImageBitmap(UiHelper.loadAvatar(this, imageCache, false, "p_", p.getAuthorId(), p
				.getAvatarUrl(), p.isFemale()));
	}

	@Override
	protected void loadData() {
		// The offset is the number of posts already loaded. For example, after two pages
		// items.size() is 50, so the next request asks for posts 50 to 74.
		requestId = GameApi.getPosts(topicId, items.size(), 25);
	}

	@Override
	public void onClick(View v) {
		String content = replyInput.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, Res.getString("wy_toast_content_cannot_be_empty"), Toast.LENGTH_SHORT).show();
			return;
		}
		UiHelper.showProgress(contentFrame);
		// Overwriting requestId makes the inherited handler ignore any page request still in
		// flight.
		requestId = GameApi.replyTopic(topicId, content);
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		// Every other event, page results included, goes to PagedList, which again checks the
		// request id.
		if (e.type != 58 || e.requestId != requestId) {
			super.onGameEvent(e);
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (e.failed) {
					// On success the progress is not hidden here; it stays up until PagedList
					// hides it when the reloaded first page arrives.
					UiHelper.hideProgress(contentFrame);
					Toast.makeText(PostList.this, (String) e.data, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PostList.this, Res.getString("wy_toast_reply_successful"), Toast.LENGTH_SHORT).show();
					replyInput.setText("");
					// Clearing before loadData makes the offset zero, so the list restarts from
					// the first post.
					items.clear();
					totalCount = 0;
					refreshList();
					loadData();
				}
			}
		});
	}

	@Override
	protected void onItemClick(Post p) {
		openUser(p.getAuthorId(), p.getAuthorName(), p.getAvatarUrl());
	}
}
