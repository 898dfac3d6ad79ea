/*
 * Lets the user pick players from the list that GameApi.getFollowings returns for the current user
 * and send them an invitation with an editable message. loadData stores the request id, and
 * onGameEvent appends the matching reply to friends on the UI thread and redraws. If that request
 * fails, the screen shows the server message and closes. Tapping a friend row toggles that player
 * in selectedFriends. The send button joins the selected ids into one string for
 * GameApi.sendInvitation, and a successful reply closes the screen. While friends is empty the
 * list shows a single help row that opens user search.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class running initState before setupList and loadData, so friends and
 * selectedFriends exist before the adapter or any reply touches them.
 */
public class ShareGame extends SingleListActivity {
    private String appName;
    private EditText messageInput;
    /**
     * Empty until the first matching reply, and only ever appended to; while empty, the list shows
     * the help row.
     */
    private List<Player> friends;
    /**
     * Used as a set: each selected player maps to itself. Membership drives both the checkbox
     * state and the ids sent with the invitation.
     */
    private Map<Player, Player> selectedFriends;

    /**
     * Holds the id of the latest request; onGameEvent ignores any event whose requestId differs, so a
     * stale friend-list reply cannot land after an invitation has been sent.
     */
    private long requestId;

    @Override
    protected int getLayoutResId() {
        return Res.getLayoutResId("wy_activity_share_game");
    }

    @Override
    protected int getItemType(int position) {
        // Every position is a friend row unless the list is empty, in which case position 0 is the
        // single help row that getItemCount counts.
        if (friends.isEmpty()) {
            return HELP_CELL_TYPE;
        }

        return FRIEND_CELL_TYPE;
    }

    @Override
    protected View getItemView(int type, int position, View convertView, ViewGroup parent) {
        View view = null;
        switch (type) {
            case HELP_CELL_TYPE:
                view = buildHelpView(convertView, parent, (String)getItemAt(position));
                break;
            case FRIEND_CELL_TYPE:
                view = bindFriendView(convertView, parent, (Player)getItemAt(position));
                break;
            default: throw new IllegalArgumentException("Unknown cell tag!");
        }
        return view;
    }

    private View bindFriendView(View convertView, ViewGroup parent, Player p) {
        View view;
        ViewHolder holder;
        // A recycled view is reused only if its holder was built as a friend row. A help-row view
        // is inflated again, because its holder lacks the checkbox and image fields set below.
        if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == FRIEND_CELL_TYPE) {
            view = convertView;
        } else {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_checkbox_friend"), null);
            holder = new ViewHolder();
            holder.viewType = FRIEND_CELL_TYPE;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
            holder.detailView = (TextView) view.findViewById(Res.id.wy_text3);
            holder.checkBox = (CheckBox) view.findViewById(Res.id.wy_checkbox);
            holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
            holder.thumbnail = (ImageView) view.findViewById(Res.id.wy_image2);
            view.setTag(holder);
        }
        holder = (ViewHolder) view.getTag();
        holder.titleView.setText(p.getName());
        // The subtitle is shown only when status equals 1; any other value hides it.
        holder.subtitleView.setVisibility(p.getStatus() == 1 ? View.VISIBLE : View.GONE);

