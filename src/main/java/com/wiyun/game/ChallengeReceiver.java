/*
 * Only the blob action is told apart; every other broadcast this receiver gets, whatever its
 * action, just refreshes the owner's list.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.game.model.entity.Participant;

/** ChallengeDetail's broadcasts: a downloaded image redraws it, the challenge's downloaded blob starts its play. */
class ChallengeReceiver extends BroadcastReceiver {
	private final ChallengeDetail owner;

	ChallengeReceiver(ChallengeDetail owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.wiyun.game.BLOB_DOWNLOADED".equals(intent.getAction())) {
			Participant p = owner.findMyEntry();
			// Play starts only when the current player has an entry in this challenge; otherwise
			// the downloaded blob is dropped.
			if (p != null) {
				WiGame.playChallenge(owner.challenge.getGame().getId(), p, owner.challenge.getChallenge(),
						intent.getByteArrayExtra("blob"));
			}
		} else {
			owner.refreshAdapter();
		}
	}
}
