package com.wiyun.game;

import android.content.Context;
import android.content.Intent;

/** What a host of the SDK's screens offers them (ActivityStack). */
public interface ActivityHost {
	/**
	 * The requestCode comes back with the result to forwarder.onActivityResult.
	 */
	void startForResult(EventCallback forwarder, Intent intent, int requestCode);

	void startChildActivity(Class<?> activityClass, Intent extra);

	void popToRoot();

	Context getContext();

	void popTop();
}
