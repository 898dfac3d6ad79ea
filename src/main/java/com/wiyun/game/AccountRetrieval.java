/*
 * Runs a form that binds the current player to an email or username with a password, then closes.
 * onCreate reads three intent flags, registers with the event bus and fills the form from the
 * current player. Submit checks the fields in a fixed order and calls GameApi.bindAccount with
 * hashed passwords while a progress panel shows. The result comes back as event type 21 in
 * onGameEvent. A failure shows a toast and leaves the form open; a success records the email or
 * username on the player, marks it bound and closes. The force flag hides skip and swallows the
 * back key.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.crypto.PasswordEncoder;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.Player;

public class AccountRetrieval extends Activity implements View.OnClickListener, EventListener {
    private EditText usernameInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    private ViewGroup mainPanel;
    private View progressPanel;

    /**
     * When true, both skipping and a successful bind call WiGame.notifyLoginComplete before the
     * screen closes.
     */
    private boolean processPending;
    /**
     * When true, the skip button is hidden and the back key is consumed, so only a successful bind
     * closes the screen.
     */
    private boolean force;
    /**
     * Selects between WiGame.embeddedOrientation and WiGame.screenOrientation in onCreate.
     */
    private boolean embedded;

    /**
     * Set on a back key-down under force, so onKeyUp consumes the matching key-up as well.
     */
    private boolean backKeyDown;

    /**
     * Pairs with the removal in onDestroy, so the bus stops calling this activity once it is gone.
     */
    private void registerListener() {
        EventBus.getInstance().addEventListener(this);
    }

    private void initViews() {
        // Views are looked up by name through Res, so the layout must define each of these ids.
        mainPanel = (ViewGroup) findViewById(Res.getViewId("wy_ll_main_panel"));
        progressPanel = findViewById(Res.getViewId("wy_ll_progress_panel"));

        usernameInput = (EditText) findViewById(Res.getViewId("wy_et_username"));
        oldPasswordInput = (EditText) findViewById(Res.getViewId("wy_et_old_password"));
        newPasswordInput = (EditText) findViewById(Res.getViewId("wy_et_new_password"));
        confirmPasswordInput = (EditText) findViewById(Res.getViewId("wy_et_confirm_password"));

        final Player player = WiGame.getCurrentPlayer();
        // The old-password field and its label are shown only for a player who already has a
        // password; onClick requires that field in the same case only.
        oldPasswordInput.setVisibility(player.hasPassword() ? View.VISIBLE : View.GONE);
        final TextView tvOldPassword = (TextView) findViewById(Res.getViewId("wy_tv_old_password"));
        tvOldPassword.setVisibility(player.hasPassword() ? View.VISIBLE : View.GONE);
        final TextView tvNewPassword = (TextView) findViewById(Res.getViewId("wy_tv_new_password"));
        // The label reads either "new password" or plain "password", depending on whether a
        // password exists.
        tvNewPassword
                .setText(player.hasPassword() ? Res.getString("wy_label_new_password_colon") : Res.getString("wy_label_password_colon"));

        // Email is preferred over username for the prefill; if both are empty the field stays
        // blank.
        if (!TextUtils.isEmpty(player.getEmail())) {
            usernameInput.setText(player.getEmail());
        } else if (!TextUtils.isEmpty(player.getUsername())) {
            usernameInput.setText(player.getUsername());
        }

        Button btn = (Button) findViewById(Res.getViewId("wy_b_submit"));
        btn.setOnClickListener(this);
        btn = (Button) findViewById(Res.getViewId("wy_b_skip"));
        btn.setOnClickListener(this);
        // force must already be read from the intent, which is why onCreate calls this after
        // reading the extras.
        btn.setVisibility(force ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onGameEvent(final GameEvent event) {
        // Only type 21, the bind result, is handled; other event types are ignored.
        switch (event.type) {
        case 21:
            if (event.failed) {
                // The event may arrive off the UI thread, so view changes are posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressPanel.setVisibility(View.INVISIBLE);
                        UiHelper.hideProgress(mainPanel);
                        Toast.makeText(AccountRetrieval.this, (String) event.data, Toast.LENGTH_SHORT).show();
                    }
                });
                // The screen stays open, so the player can correct the form and try again.
                break;
            } else {
                final Player player = WiGame.getCurrentPlayer();
                final String emailOrUsername = usernameInput.getText().toString().trim();
                final boolean isEmail = emailOrUsername.indexOf('@') != -1;
                if (isEmail) {
                    player.setEmail(emailOrUsername);
                } else {
                    player.setUsername(emailOrUsername);
                }
                player.setBound(true);
                GameApi.refreshUserInfo(WiGame.getCurrentUserId());
            }
            // Runs after a bind, so a pending process always completes before the screen closes.
            if (processPending) {
                WiGame.notifyLoginComplete();
            }
            finish();
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // View ids are resolved by name at runtime, so the buttons are told apart by comparison
        // rather than by a switch.
        int resId = view.getId();
        if (resId == Res.getViewId("wy_b_submit")) {
            String emailOrUsername = usernameInput.getText().toString().trim();
            final boolean isEmail = emailOrUsername.indexOf('@') != -1;
            String oldPass = oldPasswordInput.getText().toString();
            String newPass = newPasswordInput.getText().toString();
            String confirm = confirmPasswordInput.getText().toString();

            // Only the first failing check shows a toast; an empty new password with a different
            // confirm reports the empty new password.
            if (TextUtils.isEmpty(emailOrUsername)) {
                Toast.makeText(this, Res.getString("wy_toast_please_input_bound_info"), Toast.LENGTH_SHORT).show();
            } else if (isEmail && !UiHelper.isValidEmail(emailOrUsername)) {
                Toast.makeText(this, Res.getString("wy_toast_email_is_invalid"), Toast.LENGTH_SHORT).show();
            } else if (WiGame.getCurrentPlayer().hasPassword() && TextUtils.isEmpty(oldPass)) {
                Toast.makeText(this, Res.getString("wy_toast_old_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(newPass)) {
                Toast.makeText(this, Res.getString("wy_toast_new_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(confirm)) {
                Toast.makeText(this, Res.getString("wy_toast_confirm_password_cannot_be_empty"), Toast.LENGTH_SHORT)
                        .show();
            } else if (!newPass.equals(confirm)) {
                Toast.makeText(this, Res.getString("wy_toast_two_passwords_not_match"), Toast.LENGTH_SHORT).show();
            } else {
                // The progress panel stays visible until event 21 arrives.
                progressPanel.setVisibility(View.VISIBLE);
                UiHelper.showProgress(mainPanel);
                // Exactly one of the email and username arguments is non-null, and both passwords
                // are normalized and then hashed before they are sent.
                GameApi.bindAccount(isEmail ? emailOrUsername : null, isEmail ? null : emailOrUsername, PasswordEncoder
                        .hash(UiHelper.normalizePassword(oldPass)), PasswordEncoder.hash(UiHelper
                        .normalizePassword(newPass)));
            }
        } else if (resId == Res.getViewId("wy_b_skip")) {
            // Skipping closes the screen the same way a successful bind does, including the
            // pending notification.
            if (processPending) {
                WiGame.notifyLoginComplete();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Each missing extra defaults to false.
        processPending = intent.getBooleanExtra("process_pending", false);
        force = intent.getBooleanExtra("force", false);
        embedded = intent.getBooleanExtra("embedded", false);

        // The orientation and the no-title feature are set before setContentView, which the window
        // feature requires.
        setRequestedOrientation(embedded ? WiGame.embeddedOrientation : WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_account_retrieval"));
        registerListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeEventListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Under force, the first back key-down (repeat count 0) is consumed; without force the
        // default handling applies.
        if (force && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backKeyDown = true;
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The key-up is consumed only when the matching key-down was, so a back press never
        // reaches the default handling under force.
        if (force && keyCode == KeyEvent.KEYCODE_BACK && backKeyDown) {
            backKeyDown = false;
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }
}
