/*
 * Names one leaderboard by id, name and description, all passed to the constructor and never
 * changed.
 */
package com.wiyun.game.model.entity;

public class Leaderboard {
	private final String id;
	private final String name;
	private final String description;

	public Leaderboard(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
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
}
