/*
 * Creates a new player. The screen takes a nickname, a gender and one of five stock portraits,
 * then chains three asynchronous steps. Submit calls GameApi.createUser. A type-2 event delivers a
 * token, which is passed to GameApi.login. A successful type-7 login uploads the chosen portrait
 * drawable and sets awaitingSave. The first type-15 change event then either opens
 * AccountRetrieval or calls WiGame.notifyLoginComplete, and closes the screen. Failures of steps 2
 * and 7 restore the form and show the error text. Listener registration happens in
 * readIntentExtras and is undone in onDestroy. The force extra hides Cancel and makes Back close
 * the host activity too.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.wiyun.game.event.ChangeListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;

public class Login extends Activity implements OnClickListener, ChangeListener, EventListener {
	/**
	 * Comes from the prompt_binding extra. If the new player is not bound, login ends in
	 * AccountRetrieval instead of notifying completion.
	 */
	private boolean promptBinding;
	private Button maleButton;
	private ImageButton portrait1;
	private ImageButton portrait2;
	private ImageButton portrait3;
	private ImageButton portrait4;
	private ImageButton portrait5;
	private EditText usernameInput;
	private Button femaleButton;
	private ViewGroup mainPanel;
	private View progressPanel;
	private View indicator;
	private View hook;
	private boolean embedded;
	private boolean force;
	private boolean backPressed;
	/**
	 * Ranges over 1 to 5 and starts at 1. It keeps its value when the gender changes.
	 */
	private int portraitIndex;
	private String token;
	/**
	 * Set after a successful login so that only the first following type-15 event finishes the
	 * flow.
	 */
	private boolean awaitingSave;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(WiGame.screenOrientation);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(Res.getLayoutResId("wy_activity_login"));
		
		readIntentExtras();
		bindViews();
	}
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		force = intent.getBooleanExtra("force", false);
		promptBinding = intent.getBooleanExtra("prompt_binding", false);
		embedded = intent.getBooleanExtra("embedded", false);
		
		portraitIndex = 1;
		
		// Both listeners stay registered until onDestroy, so every event type passes through the
		// switch statements below.
		EventBus.getInstance().addEventListener(this);
		EventBus.getInstance().addChangeListener(this);
	}

	private void bindViews() {
		maleButton = (Button) findViewById(Res.getViewId("wy_b_male"));
		femaleButton = (Button) findViewById(Res.getViewId("wy_b_female"));
		progressPanel = findViewById(Res.getViewId("wy_ll_progress_panel"));
		mainPanel = (ViewGroup) findViewById(Res.getViewId("wy_ll_main_panel"));
		usernameInput = (EditText) findViewById(Res.getViewId("wy_et_username"));
		indicator = findViewById(Res.getViewId("wy_iv_indicator"));
		hook = findViewById(Res.getViewId("wy_iv_hook"));
		portrait1 = (ImageButton) findViewById(Res.getViewId("wy_ib_portrait_1"));
		portrait2 = (ImageButton) findViewById(Res.getViewId("wy_ib_portrait_2"));
		portrait3 = (ImageButton) findViewById(Res.getViewId("wy_ib_portrait_3"));
		portrait4 = (ImageButton) findViewById(Res.getViewId("wy_ib_portrait_4"));
		portrait5 = (ImageButton) findViewById(Res.getViewId("wy_ib_portrait_5"));
		
		portrait1.setOnClickListener(this);
		portrait2.setOnClickListener(this);
		portrait3.setOnClickListener(this);
		portrait4.setOnClickListener(this);
		portrait5.setOnClickListener(this);
		
		// Male is the starting gender, which matches the "M" default in submit until Female is
		// tapped.
		maleButton.setSelected(true);
		maleButton.setOnClickListener(this);
		
		femaleButton = (Button) findViewById(Res.getViewId("wy_b_female"));
		femaleButton.setOnClickListener(this);
		
		Button b = (Button) findViewById(Res.getViewId("wy_b_cancel"));
		b.setOnClickListener(this);
		// In force mode the screen cannot be cancelled.
		b.setVisibility(force ? View.GONE : View.VISIBLE);
		
		b = (Button) findViewById(Res.getViewId("wy_b_submit"));
		b.setOnClickListener(this);
		
		b = (Button) findViewById(Res.getViewId("wy_b_use_bound_account"));
		b.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getInstance().removeEventListener(this);
		EventBus.getInstance().removeChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		switch (e.type) {
		case 2:
			if (e.failed) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						
						UiHelper.hideProgress(mainPanel);
						
						Toast.makeText(Login.this, (String) e.data, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// No UI is touched on this path, so login is called directly on the thread that
				// delivered the event.
				token = (String) e.data;
				GameApi.login(token);
			}
			break;
		case 7:
			if (e.failed) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressPanel.setVisibility(View.INVISIBLE);
						
						UiHelper.hideProgress(mainPanel);
						
						Toast.makeText(Login.this, (String) e.data, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				awaitingSave = true;
				String resKey;
				// The drawable name comes from the gender and the index. For example, female with
				// portrait 3 gives "wy_portrait_female_3".
				if (maleButton.isSelected()) {
					resKey = String.format("wy_portrait_male_%d", portraitIndex);
				} else {
					resKey = String.format("wy_portrait_female_%d", portraitIndex);
				}
				GameApi.uploadPortrait(UiHelper.decodeResource(Login.this, Res.getDrawableId(resKey)));
			}
			// Type-7 events get continueDispatch set to false whether login failed or not; type-2
			// events are left unchanged.
			e.continueDispatch = false;
			break;
		}
	}

	@Override
	public void onEventReceived(GameEvent e) {
		switch (e.type) {
		case 15:
			if (awaitingSave) {
				// Once: the login's own save event and the portrait's both come here.
				awaitingSave = false;
				// isBound is read from WiGame's current player, which is expected to exist once
				// login has succeeded.
				if (promptBinding && !WiGame.getCurrentPlayer().isBound()) {
					Intent i = new Intent(this, AccountRetrieval.class);
					i.putExtra("process_pending", true);
					i.putExtra("embedded", embedded);
					startActivity(i);
				} else {
					WiGame.notifyLoginComplete();
				}
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Res.getViewId("wy_b_male")) {
			maleButton.setSelected(true);
			femaleButton.setSelected(false);
			
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) indicator.getLayoutParams();
			// The indicator's left margin is given in dp and converted with the display density,
			// so it is -20dp under Male and 70dp under Female.
			layout.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -20, getResources().getDisplayMetrics());
			indicator.requestLayout();
			
			// Only the images change; the hook and portraitIndex stay on the same slot, now
			// showing the other gender's picture.
			portrait1.setImageResource(Res.getDrawableId("wy_portrait_male_1"));
			portrait2.setImageResource(Res.getDrawableId("wy_portrait_male_2"));
			portrait3.setImageResource(Res.getDrawableId("wy_portrait_male_3"));
			portrait4.setImageResource(Res.getDrawableId("wy_portrait_male_4"));
			portrait5.setImageResource(Res.getDrawableId("wy_portrait_male_5"));
		} else if (id == Res.getViewId("wy_b_female")) {
			maleButton.setSelected(false);
			femaleButton.setSelected(true);
			
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) indicator.getLayoutParams();
			layout.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
			indicator.requestLayout();
			
			portrait1.setImageResource(Res.getDrawableId("wy_portrait_female_1"));
			portrait2.setImageResource(Res.getDrawableId("wy_portrait_female_2"));
			portrait3.setImageResource(Res.getDrawableId("wy_portrait_female_3"));
			portrait4.setImageResource(Res.getDrawableId("wy_portrait_female_4"));
			portrait5.setImageResource(Res.getDrawableId("wy_portrait_female_5"));
		} else if (id == Res.getViewId("wy_b_cancel")) {
			this.finish();
		} else if (id == Res.getViewId("wy_b_submit")) {
			// The name is trimmed first, so input of only spaces counts as empty.
			String username = usernameInput.getText().toString().trim();
			if (TextUtils.isEmpty(username)) {
				Toast.makeText(this, Res.getStringId("wy_toast_nickname_cannot_be_empty"), Toast.LENGTH_SHORT).show();
			} else {
				// The progress panel stays up until a failure event hides it, or the flow finishes
				// the activity.
				progressPanel.setVisibility(View.VISIBLE);
				
				UiHelper.showProgress(mainPanel);
				
				GameApi.createUser(username, maleButton.isSelected() ? "M" : "F");
			}
		} else if (id == Res.getViewId("wy_b_use_bound_account")) {
			// The force, prompt_binding and embedded flags are passed on, so the other account
			// screen ends the flow the same way, and this screen closes.
			Intent intent = new Intent(this, UseAnotherAccount.class);
			intent.putExtra("from_login", true);
			intent.putExtra("force", force);
			intent.putExtra("prompt_binding", promptBinding);
			intent.putExtra("embedded", embedded);
			startActivity(intent);
			finish();
		} else if (id == Res.getViewId("wy_ib_portrait_1")) {
			selectPortrait(1);
		} else if (id == Res.getViewId("wy_ib_portrait_2")) {
			selectPortrait(2);
		} else if (id == Res.getViewId("wy_ib_portrait_3")) {
			selectPortrait(3);
		} else if (id == Res.getViewId("wy_ib_portrait_4")) {
			selectPortrait(4);
		} else if (id == Res.getViewId("wy_ib_portrait_5")) {
			selectPortrait(5);
		}
	}

	private void selectPortrait(int i) {
		portraitIndex = i;
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) hook.getLayoutParams();
		// The hook moves 50dp per slot from 40dp: slot 1 is 40dp, slot 3 is 140dp and slot 5 is
		// 240dp.
		layout.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 + (portraitIndex - 1) * 50, getResources().getDisplayMetrics());
		hook.requestLayout();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In force mode the first Back press-down is consumed and only recorded. Repeats and
		// non-force presses go to the default handling.
		if (force && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        backPressed = true;
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back in force mode closes this screen and, when WiGame's context is an Activity, that
		// activity as well. It needs a press-down recorded by onKeyDown.
		if (force && keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
			backPressed = false;
			
			finish();
			if (WiGame.getContext() instanceof Activity) {
				((Activity) WiGame.getContext()).finish();
			}
			
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false means the search key does nothing on this screen.
		return false;
	}

}
