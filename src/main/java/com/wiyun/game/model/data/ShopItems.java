package com.wiyun.game.model.data;

import org.json.JSONArray;

/** The entry codes of an app's dashboard: 1 leaderboard, 2 achievements, 3 challenges, 4 topics, 5 who is playing, 6 fan club. */
public class ShopItems {
	private final int[] itemIds;

	public ShopItems(JSONArray a) {
		// Codes keep the server's order. An entry that is not a number becomes 0.
		itemIds = new int[a.length()];
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = a.optInt(i);
		}
	}

	public int[] getItemIds() {
		return itemIds;
	}
}
