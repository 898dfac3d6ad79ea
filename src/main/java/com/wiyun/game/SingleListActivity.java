/*
 * Base for screens that show one list built by a subclass. onCreate sets the window and layout,
 * then initState reads the intent and registers listeners, then setupList binds views and attaches
 * an adapter. The adapter takes its count, row types and row views from the subclass's abstract
 * methods. onPostCreate shows progress and calls loadData; subclasses handle replies in
 * onGameEvent and call refreshList. Shared helpers build load-next, load-prev, help and header
 * rows, and onDestroy unregisters listeners and recycles cached bitmaps.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.event.ChangeListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.loader.AsyncLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class SingleListActivity extends ListActivity implements View.OnClickListener,
        ChangeListener, EventListener {
    /**
     * The cell type values are distinct so that a ViewHolder's viewType tells which layout a
     * recycled view was inflated from.
     */
    protected static final int LOAD_NEXT_CELL_TYPE = 1;
    protected static final int LOAD_PREV_CELL_TYPE = 3;
    protected static final int HELP_CELL_TYPE = 2;
    protected static final int FRIEND_CELL_TYPE = 8;
    protected static final int APP_CELL_TYPE = 12;
    protected static final int HEADER_CELL_TYPE = 16;

    protected String appId;
    protected Map<String, Bitmap> imageCache;
    protected FrameLayout contentFrame;
    /**
     * Total items across all pages. Nothing in this class assigns it, so getTotalCount stays 0 and
     * hasMoreItems stays false until a subclass sets it.
     */
    protected int totalCount;
    protected boolean loadingMore;
    protected AsyncLoader loader;

    /**
     * Holds one row's child views plus the type the row was inflated for. Each builder fills only
     * the fields its layout has, so the rest stay null.
     */
    protected static class ViewHolder {
        int viewType;
        TextView titleView;
        TextView subtitleView;
        TextView detailView;
        TextView extraText1;
        TextView extraText2;
        TextView extraText3;
        TextView extraText4;
        TextView extraText5;
        ImageView icon;
        ImageView thumbnail;
        ImageView extraImage1;
        ImageView extraImage2;
        CheckBox checkBox;
    }

    private final class ItemAdapter extends BaseAdapter {
        public int getCount() {
            return getItemCount();
        }

        public Object getItem(int position) {
            // Always null. Subclasses look up items through their own getItemAt, and row ids are
            // simply positions.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The type is computed per position, so a subclass can mix row kinds in one list.
            return getItemView(getItemType(position), position, convertView, parent);
        }
    }

    protected abstract int getLayoutResId();

    protected abstract int getItemType(int position);

    protected abstract View getItemView(int type, int position, View convertView, ViewGroup parent);

    protected View buildLoadNextView(View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A recycled view is reused only if it was built as a load-next row; any other kind is
        // inflated again, because its holder may lack subtitleView.
        if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == LOAD_NEXT_CELL_TYPE) {
            view = convertView;
        } else {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_load_hint"), null);
            holder = new ViewHolder();
            holder.viewType = LOAD_NEXT_CELL_TYPE;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
            view.setTag(holder);
        }

        holder = (ViewHolder)view.getTag();
        int total = getTotalCount();

        if (getLoadedCount() < total) {
            // items are loaded in pages of at most 25
            int n = Math.min(total - getLoadedCount(), 25);
            holder.titleView.setText(String.format(Res.getString("wy_single_list_label_load_next_x_more"), n));
        } else {
            holder.titleView.setText(Res.getString("wy_single_list_label_no_more_to_load"));
        }

        // Always shows loaded of total, for example 50 of 60, even when nothing is left to load.
        holder.subtitleView.setText(String.format(Res.getString("wy_single_list_label_showing_x_of_y"),
                getLoadedCount(), total));

        return view;
    }

    protected View buildHelpView(View convertView, ViewGroup parent, String helpText) {
        View view;
        ViewHolder holder;
        if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == HELP_CELL_TYPE) {
            view = convertView;
        } else {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_help"), null);
            holder = new ViewHolder();
            holder.viewType = HELP_CELL_TYPE;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            view.setTag(holder);
        }
        holder = (ViewHolder)view.getTag();
        holder.titleView.setText(helpText);
        return view;
    }

    protected void readIntent(Intent intent) {
        // The subclasses shown here call this through super and then read their own extras.
        appId = intent.getStringExtra("app_id");
    }

    protected abstract void loadData();

    protected void configureFilter(IntentFilter filter) {
    }

    protected void readExtras(Intent intent) {
    }

    protected void initState() {
        Intent intent = getIntent();
        // readIntent runs first so that the steps below, and any subclass initState code after
        // super, can use intent values.
        readIntent(intent);

        if (usesImageCache()) {
            imageCache = new HashMap<String, Bitmap>();
        }

        if (isPagingEnabled()) {
            // When paging is disabled, loader stays null.
            loader = new AsyncLoader(true);
        }

        // Registration here and unregistration in onDestroy both test usesImageCache, so it must
        // return the same value for the activity's whole life. Android throws
        // IllegalArgumentException when unregistering a receiver that was never registered.
        if (usesImageCache()) {
            IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
            configureFilter(filter);
            registerReceiver(imageReceiver, filter);
        }

        // The event listener is added for every screen, but the change listener only when
        // registersForEvents is true; onDestroy mirrors both.
        EventBus.getInstance().addEventListener(this);
        if (registersForEvents()) {
            EventBus.getInstance().addChangeListener(this);
        }
    }

    protected boolean loadOnPostCreate() {
        return true;
    }

    protected boolean isPagingEnabled() {
        return true;
    }

    protected void setupList() {
        findContentView();
        bindViews();

        ListView listView = getListView();
        listView.setOnCreateContextMenuListener(this);
        // The adapter is attached last, after bindViews, so the first redraw already has the
        // subclass's views and state.
        ListAdapter adapter = new ItemAdapter();
        setListAdapter(adapter);
    }

    protected boolean registersForEvents() {
        return false;
    }

    protected boolean shouldShowProgress() {
        return true;
    }

    protected boolean hasMoreItems() {
        // Example: a total of 60 with 50 loaded gives true; a total of 0 gives false.
        return getTotalCount() > getLoadedCount();
    }

    protected boolean usesFixedOrientation() {
        return false;
    }

    protected int getDefaultOrientation() {
        return WiGame.screenOrientation;
    }

    protected void findContentView() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
    }

    protected void bindViews() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key starts no search on these screens.
        return false;
    }

    @Override
    public void onEventReceived(GameEvent event) {
    }

    @Override
    public void onGameEvent(GameEvent event) {
    }

    private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

    protected boolean usesImageCache() {
        return true;
    }

    /**
     * Skips null and already recycled bitmaps, then empties the map so that no entry still points
     * at a recycled bitmap.
     */
    private void recycleImages() {
        if (null != imageCache) {
            Iterator<Bitmap> it = imageCache.values().iterator();
            while (it.hasNext()) {
                final Bitmap bmp = it.next();
                if (null != bmp && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            imageCache.clear();
        }
    }

    protected abstract int getItemCount();

    protected abstract int getLoadedCount();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (usesFixedOrientation()) {
            setRequestedOrientation(getDefaultOrientation());
        }

        // Android requires requestWindowFeature before setContentView; called later, it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());

        // initState must come before setupList, because subclasses' setupList and the adapter read
        // state created there.
        initState();
        setupList();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter first stops the list from binding rows while state is torn down.
        setListAdapter(null);

        UiHelper.hideProgress(contentFrame);

        if (usesImageCache()) {
            unregisterReceiver(imageReceiver);
        }

        EventBus.getInstance().removeEventListener(this);
        if (registersForEvents()) {
            EventBus.getInstance().removeChangeListener(this);
        }

        // Bitmaps are recycled only after the adapter is gone and the listeners are removed.
        recycleImages();

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A subclass can return false to skip the first load. Progress is shown before the request
        // so that the reply handler can hide it.
        if (loadOnPostCreate()) {
            if (shouldShowProgress()) {
                UiHelper.showProgress(contentFrame);
            }
            loadData();
        }
    }

    protected void refreshList() {
        ListAdapter adapter = getListAdapter();
        // The adapter is null after onDestroy, so a late reply that calls this does nothing.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    protected int getTotalCount() {
        return totalCount;
    }

    protected void loadMore() {
        // Does nothing once everything is loaded. StoreAppList's loadData, for example, uses the
        // current item count as the offset of the next page.
        if (hasMoreItems()) {
            loadingMore = true;
            if (shouldShowProgress()) {
                UiHelper.showProgress(contentFrame);
            }
            loadData();
        }
    }

    protected View buildLoadPrevView(View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // Its own tag keeps its layout apart from the load-next row's when views are reused.
        if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == LOAD_PREV_CELL_TYPE) {
            view = convertView;
        } else {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_load_hint2"), null);
            holder = new ViewHolder();
            holder.viewType = LOAD_PREV_CELL_TYPE;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
            view.setTag(holder);
        }

        holder = (ViewHolder)view.getTag();
        int total = getTotalCount();

        if (getLoadedCount() < total) {
            // Same as the load-next row: a total of 60 with 50 loaded gives n = 10.
            int n = Math.min(total - getLoadedCount(), 25);
            holder.titleView.setText(String.format(Res.getString("wy_single_list_label_load_prev_x_more"), n));
        } else {
            holder.titleView.setText(Res.getString("wy_single_list_label_no_more_to_load"));
        }

        holder.subtitleView.setText(String.format(Res.getString("wy_single_list_label_showing_x_of_y"),
                getLoadedCount(), total));

        return view;
    }

    protected View buildHeaderView(View convertView, ViewGroup parent, String headerText) {
        View view;
        ViewHolder holder;
        // Reused only if the view was built as a header row.
        if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == HEADER_CELL_TYPE) {
            view = convertView;
        } else {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_header"), null);
            holder = new ViewHolder();
            holder.viewType = HEADER_CELL_TYPE;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            view.setTag(holder);
        }
        holder = (ViewHolder)view.getTag();
        holder.titleView.setText(headerText);
        return view;
    }
}
