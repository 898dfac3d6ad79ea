/*
 * Shows the forum topics of the app given by appId, fetched 25 at a time with GameApi.getTopics at
 * an offset equal to the topics already loaded. Replies arrive as type 55 in onGameEvent, which
 * stores the total and appends the page. The list always has one extra row: a help row when empty,
 * otherwise a load-next row. A long press offers focus or unfocus for the topic; onGameEvent
 * answers those requests (types 59 and 60) with a toast, while onEventReceived flips the cached
 * starred flag, and types 56 and 58 there clear the list and fetch it again from offset 0.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.GameEvent;
import com.wiyun.game.model.entity.Topic;

import java.util.ArrayList;
import java.util.List;

/**
 * Show the topic list
 *
 */
public class TopicList extends SingleListActivity {
    private Button composeButton;
    /**
     * Topics in the order pages arrived; appended and cleared inside runOnUiThread tasks.
     */
    private List<Topic> topics;
    /**
     * Set by row clicks and the context menu; focus and unfocus act on the topic at this position.
     */
    private int selectedPosition;

    @Override
    protected void initState() {
        super.initState();
        topics = new ArrayList<Topic>();
    }

    @Override
    protected boolean registersForEvents() {
        return true;
    }

    @Override
    protected boolean usesImageCache() {
        // Row icons are drawable resources, so no image cache is needed.
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return Res.getLayoutResId("wy_activity_topic_list");
    }

    @Override
    protected void bindViews() {
        composeButton = (Button)findViewById(Res.id.wy_button);
        composeButton.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        // Offset is the loaded count: after 25 topics the next call asks for 25 starting at 25.
        GameApi.getTopics(appId, topics.size(), 25);
    }

    @Override
    protected int getLoadedCount() {
        return topics.size();
    }

    @Override
    protected int getItemCount() {
        // One extra row: 0 topics give 1 help row; 3 topics give rows 0 to 2 as topics and row 3
        // as load-next.
        return topics.size() + 1;
    }

    @Override
    protected int getItemType(int position) {
        // Emptiness is tested first, so with no topics the single row is the help row.
        if (topics.isEmpty()) {
            return HELP_CELL_TYPE;
        } else if (position < topics.size()){
            return 14;
        }

        return LOAD_NEXT_CELL_TYPE;
    }

    protected Object getListItem(int position) {
        if (topics.isEmpty()) {
            return Res.getString("wy_label_no_topics");
        } else if (position < topics.size()){
            return topics.get(position);
        }

        // The load-next row has no item.
        return null;
    }

    @Override
    protected View getItemView(int itemType, int position,
            View convertView, ViewGroup parent) {
        View v;
        switch (itemType) {
        case LOAD_NEXT_CELL_TYPE:
            v = buildLoadNextView(convertView, parent);
            break;
        case HELP_CELL_TYPE:
            v = buildHelpView(convertView, parent, (String)getListItem(position));
            break;
        case 14:
            v = getTopicView(convertView, parent, (Topic)getListItem(position));
            break;
        default:
            throw new IllegalArgumentException("unknown tag");
        }

        return v;
    }

    private View getTopicView(View convertView, ViewGroup parent, Topic t) {
        View v;
        if (convertView == null || ((ViewHolder)convertView.getTag()).viewType != 14) {
            v = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_topic"), null);
            ViewHolder h = new ViewHolder();
            h.viewType = 14;
            h.titleView = (TextView)v.findViewById(Res.id.wy_text);
            h.subtitleView = (TextView)v.findViewById(Res.id.wy_text2);
            h.icon = (ImageView)v.findViewById(Res.id.wy_image);
            h.thumbnail = (ImageView)v.findViewById(Res.id.wy_image2);
            v.setTag(h);
        } else {
            v = convertView;
        }

        ViewHolder h = (ViewHolder)v.getTag();
        h.titleView.setText(t.getTitle());

        String s;
        // Without a last poster the line names the author and creation time; otherwise the last
        // poster and last post time, with the same format string.
        if (TextUtils.isEmpty(t.getLastPosterName())) {
            s = String.format(Res.getString("wy_label_last_post_by"),
                    t.getAuthorName(), TimeFormatter.formatTime(this, t.getCreatedTime()));
        } else {
            s = String.format(Res.getString("wy_label_last_post_by"),
                    t.getLastPosterName(), TimeFormatter.formatTime(this, t.getLastPostTime()));
        }
        h.subtitleView.setText(s);

        //set the icon
        if ("idea".equals(t.getCategory())) {
            h.icon.setImageResource(Res.drawable.wy_icon_topic_idea);
        } else if ("praise".equals(t.getCategory())) {
            h.icon.setImageResource(Res.drawable.wy_icon_topic_praise);
        } else if ("problem".equals(t.getCategory())) {
            h.icon.setImageResource(Res.drawable.wy_icon_topic_problem);
        } else if ("question".equals(t.getCategory())) {
            h.icon.setImageResource(Res.drawable.wy_icon_topic_question);
        } else {
            h.icon.setImageResource(Res.drawable.wy_icon_topic);
        }

        // The thumbnail marks starred topics only.
        h.thumbnail.setVisibility(t.isStarred() ? View.VISIBLE : View.GONE);

        return v;
    }

