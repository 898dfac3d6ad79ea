package com.wiyun.game.model.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** A shop item of an app; create() rebuilds a stored item from its JSON bytes. */
public class AttachmentFactory {
	private final JSONObject json;
	private int count;

	public AttachmentFactory(JSONObject o) {
		json = o;
		// count is copied out of the JSON. setCount changes only this field, not json.
		count = o.optInt("count");
	}

	public static AttachmentFactory create(byte[] data) {
		try {
			// Bytes that are not a JSON object give null.
			return new AttachmentFactory(new JSONObject(new String(data, StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			return null;
		}
	}

	public String getId() {
		// Each getter reads json on demand; a missing key gives "", 0 or false.
		return json.optString("id");
	}

	public String getName() {
		return json.optString("name");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getImageUrl() {
		return json.optString("image_url");
	}

	public String getAlias() {
		return json.optString("alias");
	}

	public String getDlcId() {
		return json.optString("dlc_id");
	}

	public String getProperties() {
		return json.optString("properties");
	}

	public int getCoinPrice() {
		return json.optInt("coin_price");
	}

	public int getHonorPrice() {
		return json.optInt("honor_price");
	}

	public int getMaxCount() {
		return json.optInt("max_count");
	}

	public boolean isCountAdjustable() {
		return json.optBoolean("count_adjustable");
	}

	/** false for an item kept once bought, such as a DLC */
	public boolean isConsumable() {
		return json.optBoolean("consumable");
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** The item as JSON, with its current count, as create() reads it back. */
	@Override
	public String toString() {
		try {
			// json is copied first, so put("count") does not change the stored object. For
			// example, {"id":"a","count":3} after setCount(2) is written out with count 2.
			return new JSONObject(json.toString()).put("count", count).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
