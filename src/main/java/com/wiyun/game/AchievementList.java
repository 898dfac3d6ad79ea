/*
 * Lists achievements in two tabs: tab 1 loads those of this appId and tab 2 calls
 * GameApi.loadAllAchievements, which takes no app id. Online, pages of 25 arrive as event 39 or 40
 * and are appended on the UI thread. Offline, meaning not logged in, initState can fill the list
 * from AppCache when no appId is given. Loading then marks those entries achieved from the local
 * FileCache on a background thread, instead of fetching. Offline mode hides the load-next row and
 * thumbnails and disables row clicks.
 */
package com.wiyun.game;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementList extends TabListActivity {
    /**
     * Created in initState and cleared by reloadTab; it holds every achievement row in order.
     */
    private List<Achievement> achievements;

    /**
     * Set once in initState from the login state and never changed afterwards.
     */
    private boolean offlineMode;

    private View getAchievementView(View convertView, ViewGroup parent, Achievement item) {
        View view;

        // A recycled view is reused only when its holder was built for type 15.
        if (convertView == null || ((SingleListActivity.ViewHolder) convertView.getTag()).viewType != 15) {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_achievement"), null);
            SingleListActivity.ViewHolder holder = new SingleListActivity.ViewHolder();

            holder.viewType = 15;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
            holder.detailView = (TextView) view.findViewById(Res.id.wy_text3);
            holder.extraText1 = (TextView) view.findViewById(Res.id.wy_text4);
            holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
            holder.thumbnail = (ImageView) view.findViewById(Res.id.wy_image2);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        final SingleListActivity.ViewHolder holder = (SingleListActivity.ViewHolder) view.getTag();

        // The achieved time is shown only for achieved entries; otherwise the title line is
        // hidden.
        if (item.isAchieved()) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(String.format(Res.getString("wy_achievement_list_label_achieved_at_x"),
                    TimeFormatter.formatTime(this, item.getAchievedAt())));
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        holder.subtitleView.setText(item.getName());

        // A secret achievement shows placeholder text instead of its description until it is
        // achieved.
        if (item.isSecret() && !item.isAchieved()) {
            holder.detailView.setText(Res.getString("wy_label_secret_achievement_desc"));
        } else {
            holder.detailView.setText(item.getDescription());
        }

        holder.extraText1.setText(String.valueOf(item.getPoints()));

        // Achieved entries load their icon through imageCache under "ach_" plus the id; others
        // show the locked icon.
        if (item.isAchieved()) {
            holder.icon.setImageBitmap(UiHelper.loadBitmap(this, imageCache, false, "ach_", item.getId(), item
                    .getIconUrl()));
        } else {
            holder.icon.setImageResource(Res.drawable.wy_icon_locked);
        }

        holder.thumbnail.setVisibility(offlineMode ? View.GONE : View.VISIBLE);

        return view;
    }

    private void loadAllAchievements() {
        // The offset is the number of rows already loaded, with 25 rows per page.
        GameApi.loadAllAchievements(achievements.size(), 25);
    }

    private void loadAchievements() {
        // The offline branch fetches nothing; it only marks the achievements already in the list.
        if (!offlineMode) {
            GameApi.loadAchievements(appId, achievements.size(), 25);
        } else {
            Thread th = new Thread() {
                public void run() {
                    // Indexing by id lets each cursor row find its achievement in one lookup.
                    Map<String, Achievement> map = new HashMap<String, Achievement>();
                    for (Achievement newAchievement : achievements) {
                        map.put(newAchievement.getId(), newAchievement);
                    }
                    Cursor c = null;
                    try {
                        c = FileCache.queryCache();
                        if (c.moveToFirst()) {
                            while (!c.isAfterLast()) {
                                // Column 1 is matched against achievement ids and column 3 becomes
                                // the achieved time; rows whose id is not listed are skipped.
                                String achievementId = c.getString(1);
                                Achievement achievement = map.get(achievementId);
                                if (achievement != null) {
                                    achievement.setAchieved(true);
                                    achievement.setAchievedAt(c.getLong(3));
                                }
                                c.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    // The flags were changed on the worker thread, so only the redraw is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                            UiHelper.hideProgress(contentFrame);
                        }
                    });
                }
            };
            th.setName("Local Achievement Loader");
            th.setPriority(Thread.MIN_PRIORITY);
            // As a daemon at minimum priority, the loader never keeps the process alive and yields
            // to the UI.
            th.setDaemon(true);
            th.start();
        }
    }

    @Override
    protected int getLayoutResId() {
        return Res.getLayoutResId("wy_activity_achievement_list");
    }

    @Override
    protected int getItemType(int position) {
        // An empty list gives one help row. With 10 entries online the count is 11, so positions 0
        // to 9 are type 15 and position 10 is load-next; offline the count is 10, so load-next is
        // never reached.
        return achievements.isEmpty() ? HELP_CELL_TYPE : (position < achievements.size() ? 15
                : LOAD_NEXT_CELL_TYPE);
    }

    @Override
    protected View getItemView(int type, int position, View convertView, ViewGroup parent) {
        View view;

        switch (type) {
        case 15:
            view = getAchievementView(convertView, parent, (Achievement) getListItem(position));
            break;
        case LOAD_NEXT_CELL_TYPE:
            view = buildLoadNextView(convertView, parent);
            break;
        case HELP_CELL_TYPE:
            view = buildHelpView(convertView, parent, (String) getListItem(position));
            break;
        default:
            throw new IllegalArgumentException("unknown tag");
        }

        return view;
    }

    @Override
    public void onGameEvent(final GameEvent event) {
        switch (event.type) {
        case 39:
        // Both event types are handled the same way: a failure shows a toast and closes the
        // screen, and a success appends the page.
        case 40:
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AchievementList.this, (String) event.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // totalCount holds the total the server reports, which the base class compares
                // with the loaded count.
                totalCount = event.total;
                @SuppressWarnings("unchecked")
                List<Achievement> achievements = (List<Achievement>) event.data;
                runOnUiThread(new Runnable() {
                    public void run() {
                        AchievementList.this.achievements.addAll(achievements);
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

    protected Object getListItem(int position) {
        // An empty list yields the no-achievements text for the help row, and a position past the
        // loaded rows yields null.
        return achievements.isEmpty() ? Res.getString("wy_label_no_achievements")
                : (position < achievements.size() ? achievements.get(position) : null);
    }

    @Override
    protected void loadData() {
        // Tab 1 loads this app's achievements, online or offline; any other tab loads the
        // app-independent list.
        if (currentTabId == 1) {
            loadAchievements();
        } else {
            loadAllAchievements();
        }
    }

    @Override
    protected void initState() {
        super.initState();

        achievements = new ArrayList<Achievement>();
        offlineMode = !WiGame.isLoggedIn();
        // Seeding happens only offline, with no appId given and a non-null cache; the cached
        // entries are copied into the list.
        if (TextUtils.isEmpty(appId)) {
            if (AppCache.cachedAchievements != null && offlineMode) {
                achievements.addAll(AppCache.cachedAchievements);
            }
        }
    }

    @Override
    protected int getItemCount() {
        // An empty list shows one row; otherwise online mode adds one load-next row after the
        // entries.
        return achievements.isEmpty() ? 1 : (achievements.size() + (offlineMode ? 0 : 1));
    }

    @Override
    protected int getLoadedCount() {
        return achievements.size();
    }

    @Override
    protected void reloadTab() {
        achievements.clear();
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
        // Only online achievement rows open AchievementAccomplishers, passing the app id and the
        // achievement's id and name; the load-next row fetches the next page.
        switch (getItemType(position)) {
        case 15:
            if (!offlineMode) {
                Achievement item = (Achievement) getListItem(position);
                Intent intent = new Intent();
                intent.putExtra("app_id", appId);
                intent.putExtra("achievement_id", item.getId());
                intent.putExtra("achievement_name", item.getName());
                WiGame.activityLauncher.startChildActivity(AchievementAccomplishers.class, intent);
            }
            break;
        case LOAD_NEXT_CELL_TYPE:
            loadMore();
            break;
        }
    }
}
