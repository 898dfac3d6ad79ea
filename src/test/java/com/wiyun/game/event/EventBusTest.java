/*
 * Checks how the shared EventBus dispatches a posted GameEvent. Event listeners are called before
 * change listeners, a duplicate add gives no second call, and clearing continueDispatch stops
 * every later listener of either kind. A listener removed by an earlier one during the same post
 * is not called. The bus is a singleton shared across tests, so every listener a test adds is
 * recorded and removed after the test.
 */
package com.wiyun.game.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class EventBusTest {
	private final EventBus bus = EventBus.getInstance();
	private final List<String> calls = new ArrayList<String>();
	private final List<Object> added = new ArrayList<Object>();

	private EventListener listener(final String name, final boolean stop) {
		EventListener l = new EventListener() {
			public void onGameEvent(GameEvent e) {
				// Records the listener's name joined to the event type, e.g. "a15".
				calls.add(name + e.type);
				if (stop) {
					e.continueDispatch = false;
				}
			}
		};
		bus.addEventListener(l);
		added.add(l);
		return l;
	}

	private ChangeListener change(final String name) {
		ChangeListener l = new ChangeListener() {
			public void onEventReceived(GameEvent e) {
				calls.add(name + e.type);
			}
		};
		bus.addChangeListener(l);
		added.add(l);
		return l;
	}

	@After
	public void tearDown() {
		for (Object l : added) {
			if (l instanceof EventListener) {
				bus.removeEventListener((EventListener) l);
			} else {
				bus.removeChangeListener((ChangeListener) l);
			}
		}
	}

	private static GameEvent event(int type) {
		return new GameEvent(type, 1, new HashMap<String, String>());
	}

	@Test
	public void everyEventReachesBothKindsOnce() {
		EventListener a = listener("a", false);
		change("c");
		// Adding the same listener a second time still yields a single call.
		bus.addEventListener(a);
		bus.post(event(15));
		assertEquals("[a15, c15]", calls.toString());
	}

	@Test
	public void clearingContinueDispatchStopsTheRest() {
		listener("a", true);
		listener("b", false);
		change("c");
		bus.post(event(7));
		// Stopping in the first event listener also keeps the change listener from being called.
		assertEquals("[a7]", calls.toString());
	}

	@Test
	public void listenerRemovedDuringDispatchGetsNothing() {
		final EventListener[] later = new EventListener[1];
		EventListener remover = new EventListener() {
			public void onGameEvent(GameEvent e) {
				bus.removeEventListener(later[0]);
			}
		};
		bus.addEventListener(remover);
		added.add(remover);
		later[0] = listener("b", false);
		bus.post(event(10));
		// The remover runs first and removes the later listener before that listener's turn.
		assertEquals("[]", calls.toString());
	}
}
