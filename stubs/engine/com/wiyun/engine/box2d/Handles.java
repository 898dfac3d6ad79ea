// Stand-in for the engine's box2d: int handles for JBox2D contacts, fixtures and manifolds, valid while a callback runs.
package com.wiyun.engine.box2d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Handles {
	private static final AtomicInteger next = new AtomicInteger();
	private static final Map<Integer, Object> live = new ConcurrentHashMap<Integer, Object>();

	public static int put(Object o) {
		int h;
		do {
			h = next.incrementAndGet();
		} while (h == 0);
		live.put(h, o);
		return h;
	}

	public static Object get(int h) {
		return live.get(h);
	}

	public static void drop(int h) {
		live.remove(h);
	}
}
