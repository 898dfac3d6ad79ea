/*
 * Lets the user sign in with a different account by typing a user name or e-mail and a password.
 * On submit, the input is checked and then sent to GameApi.verifyAccount. A successful verify
 * event triggers GameApi.login with the returned player's id, and a successful login sets
 * pendingFinish. The later change event of type 15 then either opens AccountRetrieval or calls
 * WiGame.notifyLoginComplete before the activity finishes. Cancel, or Back when force is set,
 * returns to Login or SwitchAccount. Listeners are registered in onCreate and removed in
 * onDestroy.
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
import android.widget.Toast;

import com.wiyun.game.event.ChangeListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.crypto.PasswordEncoder;
import com.wiyun.game.model.data.Player;

public class UseAnotherAccount extends Activity implements View.OnClickListener, ChangeListener, EventListener {
    private EditText usernameInput;
    private EditText passwordInput;
    private View progressPanel;
    private ViewGroup mainPanel;
    private int progressTag;
    /**
     * Chooses the screen that startLoginOrSwitch returns to: Login when true, SwitchAccount when
     * false.
     */
    private boolean fromLogin;
    /**
     * When true, Back is handled here and routed through startLoginOrSwitch instead of the default
     * handling.
     */
    private boolean force;
    /**
     * Set on the first Back key-down and consumed on key-up, so a release without a matching press
     * here does nothing.
     */
    private boolean backPressed;
    /**
     * Set only by a successful login event. onEventReceived reads it to tell its own login apart
     * from other change events.
     */
    private boolean pendingFinish;
    private boolean promptBinding;
    private boolean embedded;

    /**
     * Registers on both event channels of the shared bus. This must be paired with the removals in
     * onDestroy, or the bus keeps delivering to a finished activity.
     */
    private void registerListeners() {
        progressTag = 1;
        EventBus.getInstance().addEventListener(this);
        EventBus.getInstance().addChangeListener(this);
    }

    private void bindViews() {
        // Views are found by resource name through Res. This works only after setContentView,
        // which is why onCreate calls it last.
        progressPanel = findViewById(Res.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(Res.getViewId("wy_ll_main_panel"));
        usernameInput = (EditText) findViewById(Res.getViewId("wy_et_username"));
        passwordInput = (EditText) findViewById(Res.getViewId("wy_et_password"));

        Button cancelButton = (Button) findViewById(Res.getViewId("wy_b_cancel"));
        cancelButton.setOnClickListener(this);

        Button submitButton = (Button) findViewById(Res.getViewId("wy_b_submit"));
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.getViewId("wy_b_submit")) {
            String ident = usernameInput.getText().toString().trim();
            boolean isEmail = ident.indexOf('@') != -1;
            String password = passwordInput.getText().toString().trim();
            // Checks run in order and the first failure only shows a toast. Nothing is sent until
            // the identifier is non-empty, a valid e-mail if it has '@', and the password is
            // non-empty.
            if (TextUtils.isEmpty(ident)) {
                Toast.makeText(this, Res.getStringId("wy_toast_please_input_bound_info"), Toast.LENGTH_SHORT).show();
            } else if (isEmail && !UiHelper.isValidEmail(ident)) {
                Toast.makeText(this, Res.getStringId("wy_toast_email_is_invalid"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, Res.getStringId("wy_toast_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else {
                // The progress UI stays up until a failure branch in onGameEvent hides it. On
                // success the activity finishes instead.
                progressPanel.setVisibility(View.VISIBLE);
                UiHelper.showProgress(mainPanel);

                // The password is normalized and then hashed before it is sent. Plain text never
                // leaves this method.
                password = UiHelper.normalizePassword(password);
                password = PasswordEncoder.hash(password);
                // the identifier is sent as e-mail or as user name, never both
                GameApi.verifyAccount(isEmail ? ident : null, isEmail ? null : ident, password);
            }
        } else if (id == Res.getViewId("wy_b_cancel")) {
            startLoginOrSwitch();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        fromLogin = i.getBooleanExtra("from_login", false);
        force = i.getBooleanExtra("force", false);
        promptBinding = i.getBooleanExtra("prompt_binding", false);
        embedded = i.getBooleanExtra("embedded", false);

        // The orientation is taken from WiGame, using a separate value when the screen is
        // embedded.
        if (embedded) {
            setRequestedOrientation(WiGame.embeddedOrientation);
        } else {
            setRequestedOrientation(WiGame.screenOrientation);
        }

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Res.getLayoutResId("wy_activity_use_another_account"));

        registerListeners();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeEventListener(this);
        EventBus.getInstance().removeChangeListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Only the first key-down (repeat count 0) arms backPressed. Auto-repeat events from a
        // held key go to the default handler.
        if (force && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (force && keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            startLoginOrSwitch();
            finish();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    private void startLoginOrSwitch() {
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above the target if it is already on the back
        // stack, so returning does not stack a second copy.
        Intent intent = new Intent(this, fromLogin ? Login.class : SwitchAccount.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // SwitchAccount also gets the bound user list when WiGame has one, and Login also gets
        // force. Both targets receive embedded and promptBinding.
        if (!fromLogin) {
            if (WiGame.boundUsers != null) {
                intent.putExtra("bound_users", WiGame.boundUsers);
            }
            intent.putExtra("embedded", embedded);
            intent.putExtra("prompt_binding", promptBinding);
        }
        if (fromLogin) {
            intent.putExtra("force", force);
            intent.putExtra("prompt_binding", promptBinding);
            intent.putExtra("embedded", embedded);
        }

        startActivity(intent);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search on this screen.
        return false;
    }

    @Override
    public void onGameEvent(final GameEvent ev) {
        // Events may arrive off the UI thread, so view changes are posted with runOnUiThread. On
        // failure ev.data is the message string, and on a verify success it is the Player.
        switch (ev.type) {
            // account verified: log in as the returned player
            case 6: {
                if (ev.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.hideProgress(mainPanel);
                            Toast.makeText(UseAnotherAccount.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    final Player user = (Player) ev.data;
                    // Only the id of the verified player is passed on. The login result comes back
                    // as event 7.
                    GameApi.login(user.getId());
                }
            }
            break;

            // logged in: finish once the user change arrives
            case 7: {
                if (ev.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.hideProgress(mainPanel);
                            Toast.makeText(UseAnotherAccount.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Finishing is deferred: the activity stays open until the change event of
                    // type 15 arrives.
                    pendingFinish = true;
                }
                // Stops other listeners from seeing this login result. The continueDispatch flag is
                // cleared on success and failure alike.
                ev.continueDispatch = false;
            }
            break;
        }
    }

    @Override
    public void onEventReceived(GameEvent ev) {
        switch (ev.type) {
            case 15: {
                // Type 15 events that arrive before this screen's own login succeeded are ignored.
                if (pendingFinish) {
                    // With promptBinding, a logged-in player who is not bound is sent on to
                    // AccountRetrieval. Otherwise the game is told that login is complete.
                    if (promptBinding && !WiGame.getCurrentPlayer().isBound()) {
                        Intent intent = new Intent(this, AccountRetrieval.class);
                        intent.putExtra("process_pending", true);
                        intent.putExtra("embedded", embedded);
                        startActivity(intent);
                    } else {
                        WiGame.notifyLoginComplete();
                    }
                    finish();
                }
            }
            break;
        }
    }
}
