/*
 * Holds one achievement's fixed definition, passed straight to the constructor rather than parsed,
 * together with the player's progress on it. Only achieved and achievedAt can change; they start
 * as false and 0 and are set by separate calls, so nothing here keeps them consistent with each
 * other.
 */
package com.wiyun.game.model.entity;

public class Achievement {
	private final String id;
	private final String name;
	private final String description;
	private final int points;
	private final boolean secret;
	private final String iconUrl;
	private boolean achieved;
	private long achievedAt;

	public Achievement(String id, String name, String description, int points, boolean secret, String iconUrl) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.points = points;
		this.secret = secret;
		this.iconUrl = iconUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getPoints() {
		return points;
	}

	public boolean isSecret() {
		return secret;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isAchieved() {
		return achieved;
	}

	public void setAchieved(boolean achieved) {
		this.achieved = achieved;
	}

	public long getAchievedAt() {
		return achievedAt;
	}

	public void setAchievedAt(long achievedAt) {
		this.achievedAt = achievedAt;
	}
}
