/*
 * Searches players by name on request instead of loading on start. A tap on the button validates
 * the text, empties the list and fetches the first page of matches. Later pages use the same name
 * with items.size() as the offset.
 */
package com.wiyun.game;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** Finds players by name; tapping one opens their page. */
public class SearchUser extends PlayerList {
	private EditText nameInput;
	/**
	 * Stays null until the first search, and getHelpText uses this to choose between the search
	 * prompt and the "no match" text.
	 */
	private String name;

	@Override
	protected int getLayoutResId() {
		return Res.getLayoutResId("wy_activity_search_user");
	}

	@Override
	protected boolean loadOnPostCreate() {
		return false;
	}

	@Override
	protected void bindViews() {
		nameInput = (EditText) findViewById(Res.id.wy_edit);
		findViewById(Res.id.wy_button).setOnClickListener(this);
	}

	@Override
	protected String getHelpText() {
		return Res.getString(name == null ? "wy_label_search_friends" : "wy_label_no_competitor_found");
	}

	@Override
	public void onClick(View v) {
		// A search that is empty after trimming only shows a toast and keeps the current results.
		String text = nameInput.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, Res.getString("wy_toast_please_enter_searched_name"), Toast.LENGTH_SHORT).show();
			return;
		}
		name = text;
		// Clearing the rows resets the offset that loadData reads from items.size(), so the new
		// search starts at 0.
		items.clear();
		totalCount = 0;
		refreshList();
		UiHelper.showProgress(contentFrame);
		loadData();
	}

	@Override
	protected void loadData() {
		requestId = GameApi.searchUsers(name, items.size(), 25);
	}
}
