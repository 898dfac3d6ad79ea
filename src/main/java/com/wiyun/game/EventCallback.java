package com.wiyun.game;

import android.content.Intent;

/** A hosted screen that takes the result of an Activity its host started for it. */
public interface EventCallback {
	/**
	 * The requestCode is the one given to ActivityHost.startForResult.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
