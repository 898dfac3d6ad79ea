/*
 * Describes one player who earned an achievement, read once from a JSON object: identity, online
 * status, when they earned it, their points and their avatar. All fields are final, and a missing
 * key gives an empty string or 0 through the opt getters.
 */
package com.wiyun.game.model.entity;

import org.json.JSONObject;

public class AchievementAccomplisher {
	private final String userId;
	private final String username;
	private final int status;
	private final long achievedAt;
	private final int points;
	private final String avatarUrl;
	private final boolean female;

	public AchievementAccomplisher(JSONObject o) {
		userId = o.optString("user_id");
		username = o.optString("username");
		status = o.optInt("status");
		achievedAt = o.optLong("achieved_at");
		points = o.optInt("points");
		avatarUrl = o.optString("avatar_url");
		// Only an exact F makes this player female, which getDefaultPortrait turns into 1.
		female = "F".equals(o.optString("gender"));
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	/** 1 while the player is online */
	public int getStatus() {
		return status;
	}

	public long getAchievedAt() {
		return achievedAt;
	}

	public int getPoints() {
		return points;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/** the built-in portrait shown while no avatar is loaded: 0 male, 1 female */
	public int getDefaultPortrait() {
		return female ? 1 : 0;
	}
}
