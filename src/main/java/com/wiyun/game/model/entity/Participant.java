/*
 * Records one participant's outcome in a challenge, read once from a JSON object: identity,
 * avatar, result code, score and badge. Gender comes from a boolean female key, as in Challenge. A
 * missing result key reads as 0, which the result codes treat as a tie.
 */
package com.wiyun.game.model.entity;

import org.json.JSONObject;

public class Participant {
	private final String id;
	private final String userId;
	private final String username;
	private final String avatarUrl;
	private final boolean female;
	private final int result;
	private final long score;
	private final int badge;

	public Participant(JSONObject o) {
		id = o.optString("id");
		userId = o.optString("user_id");
		username = o.optString("username");
		avatarUrl = o.optString("avatar_url");
		female = o.optBoolean("female");
		result = o.optInt("result");
		score = o.optLong("score");
		badge = o.optInt("badge");
	}

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public boolean isFemale() {
		return female;
	}

	/** -2 pending, -1 loss, 0 tie, 1 win, 2 rejected */
	public int getResult() {
		return result;
	}

	public long getScore() {
		return score;
	}

	public int getBadge() {
		return badge;
	}
}
