/*
 * Summarizes one discussion topic parsed from a JSON object: title, category, author, creation
 * time, and who posted last and when. Every field is final except the starred flag.
 */
package com.wiyun.game.model.entity;

import org.json.JSONObject;

public class Topic {
	private final String id;
	private final String title;
	private final String category;
	private final String authorName;
	private final long createdTime;
	private final String lastPosterName;
	private final long lastPostTime;
	private boolean starred;

	public Topic(JSONObject o) {
		id = o.optString("id");
		title = o.optString("title");
		category = o.optString("category");
		authorName = o.optString("author_name");
		createdTime = o.optLong("created_time");
		lastPosterName = o.optString("last_poster_name");
		lastPostTime = o.optLong("last_post_time");
		starred = o.optBoolean("starred");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** "idea", "praise", "problem", "question" or another word */
	public String getCategory() {
		return category;
	}

	public String getAuthorName() {
		return authorName;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public String getLastPosterName() {
		return lastPosterName;
	}

	public long getLastPostTime() {
		return lastPostTime;
	}

	public boolean isStarred() {
		return starred;
	}

	/**
	 * Changes only this in-memory copy; nothing here passes the change anywhere else.
	 */
	public void setStarred(boolean starred) {
		this.starred = starred;
	}
}
