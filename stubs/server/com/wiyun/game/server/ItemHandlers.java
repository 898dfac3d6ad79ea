// Stand-in for the SDK server's items and saved games: shop items, purchases, balances, DLC files, saved slots (issue 8).
package com.wiyun.game.server;

class ItemHandlers {
	ItemHandlers(ServerStandIn s) {
	}
}
