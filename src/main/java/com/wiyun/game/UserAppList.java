/*
 * Shows a user's games and, on the viewer's own list, the game invitations they received, as a
 * two-tab paged list on top of TabListActivity. The base class asks this class for row counts, row
 * types and row views, and calls loadData to fetch the next page of 25 from GameApi. Replies come
 * back as events and are matched against requestId before they change the apps or invitations
 * lists. When another user's list is viewed, the tab bar is hidden and a header row at position 0
 * shifts the app rows down by one. Context menu actions read selectedPosition, send a request, and
 * handle its result in onEventReceived.
 */
package com.wiyun.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.AppInfo;
import com.wiyun.game.model.data.InvitationInfo;
import com.wiyun.game.model.data.Player;

import java.util.ArrayList;
import java.util.List;

public class UserAppList extends TabListActivity {
    /**
     * userId, username, avatarUrl and isFemale are all filled from intent extras in readIntent.
     */
    private String userId;
    private String username;
    private String avatarUrl;
    private boolean isFemale;
    private List<AppInfo> apps;
    private List<InvitationInfo> invitations;
    /**
     * True when userId is the current player's id. This decides the row layout, the menus and
     * whether the tab bar shows.
     */
    private boolean isSelf;
    /**
     * Holds only the most recent request id. Each new request overwrites it, so replies to earlier
     * requests fail the equality checks in the event handlers.
     */
    private long requestId;
    /**
     * Row that the context-menu actions operate on. It is set by a list click or by a long press,
     * as decided in onCreateContextMenu.
     */
    private int selectedPosition;
    /**
     * Set when a click opens the context menu, so that onCreateContextMenu keeps the clicked
     * position instead of taking it from the menu info. It is reset after every menu build.
     */
    private boolean contextMenuOpen;

    /**
     * Builds a row of type 25 for another user's list, showing the app's score next to the
     * viewer's own.
     */
    private View getAppView(View convertView, ViewGroup parent, AppInfo app) {
        View v;

        // A recycled view is reused only if its holder has the same viewType; otherwise a new one
        // is inflated. This keeps a holder from being read with views it never set.
        if (convertView != null && ((SingleListActivity.ViewHolder) convertView.getTag()).viewType == 25) {
            v = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.getLayoutResId("wy_list_item_app_compare"), null);
            SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
            vh.viewType = 25;
            vh.titleView = (TextView) v.findViewById(Res.id.wy_text);
            vh.subtitleView = (TextView) v.findViewById(Res.id.wy_text2);
            vh.detailView = (TextView) v.findViewById(Res.id.wy_text3);
            vh.icon = (ImageView) v.findViewById(Res.id.wy_image);
            vh.thumbnail = (ImageView) v.findViewById(Res.id.wy_image2);
            vh.extraImage1 = (ImageView) v.findViewById(Res.id.wy_image3);
            vh.extraImage2 = (ImageView) v.findViewById(Res.id.wy_image5);

            v.setTag(vh);
        }

        SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) v.getTag();
        vh.detailView.setText(app.getName());
        // App icons are loaded through the shared imageCache, keyed by the "app_" prefix and the
        // app id.
        Bitmap b = UiHelper.loadBitmap(this, imageCache, false, "app_", app.getId(), app.getIconUrl());
        vh.extraImage2.setImageBitmap(b);
        vh.titleView.setText(String.valueOf(app.getScore()));
        vh.icon.setVisibility(app.isFavorite() ? View.VISIBLE : View.GONE);

        // a negative own score means the viewer does not have this app
        int myScore = app.getMyScore();
        // For example, an own score of 0 shows "0" and hides the thumbnail, while -1 hides the
        // score and shows the thumbnail image instead.
        if (myScore >= 0) {
            vh.subtitleView.setText(String.valueOf(myScore));
            vh.subtitleView.setVisibility(View.VISIBLE);
            vh.thumbnail.setVisibility(View.GONE);
        } else {
            vh.subtitleView.setVisibility(View.GONE);
            vh.thumbnail.setVisibility(View.VISIBLE);
        }

        vh.extraImage1.setVisibility(app.isNew() ? View.VISIBLE : View.GONE);

        return v;
    }

    /**
     * Header row of type 8, used only at position 0 of tab 1 when the list belongs to another
     * user. It uses only fields, not a list item.
     */
    private View getUserHeaderView(View convertView, ViewGroup parent) {
        View v;

        if (convertView != null && ((SingleListActivity.ViewHolder) convertView.getTag()).viewType == 8) {
            v = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.getLayoutResId("wy_list_item_app_user"), null);
            SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
            vh.viewType = 8;
            vh.titleView = (TextView) v.findViewById(Res.id.wy_text);
            vh.icon = (ImageView) v.findViewById(Res.id.wy_image);
            vh.thumbnail = (ImageView) v.findViewById(Res.id.wy_image2);

            v.setTag(vh);
        }

        SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) v.getTag();
        // The title is formatted with the username taken from the intent.
        vh.titleView.setText(String.format(Res.getString("wy_label_x_games"), username));
        vh.icon.setImageBitmap(UiHelper.loadAvatar(this, imageCache, false, "p_", userId, avatarUrl, isFemale));
        Player player = WiGame.getCurrentPlayer();
        // The thumbnail is the current viewer's avatar, loaded through loadBitmap, not loadAvatar.
        Bitmap b = UiHelper.loadBitmap(this, imageCache, false, "p_", player.getId(), player.getAvatarUrl());
        vh.thumbnail.setImageBitmap(b);

        return v;
    }

    /**
     * Row layout used for app rows on the viewer's own list: name, score, icon and a favorite
     * marker.
     */
    private View getAppStyle1View(View convertView, ViewGroup parent, AppInfo app) {
        View v;

        if (convertView != null && ((SingleListActivity.ViewHolder) convertView.getTag()).viewType == APP_CELL_TYPE) {
            v = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.getLayoutResId("wy_list_item_app_style1"), null);
            SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
            vh.viewType = APP_CELL_TYPE;
            vh.titleView = (TextView) v.findViewById(Res.id.wy_text);
            vh.subtitleView = (TextView) v.findViewById(Res.id.wy_text2);
            vh.thumbnail = (ImageView) v.findViewById(Res.id.wy_image2);
            vh.extraImage1 = (ImageView) v.findViewById(Res.id.wy_image3);

            v.setTag(vh);
        }

        SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) v.getTag();
        vh.titleView.setText(app.getName());
        vh.subtitleView.setText(String.valueOf(app.getScore()));
        vh.thumbnail.setImageBitmap(UiHelper.loadBitmap(this, imageCache, false, "app_", app.getId(), app.getIconUrl()));
        vh.extraImage1.setVisibility(app.isFavorite() ? View.VISIBLE : View.GONE);

        return v;
    }

    /**
     * Row of type 24 for an invitation: the sender and app names, the formatted time, the message,
     * the sender's avatar and the app icon.
     */
    private View getInvitationView(View convertView, ViewGroup parent, InvitationInfo invitation) {
        View v;

        if (convertView != null && ((SingleListActivity.ViewHolder) convertView.getTag()).viewType == 24) {
            v = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            v = inflater.inflate(Res.getLayoutResId("wy_list_item_game_invitation"), null);
            SingleListActivity.ViewHolder vh = new SingleListActivity.ViewHolder();
            vh.viewType = 24;
            vh.titleView = (TextView) v.findViewById(Res.id.wy_text);
            vh.subtitleView = (TextView) v.findViewById(Res.id.wy_text2);
            vh.detailView = (TextView) v.findViewById(Res.id.wy_text3);
            vh.icon = (ImageView) v.findViewById(Res.id.wy_image);
            vh.thumbnail = (ImageView) v.findViewById(Res.id.wy_image2);

            v.setTag(vh);
        }

        SingleListActivity.ViewHolder vh = (SingleListActivity.ViewHolder) v.getTag();
        vh.titleView.setText(String.format(Res.getString("wy_user_app_list_label_x_recommend_y"), invitation.getSenderName(), invitation.getAppName()));
        vh.subtitleView.setText(TimeFormatter.formatTime(this, invitation.getTime()));
        vh.detailView.setText(invitation.getMessage());
        vh.icon.setImageBitmap(UiHelper.loadAvatar(this, imageCache, false, "p_", invitation.getSenderId(), invitation.getSenderAvatarUrl(), invitation.isSenderFemale()));
        vh.thumbnail.setImageBitmap(UiHelper.loadBitmap(this, imageCache, false, "app_", invitation.getAppId(), invitation.getAppIconUrl()));

        return v;
    }

    /**
     * Linear search of the loaded apps by id. It returns null when the app is not in the pages
     * loaded so far.
     */
    private AppInfo findApp(String id) {
        for (AppInfo app : apps) {
            if (app.getId().equals(id)) {
                return app;
            }
        }
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return Res.getLayoutResId("wy_activity_user_app_list");
    }

    // 1: load more, 2: empty hint, 8: user header, 12: own app,
    // 24: invitation, 25: app compared with the viewer's
    @Override
    protected int getItemType(int position) {
        // The mapping must stay in step with getItemAt and getItemCount. For another user with 3
        // apps, positions are 0 header, 1 to 3 apps, 4 load-more; for the viewer's own list with 3
        // apps, they are 0 to 2 apps, 3 load-more.
        int type;

        if (isSelf) {
            if (currentTabId == 1) {
                if (position < apps.size()) {
                    type = APP_CELL_TYPE;
                } else {
                    type = LOAD_NEXT_CELL_TYPE;
                }
            } else {
                // An empty invitation tab maps every position to the help row. getItemCount gives
                // 1 in that case, so exactly one help row shows.
                if (invitations.isEmpty()) {
                    type = HELP_CELL_TYPE;
                } else {
                    if (position < invitations.size()) {
                        type = 24;
                    } else {
                        type = LOAD_NEXT_CELL_TYPE;
                    }
                }
            }
        } else {
            if (currentTabId == 1) {
                switch (position) {
                    case 0:
                        type = 8;
                        break;

                    default:
                        if (position - 1 < apps.size()) {
                            type = 25;
                        } else {
                            type = LOAD_NEXT_CELL_TYPE;
                        }
                        break;
                }
            } else {
                if (position < invitations.size()) {
                    type = 24;
                } else {
                    type = LOAD_NEXT_CELL_TYPE;
                }
            }
        }

        return type;
    }

    @Override
    protected View getItemView(int type, int position, View convertView, ViewGroup parent) {
        // Each type gets its data from getItemAt at the same position. Any type not listed here
        // throws IllegalArgumentException.
        View v;

        switch (type) {
            case HELP_CELL_TYPE:
                v = buildHelpView(convertView, parent, (String) getItemAt(position));
                break;

            case LOAD_NEXT_CELL_TYPE:
                v = buildLoadNextView(convertView, parent);
                break;

            case 25:
                v = getAppView(convertView, parent, (AppInfo) getItemAt(position));
                break;

            case APP_CELL_TYPE:
                v = getAppStyle1View(convertView, parent, (AppInfo) getItemAt(position));
                break;

            case 24:
                v = getInvitationView(convertView, parent, (InvitationInfo) getItemAt(position));
                break;

            case 8:
                v = getUserHeaderView(convertView, parent);
                break;

            default:
                throw new IllegalArgumentException("unknown tag");
        }
        return v;
    }

    @Override
    protected void readIntent(Intent intent) {
        // initState compares userId, so these extras must be read before it runs.
        super.readIntent(intent);

        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        avatarUrl = intent.getStringExtra("avatar_url");
        isFemale = intent.getBooleanExtra("gender", false);
    }

    @Override
    public void onGameEvent(GameEvent ev) {
        // Handles page replies, 32 for apps and 34 for invitations, that match requestId. A
        // failure shows the message and closes the whole screen.
        switch (ev.type) {
            case 32: {
                if (ev.requestId == requestId) {
                    if (ev.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UserAppList.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        // totalCount is the server's total and drives hasMoreItems. The list is
                        // appended to on the UI thread, with its refresh.
                        totalCount = ev.total;
                        // The page is only appended here, never replaced. reloadTab clears the
                        // list before a fresh first page.
                        final List<AppInfo> fetchedApps = (List<AppInfo>) ev.data;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                apps.addAll(fetchedApps);
                                UiHelper.hideProgress(contentFrame);
                                refreshList();
                            }
                        });
                    }
                }
            }
            break;

            case 34: {
                if (ev.requestId == requestId) {
                    if (ev.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UserAppList.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        totalCount = ev.total;
                        final List<InvitationInfo> fetchedInvitations = (List<InvitationInfo>) ev.data;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invitations.addAll(fetchedInvitations);
                                UiHelper.hideProgress(contentFrame);
                                refreshList();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    // 1: games tab, 2: shared games tab
    @Override
    protected int[] getTabIds() {
        return new int[]{1, 2};
    }

    /**
     * Mirrors getItemType position by position. It returns null for the header and load-more rows,
     * and for an empty invitation tab it returns the help text.
     */
    protected Object getItemAt(int position) {
        Object ret = null;

        if (isSelf) {
            if (currentTabId == 1) {
                if (position < apps.size()) {
                    ret = apps.get(position);
                }
            } else {
                if (invitations.isEmpty()) {
                    ret = Res.getString("wy_label_no_game_shared");
                } else {
                    if (position < invitations.size()) {
                        ret = invitations.get(position);
                    }
                }
            }
        } else {
            if (currentTabId == 1) {
                switch (position) {
                    case 0:
                        ret = null;
                        break;

                    default:
                        if (position - 1 < apps.size()) {
                            ret = apps.get(position - 1);
                        }
                        break;
                }
            } else {
                if (position < invitations.size()) {
                    ret = invitations.get(position);
                }
            }
        }
        return ret;
    }

    @Override
    protected void loadData() {
        if (currentTabId == 1) {
            // The offset is the number already loaded and the page size is 25. For example, with
            // 50 apps loaded the next request starts at 50.
            requestId = GameApi.getUserApps(userId, false, apps.size(), 25);
        } else {
            requestId = GameApi.getGameInvitations(invitations.size(), 25);
        }
    }

    @Override
    public void onEventReceived(GameEvent ev) {
        switch (ev.type) {
            case 37: {
                if (ev.failed) {
                    if (ev.requestId == requestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UiHelper.hideProgress(contentFrame);
                                Toast.makeText(UserAppList.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // The favorite flag is updated for any such event while this list is the
                    // current user's own, even one started elsewhere, but the toast shows only for
                    // this screen's request. TextUtils.equals also accepts a null userId.
                    if (TextUtils.equals(userId, WiGame.getCurrentUserId())) {
                        AppInfo app = findApp(ev.getArgument("favorite_app_id"));
                        if (app != null) {
                            app.setFavorite(true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    }
                    if (ev.requestId == requestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UiHelper.hideProgress(contentFrame);
                                Toast.makeText(UserAppList.this, Res.getStringId("wy_toast_app_is_added_to_favorited"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
            break;

            case 38: {
                if (ev.failed) {
                    if (ev.requestId == requestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UiHelper.hideProgress(contentFrame);
                                Toast.makeText(UserAppList.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    if (TextUtils.equals(userId, WiGame.getCurrentUserId())) {
                        AppInfo app = findApp(ev.getArgument("favorite_app_id"));
                        if (app != null) {
                            app.setFavorite(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    }
                    if (ev.requestId == requestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UiHelper.hideProgress(contentFrame);
                                Toast.makeText(UserAppList.this, Res.getStringId("wy_toast_app_is_removed_from_favorite"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
            break;

            case 36: {
                if (ev.failed) {
                    if (ev.requestId == requestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UiHelper.hideProgress(contentFrame);
                                Toast.makeText(UserAppList.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // Any successful clear empties the loaded invitations. The first page is
                    // refetched, and the user info refreshed, only when the reply matches this
                    // screen's request.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Resetting totalCount makes hasMoreItems false until the refetched
                            // page reports a new total.
                            totalCount = 0;
                            invitations.clear();
                            refreshList();

                            if (ev.requestId == requestId) {
                                requestId = GameApi.getGameInvitations(0, 25);
                                GameApi.refreshUserInfo(WiGame.getCurrentUserId());
                            }
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void initState() {
        super.initState();

        // Both lists are created here, and every count, type and lookup method assumes they are
        // non-null.
        apps = new ArrayList<AppInfo>();
        invitations = new ArrayList<InvitationInfo>();

        // equals is called on the current id, so a missing user_id extra gives false rather than
        // an exception.
        isSelf = WiGame.getCurrentUserId().equals(userId);
        if (isSelf) {
            setTitle(Res.getStringId("wy_title_my_games"));
        } else {
            setTitle(String.format(Res.getString("wy_title_x_games"), getIntent().getStringExtra("username")));
        }
    }

    @Override
    protected int getItemCount() {
        // Tab 1 adds one extra row (load-more) for the viewer's own list and two (header and
        // load-more) for another user's. For example, another user with 3 apps gives 5 rows. On
        // tab 2 the extra row is the help row when the list is empty and the load-more row
        // otherwise.
        int cnt = 0;

        if (currentTabId == 1) {
            if (apps.isEmpty()) {
                cnt = isSelf ? 1 : 2;
            } else {
                cnt = apps.size() + (isSelf ? 1 : 2);
            }
        } else {
            cnt = invitations.size() + 1;
        }
        return cnt;
    }

    @Override
    protected int getLoadedCount() {
        if (currentTabId == 1) {
            return apps.size();
        } else {
            return invitations.size();
        }
    }

    @Override
    protected void setupList() {
        super.setupList();

        View tabBar = findViewById(Res.id.wy_tab_bar);
        // Another user's list hides the tab bar, so only the default tab 1 can be shown.
        tabBar.setVisibility(isSelf ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean registersForEvents() {
        return true;
    }

    @Override
    protected void reloadTab() {
        if (currentTabId == 1) {
            apps.clear();
        } else {
            invitations.clear();
        }
    }

    @Override
    protected boolean hasMoreItems() {
        // For example, a total of 60 with 50 loaded still reports more items; with 60 loaded it
        // does not.
        if (currentTabId == 1) {
            return totalCount > apps.size();
        } else {
            return invitations.size() < totalCount;
        }
    }

    @Override
    protected int getDefaultTabId() {
        return 1;
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    private void addFavorite() {
        // Assumes selectedPosition is an app row. onCreateContextMenu adds this item only for such
        // rows.
        AppInfo app = (AppInfo) getItemAt(selectedPosition);
        UiHelper.showProgress(contentFrame);
        // The result arrives as event 37; the remove in removeFavorite arrives as 38.
        requestId = GameApi.addFavoriteApp(app.getId(), null);
    }

    private void removeFavorite() {
        AppInfo app = (AppInfo) getItemAt(selectedPosition);
        UiHelper.showProgress(contentFrame);
        requestId = GameApi.removeFavoriteApp(app.getId());
    }

    private void clearInvitation() {
        InvitationInfo invitation = (InvitationInfo) getItemAt(selectedPosition);
        UiHelper.showProgress(contentFrame);
        requestId = GameApi.clearInvitations(invitation.getId());
    }

    private void clearAllInvitations() {
        UiHelper.showProgress(contentFrame);
        // A null id asks for every invitation to be cleared. The reply is event 36, which reloads
        // the tab.
        requestId = GameApi.clearInvitations(null);
    }

    private void openDashboard() {
        // The Dashboard opens as a child activity through WiGame.activityLauncher with the app id
        // and name.
        AppInfo app = (AppInfo) getItemAt(selectedPosition);
        Intent i = new Intent();
        i.putExtra("app_id", app.getId());
        i.putExtra("app_name", app.getName());
        WiGame.activityLauncher.startChildActivity(Dashboard.class, i);
    }

    private void shareApp() {
        AppInfo app = (AppInfo) getItemAt(selectedPosition);

        Intent i = new Intent();
        i.putExtra("app_id", app.getId());
        i.putExtra("app_name", app.getName());
        WiGame.activityLauncher.startChildActivity(ShareGame.class, i);
    }

    private void viewApp() {
        InvitationInfo invitation = (InvitationInfo) getItemAt(selectedPosition);

        Intent i = new Intent();
        i.putExtra("app_id", invitation.getAppId());
        i.putExtra("app_name", invitation.getAppName());
        WiGame.activityLauncher.startChildActivity(AppDetail.class, i);

        // Opening the app also clears this invitation; its reply reloads the others.
        requestId = GameApi.clearInvitations(invitation.getId());
    }

    // 1: add favorite, 2: remove favorite, 3: clear invitation, 4: clear all,
    // 5: app dashboard, 6: share app, 7: view app
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids match those added in onCreateContextMenu. Unknown ids go to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case 1: {
                addFavorite();
            }
            break;

            case 2: {
                removeFavorite();
            }
            break;

            case 3: {
                clearInvitation();
            }
            break;

            case 4: {
                clearAllInvitations();
            }
            break;

            case 5: {
                openDashboard();
            }
            break;

            case 6: {
                shareApp();
            }
            break;

            case 7: {
                viewApp();
            }
            break;

            default:
                handled = super.onContextItemSelected(item);

        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu items depend on the row type at selectedPosition, so the position must be settled
        // before the switch.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // On a long press the position comes from the menu info. After a click, contextMenuOpen
        // keeps the position onListItemClick stored.
        if (info != null && !contextMenuOpen) {
            selectedPosition = info.position;
        }

        switch (getItemType(selectedPosition)) {
            case 24: {
                // When not standalone, HomeV3.contextMenuOwner is set to this activity before its
                // items are added.
                if (!WiGame.standalone) {
                    HomeV3.contextMenuOwner = this;
                }

                menu.add(0, 7, 0, Res.getStringId("wy_context_item_view_app"));
                menu.add(0, 3, 0, Res.getStringId("wy_user_app_list_context_item_clear"));
                menu.add(0, 4, 0, Res.getStringId("wy_user_app_list_context_item_clear_all"));
            }
            break;

            case APP_CELL_TYPE: {
                if (isSelf) {
                    if (!WiGame.standalone) {
                        HomeV3.contextMenuOwner = this;
                    }

                    AppInfo app = (AppInfo) getItemAt(selectedPosition);
                    if (app.isFavorite()) {
                        menu.add(0, 2, 0, Res.getStringId("wy_context_item_remove_from_favorite"));
                    } else {
                        menu.add(0, 1, 0, Res.getStringId("wy_context_item_add_to_favorite"));
                    }
                    menu.add(0, 5, 0, Res.getStringId("wy_context_item_enter_app_dashboard"));
                    menu.add(0, 6, 0, Res.getStringId("wy_context_item_share_app"));
                }
            }
            break;
        }
        // Reset so that the next long press takes its position from the menu info again.
        contextMenuOpen = false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stored first because the context menu, and the actions run from it, read
        // selectedPosition instead of the click position.
        selectedPosition = position;
        switch (getItemType(position)) {
            case 24:{
                contextMenuOpen = true;
                openContextMenu(l);
            }
            break;

            case APP_CELL_TYPE: {
                contextMenuOpen = true;
                openContextMenu(l);
            }
            break;

            case 25: {
                AppInfo app = (AppInfo) getItemAt(position);
                // For example, an own score of 120 opens the app's Dashboard, while -1, meaning
                // the viewer lacks the app, opens AppDetail.
                if (app.getMyScore() >= 0) {
                    Intent i = new Intent();
                    i.putExtra("app_id", app.getId());
                    i.putExtra("app_name", app.getName());
                    WiGame.activityLauncher.startChildActivity(Dashboard.class, i);
                } else {
                    Intent i = new Intent();
                    i.putExtra("app_id", app.getId());
                    i.putExtra("app_name", app.getName());
                    WiGame.activityLauncher.startChildActivity(AppDetail.class, i);
                }
            }
            break;

            case LOAD_NEXT_CELL_TYPE: {
                loadMore();
            }
            break;
        }
    }
}
