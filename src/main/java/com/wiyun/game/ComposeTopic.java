/*
 * onClick checks the inputs, sends postTopic and keeps its request id; onGameEvent, registered on
 * EventBus for the activity's lifetime, ignores every event but that one and finishes the activity
 * on success. The progress overlay shown while waiting is hidden either by the answer or by
 * onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;

/**
 * Posts a new topic in the app's discussion (extra app_id): a title, a category and the first
 * post. Its answer (event 56) makes TopicList reload.
 */
public class ComposeTopic extends Activity implements View.OnClickListener, EventListener {
	/**
	 * Listed in the same order as categoryButtons, so a button's index picks its category.
	 */
	private static final String[] CATEGORIES = { "idea", "praise", "problem", "question" };

	private String appId;
	private EditText titleInput;
	private EditText contentInput;
	private RadioButton[] categoryButtons;
	private ViewGroup contentFrame;
	private long requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.getLayoutResId("wy_activity_compose_topic"));
		appId = getIntent().getStringExtra("app_id");
		contentFrame = (ViewGroup) findViewById(android.R.id.content);
		titleInput = (EditText) findViewById(Res.id.wy_edit);
		contentInput = (EditText) findViewById(Res.getViewId("wy_edit2"));
		categoryButtons = new RadioButton[] { (RadioButton) findViewById(Res.id.wy_tab),
				(RadioButton) findViewById(Res.id.wy_tab2), (RadioButton) findViewById(Res.id.wy_tab3),
				(RadioButton) findViewById(Res.getViewId("wy_tab4")) };
		findViewById(Res.id.wy_button).setOnClickListener(this);
		findViewById(Res.id.wy_button2).setOnClickListener(this);
		EventBus.getInstance().addEventListener(this);
	}

	@Override
	protected void onDestroy() {
		// Removing the listener here keeps later answers from reaching a destroyed activity.
		EventBus.getInstance().removeEventListener(this);
		UiHelper.hideProgress(contentFrame);
		super.onDestroy();
	}

	public void onClick(View v) {
		// Any other registered button, wy_button2, cancels without posting.
		if (v.getId() != Res.id.wy_button) {
			finish();
			return;
		}
		String title = titleInput.getText().toString().trim();
		String content = contentInput.getText().toString().trim();
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
			Toast.makeText(this, Res.getString("wy_compose_topic_toast_content_cannot_be_empty"), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String category = "";
		// If several buttons are checked the last one wins; if none is, the category stays the
		// empty string.
		for (int i = 0; i < categoryButtons.length; i++) {
			if (categoryButtons[i].isChecked()) {
				category = CATEGORIES[i];
			}
		}
		UiHelper.showProgress(contentFrame);
		requestId = GameApi.postTopic(appId, title, category, content);
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		if (e.requestId != requestId) {
			return;
		}
		// Events arrive on the GameApi thread, so the views are touched on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				UiHelper.hideProgress(contentFrame);
				Toast.makeText(ComposeTopic.this, e.failed ? (String) e.data : Res
						.getString("wy_toast_post_topic_successful"), Toast.LENGTH_SHORT).show();
				// On failure the server's message is shown and the form stays open, so the user
				// can correct it and send again.
				if (!e.failed) {
					finish();
				}
			}
		});
	}
}
