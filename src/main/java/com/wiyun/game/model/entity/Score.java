/*
 * Reads one leaderboard entry from a JSON object into final fields; a missing score or rank key
 * gives 0, which cannot be told apart from a real 0.
 */
package com.wiyun.game.model.entity;

import org.json.JSONObject;

/** One player's best score on a leaderboard. */
public class Score {
	private final String userId;
	private final String username;
	private final long score;
	private final int rank;
	private final String avatarUrl;

	public Score(JSONObject o) {
		userId = o.optString("user_id");
		username = o.optString("username");
		score = o.optLong("score");
		rank = o.optInt("rank");
		avatarUrl = o.optString("avatar_url");
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public long getScore() {
		return score;
	}

	public int getRank() {
		return rank;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
}
