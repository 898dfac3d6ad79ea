/*
 * Lists the player's bound accounts so one can be picked to log in with, and offers buttons to use
 * another bound account, start a new account or cancel. Rows come from the "bound_users" intent
 * extra, or, when that is missing or empty, from a GameApi.getBoundUsers request whose reply
 * arrives as event type 4 and is matched by pendingRequestId. Tapping a row calls
 * GameApi.switchAccount, whose reply arrives as event type 7; success only sets pendingFinish, and
 * the screen closes when a type 15 event is later received while that flag is set. Event handlers
 * post every view and list change through runOnUiThread.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Switch the other account or register new one
 *
 */
public class SwitchAccount extends SingleListActivity {
    /**
     * Rows of the list. Filled once from the intent or from the type 4 reply; its emptiness also
     * decides whether data is fetched on create and whether Back is intercepted.
     */
    private List<Player> accounts;
    /**
     * Set by a successful type 7 reply; onEventReceived only acts on type 15 once it is true.
     */
    private boolean pendingFinish;
    /**
     * Id returned by getBoundUsers; type 4 events with any other request id are ignored.
     */
    private long pendingRequestId;
    private ViewGroup mainPanel;
    private View progressPanel;
    private TextView progressHint;
    private Button newAccountButton;
    /**
     * From the "force" extra. With no accounts listed it makes Back close this screen and the
     * WiGame context activity, and it is passed to Login when the reply is a String.
     */
    private boolean forceEnabled;
    /**
     * Forwarded to Login and UseAnotherAccount, and after a switch decides whether
     * AccountRetrieval opens for an unbound player.
     */
    private boolean promptBinding;
    /**
     * Assigned only in getDefaultOrientation and false until that runs; it hides the new-account
     * button, forces portrait and is forwarded to every activity started here.
     */
    private boolean embedded;
    /**
     * Set by the first Back key-down so onKeyUp acts only on a press that began on this screen.
     */
    private boolean exitPending;

    @Override
    protected void initState() {
        super.initState();
        accounts = new ArrayList<Player>();

        // A null or empty extra leaves accounts empty, which makes loadOnPostCreate return true so
        // loadData asks the server.
        ArrayList<Player> boundUsers = getIntent().getParcelableArrayListExtra("bound_users");
        if (boundUsers != null && !boundUsers.isEmpty()) {
            accounts.addAll(boundUsers);
        }
    }

    @Override
    protected boolean loadOnPostCreate() {
        // Fetch from the server only when the intent supplied no accounts.
        return accounts.isEmpty();
    }

    @Override
    protected int getLayoutResId() {
        return Res.getLayoutResId("wy_activity_switch_account");
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        forceEnabled = intent.getBooleanExtra("force", false);
        promptBinding = intent.getBooleanExtra("prompt_binding", false);
    }

    @Override
    protected void bindViews() {
        Button b = (Button)findViewById(Res.getViewId("wy_b_use_bound_account"));
        b.setOnClickListener(this);

        b = (Button)findViewById(Res.getViewId("wy_b_cancel"));
        b.setOnClickListener(this);

        b = (Button)findViewById(Res.getViewId("wy_b_new_account"));
        b.setOnClickListener(this);
    }

    @Override
    protected boolean registersForEvents() {
        return true;
    }

