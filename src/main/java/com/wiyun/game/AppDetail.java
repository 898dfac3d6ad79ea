/*
 * Shows details of one app, chosen by the "app_id" extra, with links for getting it. onCreate
 * inflates the layout, reads the extras, registers for image broadcasts and game events, probes
 * which store apps are installed, and binds the views; onPostCreate shows a progress overlay and
 * requests the details. Event 71 carries the result: a failure shows the message and closes the
 * screen, success stores appInfo and fills in the text, price, icon, store links, screenshots and
 * notes on the UI thread. Bitmaps for the icon, link icons and screenshots share one cache that
 * onDestroy recycles.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.data.MarketLink;
import com.wiyun.game.model.data.RelatedApp;
import com.wiyun.game.model.data.Screenshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for clicks on store link rows, taps on screenshot items and game events from the shared
 * event bus.
 */
public class AppDetail extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {
    private String appId;
    /**
     * Null until event 71 succeeds; the screenshot adapter treats null as no items.
     */
    private RelatedApp appInfo;
    /**
     * Set in initData from package probes; they decide which generated store rows buildMarketLinks
     * adds.
     */
    private boolean hasPlayStore;
    private boolean hasLenovoStore;

    private FrameLayout rootLayout;
    private ImageView iconView;
    private TextView titleView;
    private TextView sellerView;
    private TextView priceView;
    private TextView infoView;
    private TextView notesView;
    private View screenshotsPanel;
    private View notesPanel;
    private LinearLayout linksPanel;
    Gallery screenshotGallery;

    /**
     * Keyed by a prefix plus an id: "app_" for the icon, "mrk_" for link icons and "sscr_" for
     * screenshots.
     */
    Map<String, Bitmap> bitmapCache;
    private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

    private View createMarketLinkView(MarketLink appLink) {
        // Inflates one row for a supplied market link; the name and description lines are hidden
        // when empty so the row shrinks to its heading.
        View ll = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_market_link"), null);
        TextView t1 = (TextView) ll.findViewById(Res.id.wy_text);
        TextView t2 = (TextView) ll.findViewById(Res.id.wy_text2);
        TextView t3 = (TextView) ll.findViewById(Res.id.wy_text3);
        ImageView i = (ImageView) ll.findViewById(Res.id.wy_image);

        t1.setText(String.format(Res.getString("wy_label_from_x_market"), appLink.getMarketName()));
        if (TextUtils.isEmpty(appLink.getName())) {
            t2.setVisibility(View.GONE);
        } else {
            t2.setVisibility(View.VISIBLE);
            t2.setText(appLink.getName());
        }
        if (TextUtils.isEmpty(appLink.getDescription())) {
            t3.setVisibility(View.GONE);
        } else {
            t3.setVisibility(View.VISIBLE);
            t3.setText(appLink.getDescription());
        }
        i.setImageBitmap(UiHelper.loadBitmap(this, bitmapCache, false, "mrk_", appLink.getName(), appLink.getIconUrl()));

        return ll;
    }

    private View createHelpView(String text) {
        View ll = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_help"), null);
        TextView t = (TextView) ll.findViewById(Res.id.wy_text);
        t.setText(text);
        return ll;
    }

    private View createAppStoreView(String title, Drawable icon) {
        // Uses the same row layout as link rows but with only the heading and icon; the icon may
        // be null when the store's icon lookup failed.
        View ll = LayoutInflater.from(this).inflate(Res.getLayoutResId("wy_list_item_market_link"), null);
        TextView t1 = (TextView) ll.findViewById(Res.id.wy_text);
        TextView t2 = (TextView) ll.findViewById(Res.id.wy_text2);
        TextView t3 = (TextView) ll.findViewById(Res.id.wy_text3);
        ImageView i = (ImageView) ll.findViewById(Res.id.wy_image);

        t1.setText(String.format(Res.getString("wy_label_from_x_market"), title));
        t2.setVisibility(View.GONE);
        t3.setVisibility(View.GONE);
        i.setImageDrawable(icon);

        return ll;
    }