        // A null or empty last-played value hides the detail line; otherwise the value is
        // formatted into the localized label.
        if (TextUtils.isEmpty(p.getLastPlayed())) {
            holder.detailView.setVisibility(View.GONE);
        } else {
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setText(String.format(Res.getString("wy_share_game_label_last_played_x"), p.getLastPlayed()));
        }
        // The checked state is recomputed from selectedFriends on every bind, so a recycled row
        // never keeps the check of the player it showed before.
        holder.checkBox.setChecked(selectedFriends.containsKey(p));
        holder.icon.setImageResource(UiHelper.getIconResId(p.getIconType()));
        // The portrait goes through the base class imageCache under the p_ prefix and the player
        // id; onDestroy recycles that cache.
        holder.thumbnail.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", p.getId(), p.getAvatarUrl(), p.getDefaultPortrait()));
        return view;
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);

        // super has already read app_id, which sendInvitation later uses. appName must be set
        // here, before setupList formats it into the default message.
        appName = intent.getStringExtra("app_name");
    }

    @Override
    public void onGameEvent(GameEvent event) {
        switch (event.type) {
            case 24:
                // Replies to any other request are dropped.
                if (requestId == event.requestId) {
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without the friend list the screen has nothing to offer, so a
                                // failure shows the server message and closes.
                                Toast.makeText(ShareGame.this, (String)event.data, Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                    } else {
                        // The list the adapter reads changes on the UI thread only.
                        List<Player> newFriends = (List<Player>)event.data;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appends rather than replaces, so friends grows with each
                                // matching reply. If it stays empty, the help row remains.
                                friends.addAll(newFriends);
                                refreshList();
                                UiHelper.hideProgress(contentFrame);
                            }
                        });
                    }
                }
                break;
            case 35:
                // By now requestId may hold the id returned by sendInvitation in onClick, so only
                // the invitation's reply passes this check.
                if (event.requestId == requestId) {
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed invitation keeps the screen open with the selection
                                // intact so the user can send again; only the progress shown in
                                // onClick is removed.
                                UiHelper.hideProgress(contentFrame);
                                Toast.makeText(ShareGame.this, (String)event.data, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShareGame.this, Res.getString("wy_toast_app_invitation_sent"), Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                    }
                }
                break;
        }
    }

    protected Object getItemAt(int position) {
        if (friends.isEmpty()) {
            // The help text is returned as the item so getItemView can cast it to String for the help
            // cell.
            return Res.getString("wy_share_game_label_you_have_no_friends");
        }
        // A position maps straight into friends, because no header or load row comes before the
        // friend rows.
        return friends.get(position);
    }

    @Override
    protected void loadData() {
        // The returned id is what onGameEvent matches the friend-list reply against.
        requestId = GameApi.getFollowings(WiGame.getCurrentUserId());
    }

    @Override
    protected void initState() {
        // super.initState calls readIntent first, so appId and appName are set before the lists
        // are created.
        super.initState();

        friends = new ArrayList<Player>();
        selectedFriends = new HashMap<Player, Player>();
    }

    @Override
    protected void bindViews() {
        Button bt = (Button) findViewById(Res.id.wy_button);
        bt.setOnClickListener(this);

        bt = (Button) findViewById(Res.id.wy_button2);
        bt.setOnClickListener(this);
    }

    @Override
    protected int getItemCount() {
        if (friends.isEmpty()) {
            // An empty list still counts one row: the help row.
            return 1;
        }
        return friends.size();
    }

    @Override
    protected int getLoadedCount() {
        // Only real friends count as loaded, so the help row never enters the paging arithmetic.
        return friends.size();
    }

    @Override
    protected boolean isPagingEnabled() {
        // With paging off, the base class creates no AsyncLoader; this list has no load-more row.
        return false;
    }

    @Override
    protected void setupList() {
        // super.setupList finds contentFrame, binds the buttons and attaches the adapter.
        super.setupList();

        messageInput = (EditText) findViewById(Res.id.wy_edit);
        // A missing app_name extra is formatted by String.format as the text null.
        messageInput.setText(String.format(Res.getString("wy_label_join_this_game"), appName));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == Res.id.wy_button) {
            // An empty selection only shows a toast and sends nothing.
            if (!selectedFriends.isEmpty()) {
                UiHelper.showProgress(contentFrame);
                // comma separated ids of the selected friends
                StringBuilder buf = new StringBuilder();
                for (Map.Entry<Player, Player> entry : selectedFriends.entrySet()) {
                    buf.append(entry.getKey().getId()).append(',');
                }
                // Example: selected ids 7 and 9 build "7,9,", and the trailing comma is dropped to
                // give "7,9". The order follows HashMap iteration, not list order.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                // The trimmed message and the id string go out with appId from the intent, and the
                // returned id is what the invitation reply must match.
                requestId = GameApi.sendInvitation(appId, messageInput.getText().toString().trim(), buf.toString());
            } else {
                Toast.makeText(this, Res.getString("wy_share_game_toast_select_one_friend_at_least"), Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == Res.id.wy_button2) {
            finish();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int type = getItemType(position);
        switch (type) {
            case HELP_CELL_TYPE:
                // The help row opens user search as a child activity with no extras.
                WiGame.activityLauncher.startChildActivity(SearchUser.class, null);
                break;
            case FRIEND_CELL_TYPE:
                Player p = (Player)getItemAt(position);
                // Toggles membership, then redraws so the checkbox reflects it. Nothing is sent
                // until the send button is pressed.
                if (selectedFriends.containsKey(p)) {
                    selectedFriends.remove(p);
                } else {
                    selectedFriends.put(p, p);
                }
                refreshList();
                break;
        }
    }
}
