/*
 * Shows the current player's name with one button that unbinds that account. A click shows
 * progress over the content and calls GameApi.unbindAccount with the current user id; the type 3
 * reply shows the server message on failure or a fixed notice on success, and closes the screen in
 * both cases. The event listener is added in onCreate and removed in onDestroy, which also hides
 * any progress left showing.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;

/**
 * Unbinds the current account
 *
 */
public class UnbindAccount extends Activity implements View.OnClickListener, EventListener {
    private FrameLayout contentRoot;
    private TextView accountLabel;

    private void registerListener() {
        EventBus.getInstance().addEventListener(this);
    }

    private void initViews() {
        contentRoot = (FrameLayout)findViewById(android.R.id.content);
        accountLabel = (TextView)findViewById(Res.id.wy_text);
        accountLabel.setText(String.format(Res.getString("wy_label_current_account_is_x"), WiGame.getCurrentPlayer().getName()));

        Button btn = (Button)findViewById(Res.id.wy_button);
        btn.setOnClickListener(this);
    }

    @Override
    public void onGameEvent(final GameEvent e) {
        switch (e.type) {
        // Both outcomes close the screen; only the toast text differs.
        case 3:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UnbindAccount.this, (String)e.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UnbindAccount.this, Res.getStringId("wy_toast_account_is_removed"), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.id.wy_button) {
            UiHelper.showProgress(contentRoot);
            GameApi.unbindAccount(WiGame.getCurrentUserId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_unbind_account"));
        // Listener is added before the button exists, so no reply can be missed.
        registerListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Progress is hidden before the listener is removed and the activity goes away.
        UiHelper.hideProgress(contentRoot);
        EventBus.getInstance().removeEventListener(this);
        super.onDestroy();
    }

}
