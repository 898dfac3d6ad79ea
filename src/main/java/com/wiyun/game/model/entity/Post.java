/*
 * Parses one post from a JSON object into final fields: the author, the avatar, the text and the
 * time.
 */
package com.wiyun.game.model.entity;

import org.json.JSONObject;

/** One post of a topic: the topic's first post or a reply. */
public class Post {
	private final String authorId;
	private final String authorName;
	private final String avatarUrl;
	private final boolean female;
	private final String content;
	private final long time;

	public Post(JSONObject o) {
		authorId = o.optString("author_id");
		authorName = o.optString("author_name");
		avatarUrl = o.optString("avatar_url");
		// Only the exact string F sets female; this class reads a gender string, while Challenge
		// and Participant read a boolean female key.
		female = "F".equals(o.optString("gender"));
		content = o.optString("content");
		time = o.optLong("time");
	}

	public String getAuthorId() {
		return authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public boolean isFemale() {
		return female;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}
}