    /**
     * Linear scan returning the first topic with the id, or null when none is loaded.
     */
    private Topic findTopicById(String topicId) {
        for (Topic t : topics) {
            if (t.getId().equals(topicId)) {
                return t;
            }
        }

        return null;
    }

    @Override
    public void onEventReceived(GameEvent e) {
        switch (e.type) {
        // A successful 56 or 58 resets the total, empties the list and fetches from offset 0 with
        // progress shown; failures are ignored.
        case 56:
        case 58:
            if (!e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        totalCount = 0;
                        topics.clear();
                        refreshList();
                        GameApi.getTopics(appId, 0, 25);

                        UiHelper.showProgress(contentFrame);
                    }
                });
            }
            break;
        // Only topics already loaded change; an unknown id leaves the list untouched.
        case 59:
            if (!e.failed) {
                String topicId = e.getArgument("topic_id");
                Topic t = findTopicById(topicId);
                if (t != null) {
                    t.setStarred(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }
            break;
        case 60:
            if (!e.failed) {
                String topicId = e.getArgument("topic_id");
                Topic t = findTopicById(topicId);
                if (t != null) {
                    t.setStarred(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onGameEvent(final GameEvent e) {
        switch (e.type) {
        // Reply to getTopics. Failure shows the message and closes; success stores the server
        // total before the page is appended.
        case 55:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TopicList.this, (String)e.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                return;
            }

            totalCount = e.total;
            @SuppressWarnings("unchecked")
            List<Topic> newTopics = (List<Topic>) e.data;
            // Topics are appended on the UI thread, which the adapter reads them from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topics.addAll(newTopics);
                    refreshList();
                    UiHelper.hideProgress(contentFrame);
                }
            });
            break;
        // Types 59 and 60 here only hide progress and toast; the starred flag is updated in
        // onEventReceived.
        case 59:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.hideProgress(contentFrame);
                        Toast.makeText(TopicList.this, (String)e.data, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiHelper.hideProgress(contentFrame);
                    Toast.makeText(TopicList.this, Res.getStringId("wy_topic_list_toast_topic_is_focused"), Toast.LENGTH_SHORT).show();
                }
            });
            break;
        case 60:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.hideProgress(contentFrame);
                        Toast.makeText(TopicList.this, (String)e.data, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiHelper.hideProgress(contentFrame);
                    Toast.makeText(TopicList.this, Res.getStringId("wy_topic_list_toast_topic_is_unfocused"), Toast.LENGTH_SHORT).show();
                }
            });
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == Res.id.wy_button) {
            Intent intent = new Intent();
            intent.putExtra("app_id", appId);
            // Opens ComposeTopic as a child activity with this app's id.
            WiGame.activityLauncher.startChildActivity(ComposeTopic.class, intent);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        switch (getItemType(position)) {
        case LOAD_NEXT_CELL_TYPE:
            loadMore();
            break;
        case 14:
            selectedPosition = position;

            final Topic t =  (Topic) getListItem(position);
            Intent intent = new Intent();
            intent.putExtra("app_id", appId);
            intent.putExtra("topic_id", t.getId());
            intent.putExtra("topic_title", t.getTitle());
            intent.putExtra("starred", t.isStarred());
            WiGame.activityLauncher.startChildActivity(PostList.class, intent);
            break;
        case HELP_CELL_TYPE:
            // The help row does the same as the compose button.
            onClick(composeButton);
            break;
        }
    }

    private static final int MENU_FOCUS = 1;
    private static final int MENU_UNFOCUS = 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        selectedPosition = info.position;

        // Only topic rows get a menu; the help and load-next rows sit at positions at or past
        // topics.size(), giving an empty menu.
        if (selectedPosition < topics.size()) {
            if (!WiGame.legacyHome) {
                HomeV3.contextMenuOwner = this;
            }

            Topic t = (Topic) getListItem(selectedPosition);
            // Exactly one item: unfocus for a starred topic, focus otherwise.
            if (t.isStarred()) {
                menu.add(0, MENU_UNFOCUS, 0, Res.getStringId("wy_topic_list_context_item_remove_focus"));
            } else {
                menu.add(0, MENU_FOCUS, 0, Res.getStringId("wy_topic_list_context_item_focus_topic"));
            }
        }
    }

    private void focusSelectedTopic() {
        // Progress stays until the type 59 reply in onGameEvent hides it.
        UiHelper.showProgress(contentFrame);
        final Topic t = (Topic)getListItem(selectedPosition);
        GameApi.focusTopic(t.getId());
    }

    private void unfocusSelectedTopic() {
        // Progress stays until the type 60 reply in onGameEvent hides it.
        UiHelper.showProgress(contentFrame);
        final Topic t = (Topic)getListItem(selectedPosition);
        GameApi.unfocusTopic(t.getId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_FOCUS:
            focusSelectedTopic();
            break;
        case MENU_UNFOCUS:
            unfocusSelectedTopic();
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }
}