    @Override
    protected void setupList() {
        super.setupList();

        mainPanel = (ViewGroup)findViewById(Res.getViewId("wy_ll_main_panel"));
        progressPanel = findViewById(Res.getViewId("wy_ll_progress_panel"));
        progressHint = (TextView)findViewById(Res.getViewId("wy_tv_progress_hint"));

        newAccountButton = (Button)findViewById(Res.getViewId("wy_b_new_account"));
        // Reads embedded as set by getDefaultOrientation; if that has not run yet, the field is
        // false and the button stays visible.
        newAccountButton.setVisibility(embedded ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void loadData() {
        // Dims the main panel and shows the checking hint; the returned request id is kept so
        // onGameEvent can match the reply.
        UiHelper.showProgress(mainPanel);
        progressPanel.setVisibility(View.VISIBLE);
        progressHint.setText(Res.getStringId("wy_progress_checking_account"));
        pendingRequestId = GameApi.getBoundUsers();
    }

    @Override
    protected boolean shouldShowProgress() {
        // Progress is shown by loadData through its own panel instead.
        return false;
    }

    @Override
    protected boolean usesFixedOrientation() {
        return true;
    }

    @Override
    protected boolean isPagingEnabled() {
        // The full bound-user list arrives in one reply, so there is no load-next row.
        return false;
    }

    @Override
    protected int getLoadedCount() {
        return accounts.size();
    }

    @Override
    protected int getItemCount() {
        // One row per account with no extra help or load-next row, so an empty list shows nothing.
        return accounts.size();
    }

    @Override
    protected int getDefaultOrientation() {
        // Side effect: this is where the embedded extra is read into its field.
        embedded = getIntent().getBooleanExtra("embedded", false);
        return embedded ? WiGame.ORIENTATION_PORTRAIT : WiGame.ORIENTATION_AUTO;
    }

    @Override
    protected int getItemType(int position) {
        // Every row is an account row; 13 is the only type getItemView accepts.
        return 13;
    }

    protected Object getListItem(int position) {
        return accounts.get(position);
    }

    @Override
    protected View getItemView(int itemType, int position,
            View convertView, ViewGroup parent) {
        switch (itemType) {
        case 13:
            return getAccountView(convertView, parent, (Player)getListItem(position));
        default:
            throw new IllegalArgumentException("unknown tag");
        }
    }

    private View getAccountView(View convertView, ViewGroup parent, Player account) {
        View v;
        // Inflates a new row when there is nothing to recycle or the recycled row's holder is not
        // of type 13; otherwise the holder's views are reused.
        if (convertView == null || ((ViewHolder)convertView.getTag()).viewType != 13) {
            v = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_account"), null);
            ViewHolder h = new ViewHolder();
            h.viewType = 13;
            h.titleView = (TextView)v.findViewById(Res.getViewId("wy_tv_name"));
            h.subtitleView = (TextView)v.findViewById(Res.getViewId("wy_tv_hint"));
            h.detailView = (TextView)v.findViewById(Res.getViewId("wy_tv_honor"));
            h.icon = (ImageView)v.findViewById(Res.getViewId("wy_iv_portrait"));
            v.setTag(h);
        } else {
            v = convertView;
        }

        ViewHolder h = (ViewHolder)v.getTag();

        h.titleView.setText(account.getName());
        if (TextUtils.isEmpty(account.getLastPlayed())) {
            // The subtitle is hidden for accounts with no last-played text and shown again when a
            // recycled row is reused for an account that has one.
            h.subtitleView.setVisibility(View.GONE);
        } else {
            h.subtitleView.setVisibility(View.VISIBLE);
            h.subtitleView.setText(String.format(Res.getString("wy_label_last_played_x"), account.getLastPlayed()));
        }
        h.detailView.setText(String.valueOf(account.getHonor()));
        h.icon.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", account.getId(), account.getAvatarUrl(), account.getDefaultPortrait()));

        return v;
    }

    @Override
    public void onGameEvent(final GameEvent e) {
        switch (e.type) {
        // Reply to switchAccount. Failure restores the panels and shows the server message;
        // success only marks pendingFinish, and closing waits for a type 15 event.
        case 7:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.hideProgress(mainPanel);
                        progressPanel.setVisibility(View.INVISIBLE);
                        Toast.makeText(SwitchAccount.this, (String)e.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                pendingFinish = true;
            }
            e.continueDispatch = false;
            break;
        case 4:
            // Ignores replies to other requests. A failed fetch leaves nothing to show, so the
            // message is shown and the screen closes.
            if (e.requestId == pendingRequestId) {
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SwitchAccount.this, (String)e.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }

                // A String payload instead of a list sends the user to Login, forwarding
                // promptBinding and embedded, and force only when it is true.
                if (e.data instanceof String) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SwitchAccount.this, Login.class);
                            intent.putExtra("prompt_binding", promptBinding);
                            intent.putExtra("embedded", embedded);
                            if (forceEnabled) {
                                intent.putExtra("force", true);
                            }
                            startActivity(intent);
                            finish();
                        }
                    });
                    return;
                }

                // Any other payload is treated as the player list; a payload of another type fails
                // this cast.
                @SuppressWarnings("unchecked")
                List<Player> users = (List<Player>) e.data;
                // The list the adapter reads changes on the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        accounts.addAll(users);
                        UiHelper.hideProgress(mainPanel);
                        progressPanel.setVisibility(View.INVISIBLE);

                        refreshList();
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onEventReceived(GameEvent e) {
        switch (e.type) {
        case 15:
            // Type 15 closes the screen only after a successful switch. With promptBinding set and
            // the new current player unbound, AccountRetrieval opens with process_pending;
            // otherwise login completion is reported.
            if (pendingFinish) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (promptBinding && !WiGame.getCurrentPlayer().isBound()) {
                            Intent intent = new Intent(SwitchAccount.this, AccountRetrieval.class);
                            intent.putExtra("process_pending", true);
                            intent.putExtra("embedded", embedded);
                            startActivity(intent);
                        } else {
                            WiGame.notifyLoginComplete();
                        }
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

        // Each navigation button starts its target and then closes this screen; Cancel only closes
        // it.
        if (id == Res.getViewId("wy_b_use_bound_account")) {
            Intent intent = new Intent(SwitchAccount.this, UseAnotherAccount.class);
            intent.putExtra("from_login", false);
            intent.putExtra("prompt_binding", promptBinding);
            intent.putExtra("embedded", embedded);
            startActivity(intent);
            finish();
        } else if (id == Res.getViewId("wy_b_cancel")) {
            finish();
        } else if (id == Res.getViewId("wy_b_new_account")) {
            Intent intent = new Intent(SwitchAccount.this, Login.class);
            intent.putExtra("prompt_binding", promptBinding);
            intent.putExtra("embedded", embedded);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key-down only with an empty list and force set; repeat count 0
        // limits this to the first down event of a press.
        if (accounts.isEmpty() && forceEnabled && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitPending = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts only when the matching key-down set exitPending, which is cleared first, then
        // closes this screen and, if the WiGame context is an Activity, that one too.
        if (accounts.isEmpty() && forceEnabled && keyCode == KeyEvent.KEYCODE_BACK && exitPending) {
            exitPending = false;

            //finish self
            finish();

            //and finish the parent activity too
            if (WiGame.getContext() instanceof Activity) {
                ((Activity)WiGame.getContext()).finish();
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
        case 13:
            UiHelper.showProgress(mainPanel);
            progressPanel.setVisibility(View.VISIBLE);
            // Shows the logging-in hint over the dimmed panel until the type 7 reply hides it on
            // failure.
            progressHint.setText(Res.getStringId("wy_progress_logging_in"));
            // The result arrives as event type 7 in onGameEvent.
            GameApi.switchAccount(((Player)getListItem(position)).getId());
            break;
        }
    }
}
