/*
 * Holds one challenge read from a JSON object: its creator and their avatar, a score, a bid, a
 * message, an optional blob URL and a play limit. All fields are final and are set once in the
 * constructor.
 */
package com.wiyun.game.model.entity;

import android.text.TextUtils;

import org.json.JSONObject;

public class Challenge {
	private final String id;
	private final String userId;
	private final String username;
	private final String avatarUrl;
	private final boolean female;
	private final long score;
	private final int bid;
	private final String message;
	private final String blobUrl;
	private final int playLimit;

	public Challenge(JSONObject o) {
		id = o.optString("id");
		userId = o.optString("user_id");
		username = o.optString("username");
		avatarUrl = o.optString("avatar_url");
		// Unlike Player and Post, gender here comes from a boolean female key rather than a gender
		// string, and a missing key means false.
		female = o.optBoolean("female");
		score = o.optLong("score");
		bid = o.optInt("bid");
		message = o.optString("message");
		blobUrl = o.optString("blob_url");
		playLimit = o.optInt("play_limit");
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

	public long getScore() {
		return score;
	}

	public int getBid() {
		return bid;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * TextUtils.isEmpty is true for null and for the empty string, so a challenge whose JSON has
	 * no blob_url reports no blob.
	 */
	public boolean hasBlob() {
		return !TextUtils.isEmpty(blobUrl);
	}

	public String getBlobUrl() {
		return blobUrl;
	}

	/** 0 for a one-shot challenge */
	public int getPlayLimit() {
		return playLimit;
	}
}
