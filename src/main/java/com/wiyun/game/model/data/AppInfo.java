/*
 * Holds one app as the server's JSON describes it. The constructor copies every field once with
 * defaults for missing keys. Only favorite can change afterwards, through setFavorite.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

public class AppInfo {
	private final String id;
	private final String name;
	private final String iconUrl;
	private final int markCount;
	private final int score;
	private final int myScore;
	private final boolean isNew;
	private boolean favorite;

	/**
	 * The opt getters never throw. A missing string becomes "", a missing number 0 and a missing
	 * flag false, except my_score, which defaults to -1.
	 */
	public AppInfo(JSONObject o) {
		id = o.optString("id");
		name = o.optString("name");
		iconUrl = o.optString("icon_url");
		markCount = o.optInt("mark_count");
		score = o.optInt("score");
		myScore = o.optInt("my_score", -1);
		isNew = o.optBoolean("new");
		favorite = o.optBoolean("favorite");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getMarkCount() {
		return markCount;
	}

	public int getScore() {
		return score;
	}

	/** the viewer's score in this app, -1 when the viewer doesn't own it */
	public int getMyScore() {
		return myScore;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Changes only this copy; nothing here tells the server.
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
