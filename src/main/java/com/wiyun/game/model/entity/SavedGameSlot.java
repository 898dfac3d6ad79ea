/*
 * Describes one saved-game slot read from a JSON object: its id and name, when it was saved, a
 * description, and URLs for its screenshot and its saved data blob. A missing key gives an empty
 * string or 0, and the instance never changes.
 */
package com.wiyun.game.model.entity;

import org.json.JSONObject;

public class SavedGameSlot {
	private final String id;
	private final String name;
	private final long saveTime;
	private final String description;
	private final String screenshotUrl;
	private final String blobUrl;

	public SavedGameSlot(JSONObject o) {
		id = o.optString("id");
		name = o.optString("name");
		saveTime = o.optLong("save_time");
		description = o.optString("description");
		screenshotUrl = o.optString("screenshot_url");
		blobUrl = o.optString("blob_url");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public String getDescription() {
		return description;
	}

	public String getScreenshotUrl() {
		return screenshotUrl;
	}

	public String getBlobUrl() {
		return blobUrl;
	}
}
