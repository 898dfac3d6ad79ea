package com.wiyun.game.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each GameEvent to every EventListener and then to every ChangeListener, until one of them
 * clears continueDispatch. Listeners may come and go from any thread, also during a dispatch.
 */
public class EventBus {
	private static final EventBus instance = new EventBus();

	/**
	 * Copy-on-write lists let post iterate a snapshot, so adding or removing listeners during a
	 * dispatch never throws.
	 */
	private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	private final CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();

	public static EventBus getInstance() {
		return instance;
	}

	public void addEventListener(EventListener l) {
		// A listener is held at most once, so adding it again does not deliver events twice.
		listeners.addIfAbsent(l);
	}

	public void removeEventListener(EventListener l) {
		listeners.remove(l);
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.addIfAbsent(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void post(GameEvent e) {
		for (EventListener l : listeners) {
			// Checked before each listener, so clearing continueDispatch also skips every
			// ChangeListener.
			if (!e.continueDispatch) {
				return;
			}
			// The snapshot may still hold a listener removed meanwhile; this check skips it. A
			// listener added during a dispatch misses that event.
			if (listeners.contains(l)) {
				l.onGameEvent(e);
			}
		}
		for (ChangeListener l : changeListeners) {
			if (!e.continueDispatch) {
				return;
			}
			if (changeListeners.contains(l)) {
				l.onEventReceived(e);
			}
		}
	}
}
