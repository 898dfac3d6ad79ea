package com.wiyun.game.event;

/**
 * Receives every event after the EventListeners, for screens that follow changes of shared state
 * (the current player, topics, favourites, invitations).
 */
public interface ChangeListener {
	/**
	 * It is not called once an EventListener or an earlier ChangeListener clears continueDispatch.
	 */
	void onEventReceived(GameEvent e);
}
