package com.wiyun.game.loader;

/** The background loader of a screen's pages; the screens only create it. */
public class AsyncLoader {
	/**
	 * paged is ignored, and no state is kept.
	 */
	public AsyncLoader(boolean paged) {
	}
}
