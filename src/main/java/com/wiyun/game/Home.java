package com.wiyun.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wiyun.game.widget.RoundRectFrameLayout;

/**
 * Hosts the SDK's screens one above the other (ActivityStack) when the SDK is not standalone: the
 * home bar shows at the root, the title bar with the top screen's title above it. Its first
 * screen is the class in its EXTRA_SCREEN extra.
 */
public class Home extends ActivityStack {
	static final String EXTRA_SCREEN = "wy_screen";

	static TextView homePanel;
	static View titlePanel;
	static TextView titleText;

	private RoundRectFrameLayout container;

	@Override
	protected ViewGroup createContainer() {
		return container;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The container is built before super.onCreate, so createContainer has a container to
		// return from then on.
		container = new RoundRectFrameLayout(this);
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		homePanel = new TextView(this);
		homePanel.setText(getTitle());
		titleText = new TextView(this);
		titlePanel = titleText;
		root.addView(homePanel);
		root.addView(titleText);
		// A height of 0 with weight 1 makes the container fill the space below the two bars.
		root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		WiGame.activityLauncher.stack = this;
		// Runs only on a fresh start, so a restored Home does not start its first screen again.
		if (savedInstanceState == null) {
			Intent first = new Intent(getIntent());
			startChildActivity((Class<?>) first.getSerializableExtra(EXTRA_SCREEN), first);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the launcher's stack only if it still points here, because a newer Home may have
		// replaced it.
		if (WiGame.activityLauncher.stack == this) {
			WiGame.activityLauncher.stack = null;
		}
		super.onDestroy();
	}
}
