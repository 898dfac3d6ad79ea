// Stand-in for the SDK server's social: topics, followings, invitations, a player's games and favourites, dashboard items (issue 6).
package com.wiyun.game.server;

class SocialHandlers {
	SocialHandlers(ServerStandIn s) {
	}
}