    private void initData() {
        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        // The title comes from the intent right away so it can show before the details load.
        setTitle(intent.getStringExtra("app_name"));
        bitmapCache = new HashMap<String, Bitmap>();

        IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        // Registered here and unregistered in onDestroy; the event listener is likewise removed
        // there.
        registerReceiver(imageReceiver, f);
        EventBus.getInstance().addEventListener(this);
        PackageManager pm = getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which leaves the flag false.
            hasPlayStore = pm.getPackageGids("com.android.vending") != null;
        } catch (PackageManager.NameNotFoundException e) {
            /* No op */
        }
        try {
            hasLenovoStore = pm.getPackageGids("com.lenovo.appstore") != null;
        } catch (PackageManager.NameNotFoundException e) {
            /* No op */
        }
        // The second package name is probed only when the first is absent, so either one sets the
        // flag.
        if (!hasLenovoStore) {
            try {
                hasLenovoStore = pm.getPackageGids("com.lenovo.leos.appstore") != null;
            } catch (PackageManager.NameNotFoundException e) {
                /* No op */
            }
        }
    }

    private void bindViews() {
        rootLayout = (FrameLayout) findViewById(android.R.id.content);

        iconView = (ImageView) findViewById(Res.id.wy_image);
        titleView = (TextView) findViewById(Res.id.wy_text);
        sellerView = (TextView) findViewById(Res.id.wy_text2);
        priceView = (TextView) findViewById(Res.id.wy_text3);
        infoView = (TextView) findViewById(Res.id.wy_text4);
        notesView = (TextView) findViewById(Res.id.wy_text5);
        screenshotsPanel = findViewById(Res.id.wy_panel2);
        notesPanel = findViewById(Res.id.wy_panel3);
        linksPanel = (LinearLayout) findViewById(Res.id.wy_panel4);
        screenshotGallery = (Gallery) findViewById(Res.id.wy_gallery);
        // The adapter reports no items until appInfo arrives, so the gallery starts empty.
        screenshotGallery.setAdapter(new ScreenshotAdapter());
        screenshotGallery.setOnItemClickListener(this);
    }

    private void recycleBitmaps() {
        // Null and already recycled entries are skipped; the map is cleared so nothing refers to
        // recycled bitmaps afterwards.
        for (Bitmap b : bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * Package-visible and safe to call again; it reloads from the shared cache under the "app_"
     * key.
     */
    final void refreshIcon() {
        iconView.setImageBitmap(UiHelper.loadBitmap(this, bitmapCache, false, "app_", appInfo.getId(), appInfo.getIconUrl()));
    }

    private void bindAppInfo() {
        // Does nothing until appInfo is set by a successful event 71.
        if (appInfo != null) {
            titleView.setText(appInfo.getName());
            sellerView.setText(String.format(Res.getString("wy_label_seller_x"), appInfo.getSeller()));
            // Zero or negative prices show the free label; "rmb" and "usd" show a currency sign
            // with two decimals, e.g. 1.5 becomes $1.50; any other currency hides the price.
            if (appInfo.getPrice() <= 0.0f) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(Res.getStringId("wy_app_detail_label_free"));
            } else if ("rmb".equals(appInfo.getCurrency())) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(String.format("\u00a5%.02f", appInfo.getPrice()));
            } else if ("usd".equals(appInfo.getCurrency())) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(String.format("$%.02f", appInfo.getPrice()));
            } else {
                priceView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(appInfo.getInfo())) {
                infoView.setVisibility(View.GONE);
            } else {
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(appInfo.getInfo());
            }

            refreshIcon();

            buildMarketLinks();

            // notifyDataSetChanged makes the gallery requery getCount, which now reads the loaded
            // screenshot list.
            if (appInfo.getScreenshots().isEmpty()) {
                screenshotsPanel.setVisibility(View.GONE);
            } else {
                screenshotsPanel.setVisibility(View.VISIBLE);
                ((BaseAdapter) screenshotGallery.getAdapter()).notifyDataSetChanged();
            }

            if (TextUtils.isEmpty(appInfo.getDescription())) {
                notesPanel.setVisibility(View.GONE);
            } else {
                notesPanel.setVisibility(View.VISIBLE);
                notesView.setText(appInfo.getDescription());
            }
        }
    }

    final void buildMarketLinks() {
        // Rebuilt from scratch on each call, so repeated calls do not duplicate rows.
        linksPanel.removeAllViews();
        PackageManager pm = getPackageManager();
        boolean installed;
        try {
            // An empty package name counts as not installed without asking the package manager.
            installed = !TextUtils.isEmpty(appInfo.getPackageName()) && pm.getPackageInfo(appInfo.getPackageName(), 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        // An installed app gets a single help row and no links; an app without an Android version
        // gets a different single help row.
        if (installed) {
            View view = createHelpView(String.format(Res.getString("wy_label_app_already_installed"), appInfo.getName()));
            linksPanel.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            if (!appInfo.hasAndroidVersion()) {
                View view = createHelpView(String.format(Res.getString("wy_label_no_android_version"), appInfo.getName()));
                linksPanel.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                // count counts link rows only, never dividers; if it stays 0 a warning row is
                // added.
                int count = 0;
                // set once an entry is shown, so the next one gets a divider
                boolean entryShown = false;
                // Generated store rows need a package name to build their URLs.
                if (!TextUtils.isEmpty(appInfo.getPackageName())) {
                    if (hasPlayStore) {
                        Drawable icon;
                        try {
                            icon = pm.getApplicationIcon("com.android.vending");
                        } catch (PackageManager.NameNotFoundException e) {
                            icon = null;
                        }
                        View view = createAppStoreView(Res.getString("wy_label_android_market"), icon);
                        view.setOnClickListener(this);
                        MarketLink appLink = new MarketLink();
                        // The row's tag carries the URL that onClick opens.
                        appLink.setUrl("market://details?id=" + appInfo.getPackageName());
                        view.setTag(appLink);
                        linksPanel.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        entryShown = true;
                        ++count;
                    }
                    if (hasLenovoStore) {
                        // A divider goes before this row only when an earlier row exists, so
                        // dividers sit strictly between entries.
                        if (entryShown) {
                            View div = createDivider();
                            linksPanel.addView(div, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                        entryShown = true;
                        Drawable icon;
                        try {
                            icon = pm.getApplicationIcon("com.lenovo.appstore");
                        } catch (PackageManager.NameNotFoundException e) {
                            icon = null;
                        }
                        try {
                            // Falls back to the second package's icon when the first lookup
                            // failed.
                            icon = icon == null ? pm.getApplicationIcon("com.lenovo.leos.appstore") : icon;
                        } catch (PackageManager.NameNotFoundException e) {
                            /* No op */
                        }
                        View view = createAppStoreView(Res.getString("wy_label_lestore"), icon);
                        view.setOnClickListener(this);
                        MarketLink appLink = new MarketLink();
                        appLink.setUrl("leapp://ptn/appinfo.do?service=ptn&packagename=" + appInfo.getPackageName());
                        view.setTag(appLink);
                        linksPanel.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        ++count;
                    }
                }
                for (MarketLink appLink : appInfo.getMarketLinks()) {
                    if ("android".equals(appLink.getPlatform())) {
                        boolean isMarket = appLink.getUrl().startsWith("market://");
                        boolean isLeapp = appLink.getUrl().startsWith("leapp://");
                        if (!isMarket && !isLeapp) {
                            if (entryShown) {
                                View div = createDivider();
                                linksPanel.addView(div, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                            entryShown = true;
                            View view = createMarketLinkView(appLink);
                            view.setOnClickListener(this);
                            view.setTag(appLink);
                            linksPanel.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            ++count;
                        }
                    }
                }

                if (count == 0) {   /* show warning */
                    View view = createHelpView(Res.getString("wy_label_no_proper_market_links"));
                    linksPanel.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    private View createDivider() {
        View v = new View(this);
        v.setBackgroundResource(Res.drawable.wy_separator_style2);
        return v;
    }

    @Override
    public void onGameEvent(final GameEvent event) {
        switch (event.type) {
            case 71:
                if (event.failed) {  /* Error */
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppDetail.this, (String) event.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    break;
                }
                // Assigned before posting so bindAppInfo on the UI thread reads the new value.
                appInfo = (RelatedApp) event.data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindAppInfo();
                        UiHelper.hideProgress(rootLayout);
                    }
                });
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Every clickable row carries a MarketLink tag whose URL is opened with ACTION_VIEW.
        MarketLink link = (MarketLink) view.getTag();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link.getUrl()));
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(AppDetail.this,
                    String.format(Res.getString("wy_toast_x_market_is_not_available"), link.getMarketName()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_app_info"));
        // initData runs first because bindViews creates the adapter that reads appInfo and the
        // bitmap cache.
        initData();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        UiHelper.hideProgress(rootLayout);
        // The gallery is detached before the bitmaps are recycled so it no longer holds views
        // showing them.
        screenshotGallery.setAdapter(null);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeEventListener(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView == screenshotGallery) {
            Intent intent = new Intent(this, FullImageGallery.class);
            // Passes the whole screenshot list plus the tapped position so the full-screen gallery
            // opens on the same image.
            intent.putExtra("screenshots", (ArrayList) appInfo.getScreenshots());
            intent.putExtra("start", position);
            intent.putExtra("app_id", appInfo.getId());
            startActivity(intent);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading starts after the layout exists; the result arrives through onGameEvent as event 71.
        UiHelper.showProgress(rootLayout);
        GameApi.getAppDetail(appId);
    }

    private final class ScreenshotAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero until details arrive, which keeps getView from reading a null appInfo.
            return appInfo == null ? 0 : appInfo.getScreenshots().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScreenshotHolder h;
            // Reuses recycled views through the holder kept in the view tag, inflating only when
            // none is given.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(AppDetail.this);
                convertView = inflater.inflate(Res.getLayoutResId("wy_list_item_screenshot"), null);
                h = new ScreenshotHolder();
                h.image = (ImageView) convertView.findViewById(Res.id.wy_image);
                h.progress = (ProgressBar) convertView.findViewById(Res.id.wy_progress);
                convertView.setTag(h);
            } else {
                h = (ScreenshotHolder) convertView.getTag();
            }

            Screenshot ss = appInfo.getScreenshots().get(position);
            // Cache key is "sscr_" with appId.position, e.g. app 42 position 3 uses 42.3.
            Bitmap bmp = UiHelper.loadBitmap(AppDetail.this, bitmapCache,
                    false, "sscr_", appInfo.getId() + '.' + position, ss.getUrl());
            h.image.setImageBitmap(bmp);
            // While the bitmap is not yet available the progress bar shows instead of the image.
            h.image.setVisibility(bmp == null ? View.GONE : View.VISIBLE);
            h.progress.setVisibility(bmp == null ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private final class ScreenshotHolder {
            ImageView image;
            ProgressBar progress;
        }
    }
}
