/*
 * Holds one app's store detail parsed from a JSON object, including screenshot URLs and market
 * links built from nested arrays. Scalar fields are final; the two lists are filled once in the
 * constructor and the getters return them as they are, so a caller that edits a returned list
 * changes this object.
 */
package com.wiyun.game.model.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An app's detail: seller, price, screenshots and market links. */
public class RelatedApp {
	private final String id;
	private final String name;
	private final String iconUrl;
	private final String seller;
	private final float price;
	private final String currency;
	private final String info;
	private final String description;
	private final String packageName;
	private final boolean androidVersion;
	private final ArrayList<Screenshot> screenshots = new ArrayList<Screenshot>();
	private final List<MarketLink> marketLinks = new ArrayList<MarketLink>();

	public RelatedApp(JSONObject o) {
		id = o.optString("id");
		name = o.optString("name");
		iconUrl = o.optString("icon_url");
		seller = o.optString("seller");
		// A missing or non-numeric price gives 0, and the double is narrowed to float, so 0.99 is
		// held as the nearest float to it.
		price = (float) o.optDouble("price", 0);
		currency = o.optString("currency");
		info = o.optString("info");
		description = o.optString("description");
		packageName = o.optString("package_name");
		androidVersion = o.optBoolean("has_android_version");
		JSONArray a = o.optJSONArray("screenshots");
		// The a != null test makes a missing array yield an empty list rather than an exception.
		for (int i = 0; a != null && i < a.length(); i++) {
			screenshots.add(new Screenshot(a.optString(i)));
		}
		a = o.optJSONArray("market_links");
		for (int i = 0; a != null && i < a.length(); i++) {
			// Each entry must be an object: optJSONObject returns null for anything else, and
			// MarketLink reads fields from what it is given.
			marketLinks.add(new MarketLink(a.optJSONObject(i)));
		}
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

	public String getSeller() {
		return seller;
	}

	public float getPrice() {
		return price;
	}

	/** "rmb" or "usd" */
	public String getCurrency() {
		return currency;
	}

	public String getInfo() {
		return info;
	}

	public String getDescription() {
		return description;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean hasAndroidVersion() {
		return androidVersion;
	}

	public List<Screenshot> getScreenshots() {
		return screenshots;
	}

	public List<MarketLink> getMarketLinks() {
		return marketLinks;
	}
}
