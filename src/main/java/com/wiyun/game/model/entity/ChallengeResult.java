/*
 * Groups a challenge, the game it belongs to and its participants, each built from a nested part
 * of a single JSON payload.
 */
package com.wiyun.game.model.entity;

import com.wiyun.game.model.data.AppInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A challenge with the game it is played in and every participant's result. */
public class ChallengeResult {
	private final AppInfo game;
	private final Challenge challenge;
	private final List<Participant> participants = new ArrayList<Participant>();

	public ChallengeResult(JSONObject o) {
		game = new AppInfo(o.optJSONObject("game"));
		// The payload must hold a challenge object, because Challenge reads fields from whatever
		// object it is given.
		challenge = new Challenge(o.optJSONObject("challenge"));
		JSONArray a = o.optJSONArray("participants");
		// A missing participants array leaves the list empty.
		for (int i = 0; a != null && i < a.length(); i++) {
			participants.add(new Participant(a.optJSONObject(i)));
		}
	}

	public AppInfo getGame() {
		return game;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	public List<Participant> getParticipants() {
		return participants;
	}
}
