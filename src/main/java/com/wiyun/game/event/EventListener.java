package com.wiyun.game.event;

/**
 * Receives every answer of the SDK's server calls, off the UI thread.
 */
public interface EventListener {
	/**
	 * May clear continueDispatch to keep the event from all later listeners.
	 */
	void onGameEvent(GameEvent e);
}
