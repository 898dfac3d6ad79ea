/*
 * Describes one store link for an app, parsed from a JSON object with opt getters, so a missing
 * key comes back as an empty string.
 */
package com.wiyun.game.model.data;

import org.json.JSONObject;

public class MarketLink {
	private String url;
	private String name;
	private String marketName;
	private String description;
	private String iconUrl;
	private String platform;

	/**
	 * Leaves every field null; afterwards only the URL can be filled in, through setUrl.
	 */
	public MarketLink() {
	}

	public MarketLink(JSONObject o) {
		url = o.optString("url");
		name = o.optString("name");
		marketName = o.optString("market_name");
		description = o.optString("description");
		iconUrl = o.optString("icon_url");
		platform = o.optString("platform");
	}

	public String getUrl() {
		return url;
	}

	/**
	 * This is the only setter, so the URL is the one field that can change after construction.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getMarketName() {
		return marketName;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/** e.g. "android" */
	public String getPlatform() {
		return platform;
	}
}
