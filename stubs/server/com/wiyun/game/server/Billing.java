// Stand-in for the billing service that takes a player's payment for coins: unpaid unless a test says otherwise.
package com.wiyun.game.server;

public class Billing {
	private static volatile boolean paid;

	/** Whether payments go through from now on; each new server starts unpaid. */
	public static void setPaid(boolean paid) {
		Billing.paid = paid;
	}

	/** Charges the player for the coins; true once paid. */
	static boolean pay(String playerId, int coins) {
		return paid;
	}
}
