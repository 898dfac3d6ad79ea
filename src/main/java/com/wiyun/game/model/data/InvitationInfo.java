/*
 * Holds one invitation parsed from a server JSON object: its sender, the app it is for, when it
 * was sent and its message. Every field is final and set once in the constructor, so an instance
 * never changes after parsing.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

public class InvitationInfo {
	private final String id;
	private final String senderId;
	private final String senderName;
	private final String senderAvatarUrl;
	private final boolean senderFemale;
	private final String appId;
	private final String appName;
	private final String appIconUrl;
	private final long time;
	private final String message;

	/**
	 * Each key is read with org.json's opt getters, so a missing key gives an empty string, 0 or
	 * false instead of throwing.
	 */
	public InvitationInfo(JSONObject o) {
		id = o.optString("id");
		senderId = o.optString("sender_id");
		senderName = o.optString("sender_name");
		senderAvatarUrl = o.optString("sender_avatar_url");
		// Only the exact string F counts as female; lowercase f, any other value or a missing key
		// reads as male.
		senderFemale = "F".equals(o.optString("sender_gender"));
		appId = o.optString("app_id");
		appName = o.optString("app_name");
		appIconUrl = o.optString("app_icon_url");
		time = o.optLong("time");
		message = o.optString("message");
	}

	public String getId() {
		return id;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getSenderAvatarUrl() {
		return senderAvatarUrl;
	}

	public boolean isSenderFemale() {
		return senderFemale;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public long getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}
}
