package com.wiyun.game;

import android.app.Activity;
import android.view.MenuItem;

/** The Home whose context menus (shown in its window) go back to the screen that opened them. */
public class HomeV3 extends Home {
	static Activity contextMenuOwner;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Falls back to the default handling when no screen has claimed the menu.
		return contextMenuOwner != null ? contextMenuOwner.onContextItemSelected(item) : super.onContextItemSelected(item);
	}
}
