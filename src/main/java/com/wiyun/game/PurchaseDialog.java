/*
 * An Android screen for buying store items. It shows either one item chosen by an alias from the
 * launch intent or a grid of every purchasable item. The user sets a count and pays in coins or
 * honor. onCreate reads the intent, registers the image receiver and event listener, then binds
 * views. onPostCreate starts the fetch. Each later step is driven by game events that onGameEvent
 * handles: it updates the model fields first and posts view work with runOnUiThread. The fields
 * items, currentItem, selectedIndex and the two cost fields are shared between these callbacks.
 * onDestroy undoes the registrations and frees cached bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.ui.DialogFactory;
import com.wiyun.game.model.data.AttachmentFactory;
import com.wiyun.game.model.data.Player;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, EventListener, DialogFactory.DialogListener {
    /**
     * Adapter for the item grid, backed directly by the items list. Each cell is an ImageView
     * whose bitmap is loaded through bitmapCache. The cell at selectedIndex gets the pressed frame
     * and every other cell gets the normal frame.
     */
    private final class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled cell when the grid passes one. The cast below relies on the
            // inflated layout root being an ImageView.
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(PurchaseDialog.this);
                view = li.inflate(Res.getLayoutResId("wy_list_item_store_item"), null);
            }

            AttachmentFactory item = (AttachmentFactory) getItem(i);
            ImageView iv = (ImageView) view;
            iv.setImageBitmap(UiHelper.loadBitmap(PurchaseDialog.this, bitmapCache, false,
                    "gii_", item.getId(), item.getImageUrl()));
            // The frame is set on every bind, so a recycled cell never keeps a stale highlight
            // after notifyGridChanged rebinds the grid.
            if (i == selectedIndex) {
                iv.setBackgroundResource(Res.getDrawableId("wy_picture_frame_pressed"));
            } else {
                iv.setBackgroundResource(Res.getDrawableId("wy_picture_frame_normal"));
            }
            return view;
        }
    }

    private ViewGroup mainPanel;
    private TextView itemNameView;
    private TextView itemDescView;
    private TextView itemCountView;
    private TextView priceView;
    private TextView totalPriceView;
    private ImageView currencyIcon;
    ImageView singleItemImage;
    private View progressPanel;
    private TextView progressHintView;
    private TextView myCoinsView;
    private TextView myHonorView;
    private SeekBar countSeekBar;
    private GridView itemGrid;
    private View countButtonsPanel;
    /**
     * Image cache shared by the grid cells. In onDestroy its bitmaps are recycled and it is
     * cleared.
     */
    protected Map<String, Bitmap> bitmapCache;

    /**
     * Filled by event 82 in alias mode or event 83 in list mode. Grid positions index straight
     * into this list.
     */
    private List<AttachmentFactory> items;
    private int selectedIndex;
    /**
     * The chosen item. Its count field holds the buy count, which startPurchase, the price labels
     * and the buy button check all read.
     */
    AttachmentFactory currentItem;
    private int initCount;
    /**
     * A non-empty alias puts the screen in single-item mode: no grid, one large image, and the
     * fetch is done by alias.
     */
    String alias;
    private boolean fromBag;
    private boolean showNonConsumable;

    /**
     * Set by startPurchase and subtracted from the local player only when event 85 reports
     * success. startPurchase sets at most one of them to a nonzero value.
     */
    private int coinCost, honorCost;

    /**
     * Checks the local balance, then sends the purchase request. For example, a count of 3 at a
     * coin price of 20 gives a coinCost of 60. A player with 50 coins then sees dialog 1 and no
     * request is sent.
     */
    private void startPurchase(boolean useHonor) {
        // Both costs are reset so a value left from an earlier attempt in the other currency is
        // not deducted on success.
        coinCost = honorCost = 0;
        if (useHonor) {
            honorCost = currentItem.getCount() * currentItem.getHonorPrice();
            if (honorCost > WiGame.getCurrentPlayer().getHonor()) {
                Toast.makeText(PurchaseDialog.this,
                        Res.getStringId("wy_toast_not_enough_honor"),
                        Toast.LENGTH_SHORT).
                        show();
                return;
            }
        } else {
            coinCost = currentItem.getCount() * currentItem.getCoinPrice();
            if (coinCost > WiGame.getCurrentPlayer().getCoins()) {
                // Dialog id 1 is built in onCreateDialog. Its button id 1 comes back to
                // onDialogNegativeButtonClick, which opens recharge and closes this screen.
                showDialog(1);
                return;
            }
        }

        // The progress overlay stays up until event 85 arrives. On failure that handler hides it
        // again; on success the screen closes.
        progressPanel.setVisibility(View.VISIBLE);
        UiHelper.showProgress(mainPanel);
        progressHintView.setText(Res.getStringId("wy_purchase_dialog_label_buying"));

        // request format: id:count:currency ('h' = honor, 'c' = coins)
        StringBuilder sb = new StringBuilder();
        // For example, item id 7, count 3, paid in coins, gives "7:3:c".
        sb.append(currentItem.getId()).append(':').append(currentItem.getCount()).append(':').
                append(useHonor ? 'h' : 'c');

        // The result arrives asynchronously as event type 85 in onGameEvent. It is not a return value.
        GameApi.purchaseItem(sb.toString());
    }

    /**
     * In alias mode the grid never gets an adapter, so this does nothing. Otherwise the cast
     * relies on ItemAdapter being the only adapter ever set.
     */
    protected void notifyGridChanged() {
        ListAdapter adapter = itemGrid.getAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogNegativeButtonClick(int buttonId) {
        // Only button id 1 from dialog 1 is acted on; other ids are ignored.
        switch (buttonId) {
        case 1:
            openRecharge();
            finish();
            break;
        }
    }

    /**
     * Frees the native memory of every cached bitmap and empties the map. onDestroy detaches the
     * grid adapter first, so no cell is still bound to a bitmap that has been recycled.
     */
    private void recycleBitmaps() {
        if (bitmapCache != null) {
            for (Bitmap b : bitmapCache.values()) {
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    /**
     * Must run before bindViews, because bindViews reads alias and fromBag to choose which views
     * to show.
     */
    private void initFromIntent() {
        items = new ArrayList<AttachmentFactory>();
        bitmapCache = new HashMap<String, Bitmap>();

        Intent intent = getIntent();
        alias = intent.getStringExtra("alias");
        initCount = intent.getIntExtra("init_count", 1);
        fromBag = intent.getBooleanExtra("from_bag", false);
        showNonConsumable = intent.getBooleanExtra("show_non_consumable", false);

        // The receiver is registered for the image-downloaded broadcast and is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(receiver, filter);

        // Subscribes to the event bus. onGameEvent handles event types 82, 83, 85 and 15;
        // removeEventListener in onDestroy ends the subscription.
        EventBus.getInstance().addEventListener(this);
    }

    /**
     * Created when the activity is constructed, with a reference to this activity.
     */
    private BroadcastReceiver receiver = new ItemImageReceiver(this);

    @Override
    public void onGameEvent(final GameEvent event) {
        // Model fields are changed on the calling thread, and anything that touches views is
        // wrapped in runOnUiThread.
        switch (event.type) {
        case 82: // single item fetched by alias
            // On failure, event.data carries the message string; it is shown as a toast and the
            // screen closes.
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PurchaseDialog.this, (String) event.data, Toast.LENGTH_SHORT).
                                show();
                        finish();
                    }
                });
            } else {
                // The single fetched item becomes both the only list entry and the current item,
                // with its count preset to initCount.
                items.add((AttachmentFactory) event.data);
                currentItem = (AttachmentFactory) event.data;
                currentItem.setCount(initCount);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshItemViews();
                        progressPanel.setVisibility(View.INVISIBLE);
                        UiHelper.hideProgress(mainPanel);
                    }
                });
            }
            break;
        case 83: // purchasable item list fetched
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PurchaseDialog.this, (String) event.data, Toast.LENGTH_SHORT).
                                show();
                        finish();
                    }
                });
            } else {
                // The fetched list replaces any earlier contents. The first entry is selected with
                // a count of 1.
                items.clear();
                items.addAll((List<AttachmentFactory>) event.data);
                if (!items.isEmpty()) {
                    currentItem = items.get(0);
                    currentItem.setCount(1);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result shows a toast and closes the screen, so currentItem is
                        // never read while it is unset.
                        if (items.isEmpty()) {
                            Toast.makeText(PurchaseDialog.this,
                                    Res.getStringId("wy_toast_no_purchasable_items"),
                                    Toast.LENGTH_SHORT).
                                    show();
                            finish();
                        } else {
                            refreshItemViews();
                            // selectedIndex is set before notifyGridChanged so that the rebind
                            // highlights the first cell.
                            selectedIndex = 0;
                            notifyGridChanged();
                            progressPanel.setVisibility(View.INVISIBLE);
                            UiHelper.hideProgress(mainPanel);
                        }
                    }
                });
            }
            break;
        case 85: // purchase finished
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PurchaseDialog.this, (String) event.data, Toast.LENGTH_SHORT).
                                show();
                        progressPanel.setVisibility(View.INVISIBLE);
                        UiHelper.hideProgress(mainPanel);
                    }
                });
            } else {
                // On success the bought item is stored in FileCache. The player's balances are
                // then lowered by the cost worked out in startPurchase, not by a value taken from
                // the event.
                ArrayList<AttachmentFactory> l = new ArrayList<AttachmentFactory>();
                l.add(currentItem);
                FileCache.store(l);

                Player me = WiGame.getCurrentPlayer();
                me.setCoins(me.getCoins() - coinCost);
                me.setHonor(me.getHonor() - honorCost);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent purchaseIntent = new Intent("com.wiyun.game.ITEMS_PURCHASED");
                        purchaseIntent.putExtra("alias", currentItem.getAlias());
                        // The broadcast count is read from the seek bar position, not from
                        // currentItem's count.
                        purchaseIntent.putExtra("count", countSeekBar.getProgress());
                        purchaseIntent.putExtra("properties", currentItem.getProperties());
                        WiGame.sendBroadcast(purchaseIntent);
                        // When the item has a DLC id and the files directory has no file of that
                        // name, DLCDownloader is started with one-element id and alias arrays
                        // before this screen closes.
                        if (!TextUtils.isEmpty(currentItem.getDlcId())) {
                            File filesDir = getFilesDir();
                            File dataFile = new File(filesDir, currentItem.getDlcId());
                            if (!dataFile.exists()) {
                                Intent intent = new Intent(PurchaseDialog.this, DLCDownloader.class);
                                intent.putExtra("dlc_ids", new String[] {
                                        currentItem.getDlcId()
                                });
                                intent.putExtra("alias_array", new String[] {
                                        currentItem.getAlias()
                                });
                                startActivity(intent);
                            }
                        }
                        finish();
                    }
                });
            }
            break;
        // Only refreshes the balance labels. A failed refresh is ignored.
        case 15: // player info refreshed
            if (!event.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myCoinsView.setText(String.valueOf(WiGame.getCurrentPlayer().getCoins()));
                        myHonorView.setText(String.valueOf(WiGame.getCurrentPlayer().getHonor()));
                    }
                });
            }
            break;
        }
    }

    private void bindViews() {
        progressPanel = findViewById(Res.getViewId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(Res.getViewId("wy_ll_main_panel"));
        itemNameView = (TextView) findViewById(Res.getViewId("wy_tv_item_name"));
        itemDescView = (TextView) findViewById(Res.getViewId("wy_tv_item_desc"));
        itemCountView = (TextView) findViewById(Res.getViewId("wy_tv_item_count"));
        priceView = (TextView) findViewById(Res.getViewId("wy_tv_price"));
        totalPriceView = (TextView) findViewById(Res.getViewId("wy_tv_total_price"));
        myCoinsView = (TextView) findViewById(Res.getViewId("wy_tv_my_coins"));
        myHonorView = (TextView) findViewById(Res.getViewId("wy_tv_my_honor"));
        progressHintView = (TextView) findViewById(Res.getViewId("wy_tv_progress_hint"));
        currencyIcon = (ImageView) findViewById(Res.getViewId("wy_iv_currency"));
        singleItemImage = (ImageView) findViewById(Res.getViewId("wy_iv_single_item"));

        countSeekBar = (SeekBar) findViewById(Res.getViewId("wy_sb_item_count"));

        itemGrid = (GridView) findViewById(Res.getViewId("wy_gv_items"));

        countButtonsPanel = findViewById(Res.getViewId("wy_ll_count_buttons"));

        ((Button) findViewById(Res.getViewId("wy_b_buy"))).setOnClickListener(this);
        ((Button) findViewById(Res.getViewId("wy_b_close"))).setOnClickListener(this);
        Button btn = (Button) findViewById(Res.getViewId("wy_b_back"));
        btn.setOnClickListener(this);
        // The back button, which returns to the bag screen, is only visible when the screen was
        // opened from the bag.
        btn.setVisibility(fromBag ? View.VISIBLE : View.GONE);
        ((Button) findViewById(Res.getViewId("wy_b_recharge"))).setOnClickListener(this);
        ((ImageButton) findViewById(Res.getViewId("wy_ib_increase"))).setOnClickListener(this);
        ((ImageButton) findViewById(Res.getViewId("wy_ib_decrease"))).setOnClickListener(this);

        countSeekBar.setOnSeekBarChangeListener(this);

        // List mode shows the grid with its adapter and click handler. Alias mode shows only the
        // single large image, and the grid stays without an adapter.
        if (TextUtils.isEmpty(alias)) {
            singleItemImage.setVisibility(View.INVISIBLE);
            itemGrid.setVisibility(View.VISIBLE);
            itemGrid.setAdapter(new ItemAdapter());
            itemGrid.setOnItemClickListener(this);
        } else {
            singleItemImage.setVisibility(View.VISIBLE);
            itemGrid.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws every label for currentItem. It requires currentItem to be set, so it is only called
     * after a fetch or a grid click.
     */
    private void refreshItemViews() {
        if (TextUtils.isEmpty(alias)) {
            countSeekBar.setProgress(1);
        } else {
            countSeekBar.setProgress(initCount);
        }
        // A maxCount of 0 or less falls back to a maximum of 100. For example, maxCount 0 gives a
        // seek bar range of 0 to 100.
        countSeekBar.setMax(currentItem.getMaxCount() > 0 ? currentItem.getMaxCount() : 100);

        if (currentItem.isCountAdjustable()) {
            countButtonsPanel.setVisibility(View.VISIBLE);
        } else {
            countButtonsPanel.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(alias)) {
            // A null cache is passed here, so the single image is not added to bitmapCache and is
            // not recycled by recycleBitmaps.
            singleItemImage.setImageBitmap(UiHelper.loadBitmap(PurchaseDialog.this,
                    null, false, "gii_", currentItem.getId(), currentItem.getImageUrl()));
        }
        itemNameView.setText(currentItem.getName());
        itemCountView.setText(String.format(Res.getString("wy_label_buy_count_x"), currentItem.getCount()));
        itemDescView.setText(currentItem.getDescription());
        // The coin price takes precedence in the display. For example, a coin price of 0, an honor
        // price of 5 and a count of 4 shows 5 honor and a total of 20 honor. If both prices are 0,
        // the item is shown as free with no total.
        if (currentItem.getCoinPrice() > 0) {
            currencyIcon.setVisibility(View.VISIBLE);
            currencyIcon.setImageResource(Res.getDrawableId("wy_icon_coin"));
            priceView.setText(String.format(Res.getString("wy_label_x_coins"), currentItem.getCoinPrice()));
            totalPriceView.setText(String.format(Res.getString("wy_label_total_x_coins"),
                    currentItem.getCoinPrice() * currentItem.getCount()));
        } else if (currentItem.getHonorPrice() > 0) {
            currencyIcon.setVisibility(View.VISIBLE);
            currencyIcon.setImageResource(Res.getDrawableId("wy_icon_honor"));
            priceView.setText(String.format(Res.getString("wy_label_x_honor"), currentItem.getHonorPrice()));
            totalPriceView.setText(String.format(Res.getString("wy_label_total_x_honor"),
                    currentItem.getHonorPrice() * currentItem.getCount()));
        } else {
            currencyIcon.setVisibility(View.GONE);
            priceView.setText(Res.getString("wy_label_free"));
            totalPriceView.setText(null);
        }
        myCoinsView.setText(String.valueOf(WiGame.getCurrentPlayer().getCoins()));
        myHonorView.setText(String.valueOf(WiGame.getCurrentPlayer().getHonor()));
    }

    /**
     * Updates only the model count and the count and total labels. Callers keep the seek bar in
     * step themselves.
     */
    private void setBuyCount(int count) {
        currentItem.setCount(count);

        itemCountView.setText(String.format(Res.getString("wy_label_buy_count_x"), currentItem.getCount()));
        if (currentItem.getCoinPrice() > 0) {
            totalPriceView.setText(String.format(Res.getString("wy_label_total_x_coins"),
                    currentItem.getCoinPrice() * currentItem.getCount()));
        } else if (currentItem.getHonorPrice() > 0) {
            totalPriceView.setText(String.format(Res.getString("wy_label_total_x_honor"),
                    currentItem.getHonorPrice() * currentItem.getCount()));
        } else {
            totalPriceView.setText(null);
        }
    }

    /**
     * Passes this screen's launch extras to Recharge under "purchase_extra", together with the
     * "from_purchase" flag.
     */
    private void openRecharge() {
        Intent intent = new Intent(this, Recharge.class);
        intent.putExtra("from_purchase", true);
        intent.putExtra("purchase_extra", getIntent().getExtras());
        startActivity(intent);
    }

    @Override
    public void onDialogPositiveButtonClick(int buttonId) {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Res.getViewId("wy_b_buy")) {
            // A count of zero blocks the purchase with a toast.
            if (currentItem.getCount() <= 0) {
                Toast.makeText(PurchaseDialog.this, Res.getStringId("wy_toast_item_count_is_zero"), Toast.LENGTH_SHORT).
                        show();
            } else {
                // Honor is used whenever the honor price is positive; otherwise coins are used.
                startPurchase(currentItem.getHonorPrice() > 0);
            }
        } else if (id == Res.getViewId("wy_b_close")) {
            finish();
        } else if (id == Res.getViewId("wy_b_back")) {
            Intent intent = new Intent(this, MyBagDialog.class);
            intent.putExtra("show_non_consumable", showNonConsumable);
            startActivity(intent);
            finish();
        } else if (id == Res.getViewId("wy_b_recharge")) {
            openRecharge();
            finish();
        } else if (id == Res.getViewId("wy_ib_increase")) {
            // setBuyCount is called explicitly because setProgress from code reports fromUser as
            // false, so onProgressChanged would not update the count. The guard stops the count
            // from going past the seek bar maximum.
            if (countSeekBar.getProgress() < countSeekBar.getMax()) {
                setBuyCount(countSeekBar.getProgress() + 1);
                countSeekBar.setProgress(countSeekBar.getProgress() + 1);
            }
        } else if (id == Res.getViewId("wy_ib_decrease")) {
            // Stops at zero. The buy button then refuses the purchase.
            if (countSeekBar.getProgress() > 0) {
                setBuyCount(countSeekBar.getProgress() - 1);
                countSeekBar.setProgress(countSeekBar.getProgress() - 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation comes from the global WiGame setting.
        setRequestedOrientation(WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_purchase_dialog"));

        // initFromIntent must run before bindViews; see the note on initFromIntent.
        initFromIntent();
        bindViews();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 1:
            dialog = DialogFactory.createAlertDialog(this,
                    id,
                    android.R.drawable.ic_dialog_alert,
                    Res.getString("wy_label_insufficient_balance"),
                    Res.getString("wy_purchase_dialog_label_not_enough_coins"),
                    false,
                    currentItem.isCountAdjustable() ? Res.getStringId("wy_button_adjust_count") : 0,
                    Res.getStringId("wy_button_recharge"),
                    this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before the bitmaps are recycled. Then the receiver and listener
        // are removed, so no late event updates the views of this finished activity.
        itemGrid.setAdapter(null);
        recycleBitmaps();
        unregisterReceiver(receiver);
        EventBus.getInstance().removeEventListener(this);
        super.onDestroy();
    }

    /**
     * Changing the selection resets the new item's count to initCount, redraws the labels, and
     * rebinds the grid to move the highlight.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int i, long l) {
        selectedIndex = i;
        currentItem = items.get(i);
        currentItem.setCount(initCount);
        refreshItemViews();
        notifyGridChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading starts after the views are bound in onCreate. The fetch result drives the rest
        // through onGameEvent.
        progressPanel.setVisibility(View.VISIBLE);
        UiHelper.showProgress(mainPanel);
        progressHintView.setText(Res.getStringId("wy_progress_loading"));

        // List mode expects event 83 back; alias mode expects event 82.
        if (TextUtils.isEmpty(alias)) {
            GameApi.fetchItems(null, 0, Integer.MAX_VALUE);
        } else {
            GameApi.fetchItemByAlias(null, alias);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the count. Programmatic setProgress calls, such as those
        // in refreshItemViews and onClick, are ignored here.
        if (fromUser) {
            setBuyCount(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
