/*
 * Carries one player's profile parsed from a server JSON object and passes it between Android
 * components as a Parcelable. The JSON constructor and the Parcel constructor fill the same
 * fields, and writeToParcel must produce exactly the sequence the Parcel constructor reads, so the
 * two change together. Username, email, the bound flag, honor and coins have setters and can be
 * updated in place; the other fields stay as parsed.
 */
package com.wiyun.game.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** A player as the server knows it; WiGame holds the logged-in one. */
public class Player implements Parcelable {
	private String id;
	private String name;
	private String username;
	private String email;
	private String avatarUrl;
	private boolean female;
	private boolean hasPassword;
	private boolean bound;
	private int honor;
	private int coins;
	private int points;
	private int status;
	private int iconType;
	private String lastPlayed;

	public Player(JSONObject o) {
		id = o.optString("id");
		name = o.optString("name");
		username = o.optString("username");
		email = o.optString("email");
		avatarUrl = o.optString("avatar_url");
		// Female only for the exact value F; any other gender string, or none, reads as male,
		// which getDefaultPortrait then turns into 0.
		female = "F".equals(o.optString("gender"));
		hasPassword = o.optBoolean("has_password");
		bound = o.optBoolean("bound");
		honor = o.optInt("honor");
		coins = o.optInt("coins");
		points = o.optInt("points");
		status = o.optInt("status");
		iconType = o.optInt("icon_type");
		lastPlayed = o.optString("last_played");
	}

	/**
	 * Reads in the order writeToParcel wrote: six strings with lastPlayed right after avatarUrl
	 * rather than in field order, then the three-flag array, then five ints. Reordering one side
	 * alone shifts every later value into the wrong field.
	 */
	private Player(Parcel in) {
		id = in.readString();
		name = in.readString();
		username = in.readString();
		email = in.readString();
		avatarUrl = in.readString();
		lastPlayed = in.readString();
		// The array must be as long as the one written, three, for readBooleanArray to accept the
		// data.
		boolean[] flags = new boolean[3];
		in.readBooleanArray(flags);
		female = flags[0];
		hasPassword = flags[1];
		bound = flags[2];
		honor = in.readInt();
		coins = in.readInt();
		points = in.readInt();
		status = in.readInt();
		iconType = in.readInt();
	}

	/**
	 * Parcelable requires this public static CREATOR; Android looks it up to rebuild players from
	 * a Parcel, and newArray gives typed arrays.
	 */
	public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
		public Player createFromParcel(Parcel in) {
			return new Player(in);
		}

		public Player[] newArray(int size) {
			return new Player[size];
		}
	};

	/**
	 * 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(username);
		out.writeString(email);
		out.writeString(avatarUrl);
		out.writeString(lastPlayed);
		// The flags are packed as female, hasPassword, bound, and the Parcel constructor unpacks
		// them by index 0, 1, 2.
		out.writeBooleanArray(new boolean[] { female, hasPassword, bound });
		out.writeInt(honor);
		out.writeInt(coins);
		out.writeInt(points);
		out.writeInt(status);
		out.writeInt(iconType);
	}

	public String getId() {
		return id;
	}

	/** the nickname shown to others */
	public String getName() {
		return name;
	}

	/** the bound login name */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/** the built-in portrait shown while no avatar is loaded: 0 male, 1 female */
	public int getDefaultPortrait() {
		return female ? 1 : 0;
	}

	public boolean hasPassword() {
		return hasPassword;
	}

	public boolean isBound() {
		return bound;
	}

	public void setBound(boolean bound) {
		this.bound = bound;
	}

	public int getHonor() {
		return honor;
	}

	public void setHonor(int honor) {
		this.honor = honor;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getPoints() {
		return points;
	}

	/** 1 while the player is online */
	public int getStatus() {
		return status;
	}

	public int getIconType() {
		return iconType;
	}

	public String getLastPlayed() {
		return lastPlayed;
	}
}
