// Stand-in for the SDK server's items and saved games: shop items, purchases, balances, DLC files, saved slots.
package com.wiyun.game.server;

import com.ixleren.coverorange.WiGameWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.wiyun.game.server.ServerStandIn.Call;
import com.wiyun.game.server.ServerStandIn.Fail;
import com.wiyun.game.server.ServerStandIn.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each player's balance is the "coins" and "honor" of the player record, and the saved games are its
 * "saved_games": an array of {id, name, description, save_time, blob}, the blob served as text at
 * /files/saved/{id}. Item images are at /files/items/{id}.png, DLC files at /shop/dlc?dlc_id=..
 */
class ItemHandlers {
	private static final Pattern DLC_ID = Pattern.compile("(?:^|&)dlc_id=([^&]*)");

	private final ServerStandIn s;
	/** app id -> its shop items */
	private final Map<String, List<JSONObject>> items = new HashMap<String, List<JSONObject>>();
	/** path under /files/ -> content */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	ItemHandlers(final ServerStandIn s) throws IOException, JSONException {
		this.s = s;
		Billing.setPaid(false);
		seedGame();
		s.handle("fetchItems", new Handler() {
			public JSONObject handle(Call c) throws JSONException {
				return c.page(items(c));
			}
		});
		s.handle("fetchItemByAlias", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				return ServerStandIn.ok(item(c, "alias", c.arg("alias")));
			}
		});
		s.handle("purchaseItem", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				String[] f = c.arg("items").split(":");
				if (f.length != 3 || !f[2].matches("[ch]")) {
					throw new Fail("Bad purchase: " + c.arg("items"));
				}
				JSONObject item = item(c, "id", f[0]);
				int count = Integer.parseInt(f[1]);
				int max = item.optInt("max_count");
				if (count <= 0 || max > 0 && count > max) {
					throw new Fail("Cannot buy " + count + " of " + item.getString("name"));
				}
				String balance = f[2].equals("c") ? "coins" : "honor";
				int price = item.optInt(f[2].equals("c") ? "coin_price" : "honor_price");
				if (price == 0 && item.optInt("coin_price") + item.optInt("honor_price") > 0) {
					throw new Fail(item.getString("name") + " is not sold for " + balance);
				}
				if (price * count > me.optInt(balance)) {
					throw new Fail("Not enough " + balance);
				}
				me.put(balance, me.optInt(balance) - price * count);
				return ServerStandIn.ok(null);
			}
		});
		s.handle("recharge", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONObject me = c.me();
				int coins = c.intArg("coins");
				if (coins <= 0) {
					throw new Fail("Choose the coins to buy");
				}
				if (!Billing.pay(me.getString("id"), coins)) {
					throw new Fail("The payment was not made");
				}
				me.put("coins", me.optInt("coins") + coins);
				return ServerStandIn.ok(s.publicPlayer(me));
			}
		});
		s.handle("getSavedGames", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONArray slots = slots(c.me());
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < slots.length(); i++) {
					JSONObject slot = new JSONObject(slots.getJSONObject(i).toString());
					slot.remove("blob");
					list.add(slot.put("blob_url", "/files/saved/" + slot.getString("id")));
				}
				return c.page(list);
			}
		});
		s.handle("deleteSavedGame", new Handler() {
			public JSONObject handle(Call c) throws Fail, JSONException {
				JSONArray slots = slots(c.me());
				for (int i = 0; i < slots.length(); i++) {
					if (slots.getJSONObject(i).getString("id").equals(c.arg("slot_id"))) {
						slots.remove(i);
						return ServerStandIn.ok(null);
					}
				}
				throw new Fail("No such saved game");
			}
		});
		s.context("/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, file(ex.getRequestURI().getPath().substring("/files/".length())));
			}
		});
		s.context("/shop/dlc", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Matcher m = DLC_ID.matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
				send(ex, m.find() ? files.get("dlc/" + URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null);
			}
		});
	}

	/** The game's shop: an item bought with coins, and one bought with honor that brings a DLC file. */
	private void seedGame() throws IOException, JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		l.add(new JSONObject("{id:i1, alias:hint, name:Hint, description:'Shows the way out of a level', coin_price:10,"
				+ " max_count:20, count_adjustable:true, consumable:true, properties:'moves=3'}"));
		l.add(new JSONObject("{id:i2, alias:night_rooms, name:'Night rooms', description:'Four rooms played at night',"
				+ " honor_price:30, max_count:1, dlc_id:'night_rooms.xml', properties:'rooms=4'}"));
		for (JSONObject item : l) {
			String id = item.getString("id");
			item.put("image_url", "/files/items/" + id + ".png");
			try (InputStream in = ItemHandlers.class.getResourceAsStream("item_" + id + ".png")) {
				files.put("items/" + id + ".png", ServerStandIn.readAll(in));
			}
		}
		files.put("dlc/night_rooms.xml", "<rooms night=\"true\" count=\"4\"/>".getBytes(StandardCharsets.UTF_8));
		items.put(WiGameWrapper.APP_ID, l);
	}

	private List<JSONObject> items(Call c) {
		List<JSONObject> l = items.get(c.appId());
		return l == null ? new ArrayList<JSONObject>() : l;
	}

	private JSONObject item(Call c, String key, String value) throws Fail {
		for (JSONObject item : items(c)) {
			if (item.optString(key).equals(value)) {
				return item;
			}
		}
		throw new Fail("No such item: " + value);
	}

	private static JSONArray slots(JSONObject player) throws JSONException {
		if (!player.has("saved_games")) {
			player.put("saved_games", new JSONArray());
		}
		return player.getJSONArray("saved_games");
	}

	private byte[] file(String path) {
		if (path.startsWith("saved/")) {
			for (JSONObject p : s.players.values()) {
				JSONArray slots = p.optJSONArray("saved_games");
				for (int i = 0; slots != null && i < slots.length(); i++) {
					JSONObject slot = slots.optJSONObject(i);
					if (slot.optString("id").equals(path.substring("saved/".length()))) {
						return slot.optString("blob").getBytes(StandardCharsets.UTF_8);
					}
				}
			}
		}
		return files.get(path);
	}

	private static void send(HttpExchange ex, byte[] data) throws IOException {
		ServerStandIn.send(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
	}
}
