// Stand-in for the SDK server's store and challenges: app catalogues, app detail, challenges, blobs (issue 7).
package com.wiyun.game.server;

class StoreHandlers {
	StoreHandlers(ServerStandIn s) {
	}
}
