/*
 * Shows a grid of game-service entries identified by int codes 1–6. The set and order of entries
 * come first from AppCache and then, when an app id was passed, from the server. onCreate reads
 * the extras, registers with EventBus and binds the grid. onPostCreate shows a progress overlay
 * and calls GameApi.fetchDashboardItems. Its result arrives as an event of type 9, which either
 * replaces itemIds and refreshes the grid or shows the failure text and closes. Events of type 7
 * only redraw the grid, which re-reads the login state for each cell. onDestroy unregisters the
 * listener and tells WiGame.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.data.ShopItems;

public class Dashboard extends Activity implements AdapterView.OnItemClickListener, EventListener {
    private String appId;
    private String appName;
    /**
     * Each entry is a code from 1 to 6 that both onItemClick and getView switch on; other codes
     * produce a cell with no text set and no click action.
     */
    private int[] itemIds;
    private FrameLayout container;
    private GridView grid;

    /**
     * The listener is registered here, before the views exist, and removed in onDestroy.
     */
    private void readIntentExtras() {
        Intent i = getIntent();
        appId = i.getStringExtra("app_id");
        appName = i.getStringExtra("app_name");

        itemIds = AppCache.getDashboardItems();

        EventBus.getInstance().addEventListener(this);

        // A null or empty app name is passed to WiGame as "".
        if (TextUtils.isEmpty(appName)) {
            WiGame.setAppName("");
        } else {
            WiGame.setAppName(appName);
        }
    }

    private void bindViews() {
        // The activity's content root, used as the host for the progress overlay.
        container = ((FrameLayout) findViewById(android.R.id.content));
        grid = ((GridView) findViewById(Res.id.wy_grid));
        grid.setOnItemClickListener(this);
        grid.setAdapter(new GridAdapter());
    }

    /**
     * Returning false stops the search key from opening a search UI on this screen.
     */
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * notifyDataSetChanged makes the grid call getCount and getView again, picking up the current
     * itemIds and login state. The null check covers calls after onDestroy has cleared the
     * adapter.
     */
    private void refreshGrid() {
        BaseAdapter adapter =  (BaseAdapter)grid.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The position indexes itemIds. Codes 3–6 act only when the cell is enabled, which getView
     * ties to being logged in. Codes 1 and 2 launch whether or not they are enabled. The app id
     * extra is added only when it is non-empty.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        switch (itemIds[position]) {
            case 1:
                Intent leaderboardIntent = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    leaderboardIntent.putExtra("app_id", appId);
                }
                WiGame.activityLauncher.startChildActivity(LeaderboardList.class, leaderboardIntent);
                break;
            case 2:
                Intent achievementIntent = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    achievementIntent.putExtra("app_id", appId);
                }
                WiGame.activityLauncher.startChildActivity(AchievementList.class, achievementIntent);
                break;
            case 3:
                if (v.isEnabled()) {
                    Intent challengeIntent = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        challengeIntent.putExtra("app_id", appId);
                    }
                    WiGame.activityLauncher.startChildActivity(ChallengeList.class, challengeIntent);
                }
                break;
            case 4:
                if (v.isEnabled()) {
                    Intent topicIntent = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        topicIntent.putExtra("app_id", appId);
                    }
                    WiGame.activityLauncher.startChildActivity(TopicList.class, topicIntent);
                }
                break;
            case 5:
                if (v.isEnabled()) {
                    Intent whoIsPlayingIntent = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        whoIsPlayingIntent.putExtra("app_id", appId);
                    }
                    WiGame.activityLauncher.startChildActivity(WhoIsPlaying.class, whoIsPlayingIntent);
                }
                break;
            case 6:
                if (v.isEnabled()) {
                    Intent fanClubIntent = new Intent();
                    if (!TextUtils.isEmpty(appId)) {
                        fanClubIntent.putExtra("app_id", appId);
                        // The name is sent only together with a non-empty app id.
                        fanClubIntent.putExtra("app_name", appName);
                    }
                    WiGame.activityLauncher.startChildActivity(FanClub.class, fanClubIntent);
                }
                break;
        }
    }

    /**
     * Clearing the adapter and unregistering here stop further events and redraws from reaching
     * the finishing activity.
     */
    protected void onDestroy() {
        grid.setAdapter(null);
        UiHelper.hideProgress(container);

        EventBus.getInstance().removeEventListener(this);
        WiGame.onDashboardDestroyed();

        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_dashboard"));
        readIntentExtras();
        bindViews();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without an app id no fetch happens, and the grid keeps the cached items read in
        // readIntentExtras.
        if (!TextUtils.isEmpty(appId)) {
            UiHelper.showProgress(container);
            GameApi.fetchDashboardItems(appId);
        }
    }

    @Override
    public void onGameEvent(GameEvent ev) {
        switch (ev.type) {
            case 9:
                String id = ev.getArgument("app_id");
                // Type 9 results are accepted only for this screen's app id; results for other
                // apps are ignored.
                if (TextUtils.equals(id, appId)) {
                    if (ev.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // On failure, ev.data is expected to carry the message text.
                                Toast.makeText(Dashboard.this, (String) ev.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        ShopItems items = (ShopItems)ev.data;
                        // itemIds is replaced on the UI thread, which the grid reads it from
                        // through refreshGrid.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                itemIds = items.getItemIds();
                                UiHelper.hideProgress(container);
                                refreshGrid();
                            }
                        });
                    }
                }
                break;
            case 7:
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshGrid();
                    }
                });
                break;
        }
    }

    /**
     * Reads itemIds from the enclosing activity on each call. getCount is the array length, and
     * each item id is its position.
     */
    private final class GridAdapter extends BaseAdapter {
        private GridAdapter() {
        }

        public int getCount() {
            return itemIds.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid supplies one. It resets enabled to true first, because
         * a recycled cell may still be disabled from earlier. Codes 1 and 2 are disabled only
         * while a login is in progress. Codes 3–6 are enabled only when logged in.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(Dashboard.this);
                convertView = inflater.inflate(Res.getLayoutResId("wy_grid_item_dashboard"), null);
            }
            TextView tv = (TextView) convertView;
            tv.setEnabled(true);

            boolean isLoggedIn = WiGame.isLoggedIn();
            boolean isLoggingIn = WiGame.isLoggingIn();

            switch (itemIds[position]) {
                case 1:
                    tv.setText(Res.getString("wy_item_leaderboard"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, Res.getDrawable("wy_icon_leaderboard"), null, null);
                    tv.setEnabled(!isLoggingIn);
                    break;
                case 2:
                    tv.setText(Res.getString("wy_item_achievement"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, Res.getDrawable("wy_icon_achievement"), null, null);
                    tv.setEnabled(!isLoggingIn);
                    break;
                case 3:
                    tv.setText(Res.getString("wy_item_challenge"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, Res.getDrawable("wy_icon_challenge"), null, null);
                    tv.setEnabled(isLoggedIn);
                    break;
                case 4:
                    tv.setText(Res.getString("wy_item_discussion"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, Res.getDrawable("wy_icon_discussion"), null, null);
                    tv.setEnabled(isLoggedIn);
                    break;
                case 5:
                    tv.setText(Res.getString("wy_item_who_is_playing"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, Res.getDrawable("wy_icon_who_is_playing"), null, null);
                    tv.setEnabled(isLoggedIn);
                    break;
                case 6:
                    tv.setText(Res.getString("wy_item_fan_club"));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, Res.getDrawable("wy_icon_fan_club"), null, null);
                    tv.setEnabled(isLoggedIn);
            }
            return tv;
        }
    }
}
