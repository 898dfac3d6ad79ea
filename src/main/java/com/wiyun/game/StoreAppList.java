/*
 * Shows the apps of one store catalog, requesting up to 25 at a time, with a load-next row after
 * the apps. loadData asks GameApi.getAppList for a page starting at the number already loaded. The
 * matching reply sets totalCount and appends the page on the UI thread, after which the load-next
 * row shows how many remain. Tapping that row calls loadMore, and tapping an app opens its detail
 * screen with its id and name. The five catalog shows its apps without a load-next row.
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
import com.wiyun.game.model.data.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class StoreAppList extends SingleListActivity {
    private String catalog;
    /**
     * Grows by appended pages. Its size is both the loaded count and the offset of the next
     * request.
     */
    private List<AppInfo> apps;

    private long requestId;

    @Override
    protected int getLayoutResId() {
        return Res.getLayoutResId("wy_activity_store_app_list");
    }

    @Override
    protected int getItemType(int position) {
        // Example: with 25 apps loaded, rows 0 to 24 are apps and row 25 is load-next.
        return position < apps.size() ? APP_CELL_TYPE : LOAD_NEXT_CELL_TYPE;
    }

    @Override
    protected View getItemView(int type, int position, View convertView, ViewGroup parent) {
        View view = null;
        // null for the load-next row; buildLoadNextView does not use it.
        final Object item = getItemAt(position);
        switch (type) {
            case APP_CELL_TYPE:
                view = bindAppView(convertView, parent, (AppInfo)item);
                break;
            case LOAD_NEXT_CELL_TYPE:
                view = buildLoadNextView(convertView, parent);
                break;
            default: throw new IllegalArgumentException("unknown tag");
        }
        return view;
    }

    private View bindAppView(View convertView, ViewGroup parent, AppInfo app) {
        View view;
        ViewHolder holder;
        if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == APP_CELL_TYPE) {
            view = convertView;
        } else {
            view = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_app_style2"), null);
            holder = new ViewHolder();
            holder.viewType = APP_CELL_TYPE;
            holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
            holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
            holder.thumbnail = (ImageView) view.findViewById(Res.id.wy_image2);
            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        holder.titleView.setText(app.getName());

        // The subtitle is shown only for a positive mark count.
        if (app.getMarkCount() > 0) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(String.format(Res.getString("wy_label_marked_by_x_users"), app.getMarkCount()));
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }

        // Icons are cached in imageCache under the app_ prefix and the app id.
        holder.thumbnail.setImageBitmap(UiHelper.loadBitmap(this, imageCache, false, "app_",
                app.getId(), app.getIconUrl()));
        return view;
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);

        // Runs inside super.initState, so catalog is set before initState chooses the title.
        catalog = intent.getStringExtra("catalog");
    }

    @Override
    public void onGameEvent(GameEvent event) {
        switch (event.type) {
            // Reply to getAppList. event.total is the server's total across all pages, which the
            // load-more row needs.
            case 70:
                if (event.requestId == requestId) {
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(StoreAppList.this, (String)event.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        final List<AppInfo> newApps = (List<AppInfo>)event.data;
                        // totalCount and apps change on the UI thread, with the redraw, so that
                        // the list never sees them change unannounced.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                totalCount = event.total;
                                apps.addAll(newApps);
                                refreshList();
                                UiHelper.hideProgress(contentFrame);
                            }
                        });
                    }
                }
                break;
        }
    }

    protected Object getItemAt(int position) {
        if (position < apps.size()) {
            return apps.get(position);
        }
        return null;
    }

    @Override
    protected void loadData() {
        // The offset is the count already loaded: 0 for the first page, 25 after one page.
        requestId = GameApi.getAppList(catalog, apps.size(), 25);
    }

    @Override
    protected void initState() {
        super.initState();

        apps = new ArrayList<AppInfo>();
        
        // An unrecognized or missing catalog leaves the activity's existing title in place.
        if ("featured".equals(catalog)) {
            setTitle(Res.getString("wy_item_featured_games"));
        } else if ("friend".equals(catalog)) {
            setTitle(Res.getString("wy_item_my_friends_games"));
        } else if ("popular".equals(catalog)) {
            setTitle(Res.getString("wy_item_most_popular"));
        } else if ("recommended".equals(catalog)) {
            setTitle(Res.getString("wy_item_recently_added"));
        } else if ("developer".equals(catalog)) {
            setTitle(Res.getString("wy_item_developer_apps"));
        } else if ("five".equals(catalog)) {
            setTitle(Res.getString("wy_item_wiyun_five"));
        }
    }

    @Override
    protected int getItemCount() {
        // the "five" catalog has no load-more row
        return "five".equals(catalog) ? apps.size() : apps.size() + 1;
    }

    @Override
    protected int getLoadedCount() {
        return apps.size();
    }

    @Override
    protected boolean isPagingEnabled() {
        // Disabling paging only skips the base AsyncLoader; the load-next row still pages through
        // loadMore.
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int type = getItemType(position);
        switch (type) {
            case LOAD_NEXT_CELL_TYPE:
                // loadMore does nothing once the loaded count reaches totalCount, even though the
                // row is still shown.
                loadMore();
                break;
            case APP_CELL_TYPE:
                AppInfo app = (AppInfo)getItemAt(position);
                Intent intent = new Intent();
                intent.putExtra("app_id", app.getId());
                intent.putExtra("app_name", app.getName());
                // The extras carry the id and name of the tapped app.
                WiGame.activityLauncher.startChildActivity(AppDetail.class, intent);
                break;
        }
    }
}
