/*
 * The screen registers with EventBus in onCreate and unregisters in onDestroy. A tap on the
 * recharge button parses the typed amount and sends GameApi.recharge, keeping the returned id.
 * Only the type-86 event with that id is handled, on the UI thread. On success the screen either
 * shows the balance again or, when it was opened from a purchase, starts PurchaseDialog again and
 * finishes.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;

/**
 * Buys coins through billing. Opened from PurchaseDialog ("from_purchase"), it reopens that
 * purchase with its extras ("purchase_extra") once paid.
 */
public class Recharge extends Activity implements View.OnClickListener, EventListener {
	private TextView balanceView;
	private EditText coinsEdit;
	private Button rechargeButton;
	/**
	 * onClick writes this field on the UI thread, while onGameEvent reads it before switching to
	 * the UI thread, so the read may happen on another thread.
	 */
	private volatile long requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(WiGame.screenOrientation);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutResId("wy_activity_recharge"));
		balanceView = (TextView) findViewById(Res.getViewId("wy_tv_my_coins"));
		coinsEdit = (EditText) findViewById(Res.getViewId("wy_edit"));
		rechargeButton = (Button) findViewById(Res.getViewId("wy_b_recharge"));
		rechargeButton.setOnClickListener(this);
		findViewById(Res.getViewId("wy_b_close")).setOnClickListener(this);
		// The balance is taken from the current player when the screen opens.
		showBalance();
		EventBus.getInstance().addEventListener(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getInstance().removeEventListener(this);
		super.onDestroy();
	}

	private void showBalance() {
		balanceView.setText(String.format(Res.getString("wy_label_my_balance"), WiGame.getCurrentPlayer().getCoins()));
	}

	public void onClick(View v) {
		if (v.getId() == Res.getViewId("wy_b_close")) {
			finish();
			return;
		}
		// Any result of zero or less, such as typing 0, is refused with a toast and sends nothing.
		int coins = UiHelper.parseInt(coinsEdit.getText().toString());
		if (coins <= 0) {
			Toast.makeText(this, Res.getStringId("wy_toast_please_input_recharge_amount"), Toast.LENGTH_SHORT).show();
		} else {
			// The button stays disabled until the matching reply arrives, which blocks a second
			// request while one is pending.
			rechargeButton.setEnabled(false);
			requestId = GameApi.recharge(coins);
		}
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		if (e.type != 86 || e.requestId != requestId) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// The button is enabled again before either branch runs, so the user can retry
				// after a failure.
				rechargeButton.setEnabled(true);
				if (e.failed) {
					Toast.makeText(Recharge.this, (String) e.data, Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(Recharge.this, Res.getStringId("wy_label_recharge_request_fulfilled"), Toast.LENGTH_SHORT).show();
				if (getIntent().getBooleanExtra("from_purchase", false)) {
					Intent intent = new Intent(Recharge.this, PurchaseDialog.class);
					Bundle extras = getIntent().getBundleExtra("purchase_extra");
					// Without purchase_extra, PurchaseDialog still opens, just with no extras.
					if (extras != null) {
						intent.putExtras(extras);
					}
					startActivity(intent);
					finish();
				} else {
					// The screen stays open and rereads the current player's coins into the label.
					showBalance();
				}
			}
		});
	}
}
