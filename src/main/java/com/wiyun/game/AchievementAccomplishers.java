/*
 * Lists the players who accomplished one achievement, in two tabs: tab 1 asks GameApi for friends
 * only and tab 2 for everyone. The TabListActivity base drives loading: loadData requests pages of
 * 25, and each page arrives as event 41, which is appended on the UI thread before the list
 * refreshes. Position 0 is a header, then come the accomplisher rows, then a load-next row, or a
 * help row when nothing was loaded. In tab 2 the current user's own entry is dropped from the
 * results once, and myEntryRemoved keeps the request offset and hasMoreItems in step with that. A
 * successful event 27 while tab 1 is open reloads that tab from the start.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.AchievementAccomplisher;

import java.util.ArrayList;
import java.util.List;

public class AchievementAccomplishers extends TabListActivity {
    /**
     * Both values come from intent extras in readIntent; the name appears only in the header text.
     */
    private String achievementId;
    private String achievementName;

    /**
     * Created in initState and cleared by reloadTab and by event 27; it backs every row after the
     * header.
     */
    private List<AchievementAccomplisher> accomplishers;

    /**
     * True once the own entry has been dropped for the current tab; it is reset by onTabSelected
     * and by event 27.
     */
    private boolean myEntryRemoved;

    private View getAccomplisherView(View convertView, ViewGroup parent, AchievementAccomplisher item) {
        View view;

        // A recycled view is reused only when its holder was built for type 17; otherwise a new
        // row is inflated.
        if (convertView == null || ((SingleListActivity.ViewHolder) convertView.getTag()).viewType != 17) {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_accomplisher"), null);
            SingleListActivity.ViewHolder holder = new SingleListActivity.ViewHolder();

            holder.viewType = 17;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
            holder.detailView = (TextView) view.findViewById(Res.id.wy_text3);
            holder.extraText1 = (TextView) view.findViewById(Res.id.wy_text4);
            holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        final SingleListActivity.ViewHolder holder = (SingleListActivity.ViewHolder) view.getTag();

        // The current user's row shows the "me" label instead of the username.
        if (WiGame.getCurrentUserId().equals(item.getUserId())) {
            holder.titleView.setText(Res.getString("wy_label_me"));
        } else {
            holder.titleView.setText(item.getUsername());
        }

        // The subtitle is visible only for entries whose status is 1.
        holder.subtitleView.setVisibility(item.getStatus() == 1 ? View.VISIBLE : View.GONE);

        holder.detailView.setText(String.format(Res.getString("wy_label_achieved_at_x"), TimeFormatter.formatTime(this, item.getAchievedAt())));

        holder.extraText1.setText(String.valueOf(item.getPoints()));

        // The portrait is loaded through imageCache under the prefix "p_" and the user id, with
        // the entry's default portrait as a fallback.
        holder.icon.setImageBitmap(UiHelper.loadPortrait(this, imageCache, false, "p_", item.getUserId(), item
                .getAvatarUrl(), item.getDefaultPortrait()));

        return view;
    }

    @Override
    protected int getLayoutResId() {
        return Res.getLayoutResId("wy_activity_achievement_accomplishers");
    }

    @Override
    protected int getItemType(int position) {
        // With 3 entries the count is 5: position 0 is the header, positions 1 to 3 are type 17
        // and position 4 is load-next; with no entries, position 1 is the help row.
        switch (position) {
        case 0:
            return HEADER_CELL_TYPE;
        default:
            if (accomplishers.isEmpty()) {
                return HELP_CELL_TYPE;
            }

            if (position - 1 < accomplishers.size()) {
                return 17;
            }

            return LOAD_NEXT_CELL_TYPE;
        }
    }

    @Override
    protected View getItemView(int type, int position, View convertView, ViewGroup parent) {
        View view;
        // The item is fetched once and cast according to the type chosen by getItemType.
        Object item = getListItem(position);

        switch (type) {
        case HEADER_CELL_TYPE:
            view = buildHeaderView(convertView, parent, (String) item);
            break;
        case 17:
            view = getAccomplisherView(convertView, parent, (AchievementAccomplisher) item);
            break;
        case LOAD_NEXT_CELL_TYPE:
            view = buildLoadNextView(convertView, parent);
            break;
        case HELP_CELL_TYPE:
            view = buildHelpView(convertView, parent, (String) item);
            break;
        default:
            throw new IllegalArgumentException("unknown tag");
        }

        return view;
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        achievementId = intent.getStringExtra("achievement_id");
        achievementName = intent.getStringExtra("achievement_name");
    }

    @Override
    public void onGameEvent(final GameEvent event) {
        switch (event.type) {
        // Event 41 carries a page of accomplishers, or an error message when it failed.
        case 41:
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AchievementAccomplishers.this, (String) event.data, Toast.LENGTH_SHORT).show();
                        // A failure shows the message and closes the whole screen.
                        finish();
                    }
                });
            } else {
                totalCount = event.total;
                @SuppressWarnings("unchecked")
                List<AchievementAccomplisher> accomplishers = (List<AchievementAccomplisher>) event.data;
                // The page is filtered on the calling thread before it is posted. If a page of 25
                // contains the current user, 24 rows are appended and the flag is set.
                if (!myEntryRemoved && currentTabId == 2) {
                    // drop my own entry from the loaded page, once
                    String myId = WiGame.getCurrentUserId();
                    // Only the first match is removed, and the loop stops at once, so the shifted
                    // indexes are never used.
                    for (int i = 0, count = accomplishers.size(); i < count; i++) {
                        AchievementAccomplisher item = accomplishers.get(i);
                        if (myId.equals(item.getUserId())) {
                            myEntryRemoved = true;
                            accomplishers.remove(i);
                            break;
                        }
                    }
                }
                // The list the adapter reads changes on the UI thread only.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AchievementAccomplishers.this.accomplishers.addAll(accomplishers);
                        refreshList();
                        UiHelper.hideProgress(contentFrame);
                    }
                });
            }
            break;
        }
    }

    @Override
    protected int[] getTabIds() {
        return new int[] { 1, 2 };
    }

    /**
     * Position 0 is the header text with the achievement name. With an empty list, every later
     * position gives the help text for the current tab; past the loaded rows it gives null, which
     * is the load-next row.
     */
    protected Object getListItem(int position) {
        switch (position) {
        case 0:
            return String.format(Res.getString("wy_label_players_achieved_x"), achievementName);
        default:
            return accomplishers.isEmpty() ? getString(currentTabId == 1 ? Res
                    .getStringId("wy_label_no_friends_accomplish_this") : Res
                    .getStringId("wy_label_nobody_accomplish_this")) : (position - 1 < accomplishers.size() ? accomplishers
                    .get(position - 1)
                    : null);
        }
    }

    @Override
    protected void loadData() {
        // the removed own entry still counts toward the offset
        GameApi.loadAccomplishers(appId, achievementId, (currentTabId == 1), accomplishers.size()
                + (myEntryRemoved ? 1 : 0), 25);
    }

    @Override
    protected boolean registersForEvents() {
        // Returning true makes the base class deliver bus events to onEventReceived.
        return true;
    }

    @Override
    public void onEventReceived(GameEvent event) {
        switch (event.type) {
        case 27:
            if (!event.failed && currentTabId == 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        UiHelper.showProgress(contentFrame);
                        totalCount = 0;
                        accomplishers.clear();
                        myEntryRemoved = false;
                        refreshList();
                        GameApi.loadAccomplishers(appId, achievementId, true, 0, 25);
                    }
                });
            }
            break;

        }
    }

    @Override
    protected void initState() {
        super.initState();

        accomplishers = new ArrayList<AchievementAccomplisher>();
    }

    @Override
    protected void onTabSelected(int curTabId) {
        // Clearing the flag lets the newly selected tab drop the own entry once again.
        myEntryRemoved = false;
    }

    @Override
    protected int getItemCount() {
        // The two extra rows are the header and either the help row or the load-next row.
        return accomplishers.size() + 2;
    }

    @Override
    protected int getLoadedCount() {
        return accomplishers.size();
    }

    @Override
    protected boolean hasMoreItems() {
        // The removed own entry counts as loaded, as in loadData.
        return accomplishers.size() + (myEntryRemoved ? 1 : 0) < totalCount;
    }

    @Override
    protected void reloadTab() {
        // Only the rows are cleared here; the removal flag is reset by onTabSelected.
        accomplishers.clear();
    }

    @Override
    protected int getDefaultTabId() {
        return 1;
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // An accomplisher row opens UserDashboard with the user's id, name and avatar URL; the
        // load-next row fetches the next page; header and help rows do nothing.
        int tag = getItemType(position);
        switch (tag) {
        case 17:
            AchievementAccomplisher item = (AchievementAccomplisher) getListItem(position);
            Intent intent = new Intent();
            intent.putExtra("user_id", item.getUserId());
            intent.putExtra("username", item.getUsername());
            intent.putExtra("avatar_url", item.getAvatarUrl());
            WiGame.activityLauncher.startChildActivity(UserDashboard.class, intent);
            break;
        case LOAD_NEXT_CELL_TYPE:
            loadMore();
            break;
        default:
            break;
        }
    }
}
