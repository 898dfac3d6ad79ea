/*
 * Lists a player's saved game slots in pages of 25, and lets a slot be loaded or deleted. onCreate
 * must call initState before initViews: initState creates the slot list, download receiver,
 * screenshot cache and event registration, and the adapter set in initViews reads that list.
 * onPostCreate asks GameApi for the first page. Each type-72 event appends a page and records the
 * server's total, and "more games" requests the next page from the current list size.
 * Long-pressing or tapping a row opens a load/delete menu; a confirmed delete calls
 * GameApi.deleteSavedGame, and its type-73 reply removes the row at selectedIndex. onDestroy
 * undoes the registrations and recycles cached screenshots.
 */
package com.wiyun.game;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.GameEvent;
import com.wiyun.game.loader.AsyncLoader;
import com.wiyun.game.ui.DialogFactory;
import com.wiyun.game.ui.DialogFactory.DialogListener;
import com.wiyun.game.model.entity.SavedGameSlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadGameDialog extends ListActivity implements OnClickListener, EventListener, DialogListener {
	/**
	 * Total slots the server reported in the last type-72 reply, lowered by one on each successful
	 * delete. Paging compares the loaded count against it.
	 */
	protected int slotCount;
	private List<SavedGameSlot> savedSlots;
	protected AsyncLoader downloader;
	protected Map<String, Bitmap> screenshotCache;
	private ViewGroup mainPanel;
	private View loadingPanel;
	/**
	 * The row the context menu and the delete dialog act on. It is set by a tap or by a long
	 * press.
	 */
	private int selectedIndex;
	/**
	 * Registered in initState for BLOB_DOWNLOADED and IMAGE_DOWNLOADED broadcasts. It only redraws
	 * the rows, which runs bindSlotView and its screenshot lookup again.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			notifyListChanged();
		}
	};
	
	protected void notifyListChanged() {
		// After onDestroy clears the adapter this is null, so a late broadcast does nothing.
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
	
	private final class SlotAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return savedSlots.size();
		}

		@Override
		public Object getItem(int position) {
			return savedSlots.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions, so they shift when a slot is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return bindSlotView(convertView, parent, savedSlots.get(position));
		}
	}
	
	private View bindSlotView(View view, ViewGroup parent, SavedGameSlot slot) {
		// There is one row type, so any non-null convertView can be reused as it is.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			view = inflater.inflate(Res.getLayoutResId("wy_list_item_slot"), null);
			SlotViewHolder holder = new SlotViewHolder();
			holder.nameText = (TextView) view.findViewById(Res.getViewId("wy_tv_name"));
			holder.timeText = (TextView) view.findViewById(Res.getViewId("wy_tv_time"));
			holder.descText = (TextView) view.findViewById(Res.getViewId("wy_tv_desc"));
			holder.screenshot = (ImageView) view.findViewById(Res.getViewId("wy_iv_screenshot"));
			
			view.setTag(holder);
		}
		SlotViewHolder holder = (SlotViewHolder) view.getTag();
		holder.nameText.setText(String.format(Res.getString("wy_label_slot_name_x"), slot.getName()));
		String time = TimeFormatter.formatTime(this, slot.getSaveTime());
		holder.timeText.setText(String.format(Res.getString("wy_label_slot_save_time_x"), time));
		holder.descText.setText(String.format(Res.getString("wy_label_slot_desc_x"), slot.getDescription()));
		// Screenshots are looked up through the shared screenshotCache with the "ss_" prefix, the
		// slot id and the screenshot URL.
		holder.screenshot.setImageBitmap(UiHelper.loadBitmap(this, screenshotCache, false, "ss_", slot.getId(), slot.getScreenshotUrl()));
		return view;
	}
	
	protected static class SlotViewHolder {
		TextView nameText;
		TextView timeText;
		TextView descText;
		ImageView screenshot;
	}

	private void initViews() {
		loadingPanel = findViewById(Res.getViewId("wy_ll_loading_panel"));
		mainPanel = (ViewGroup) findViewById(Res.getViewId("wy_ll_main_panel"));
		Button b = (Button) findViewById(Res.getViewId("wy_b_more_games"));
		b.setOnClickListener(this);
		b = (Button) findViewById(Res.getViewId("wy_b_close"));
		b.setOnClickListener(this);
		
		setListAdapter(new SlotAdapter());
		// Lets both a long press and openContextMenu from onListItemClick reach
		// onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutResId("wy_activity_load_game_dialog"));

		initState();
		initViews();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			// Dialog 1 confirms a delete. Its buttons come back to onDialogPositiveButtonClick and
			// onDialogNegativeButtonClick, because this activity is passed as the listener.
			dialog = DialogFactory.createAlertDialog(this, id, android.R.drawable.ic_dialog_alert, Res.getString("wy_label_confirm_delete"), 
					Res.getString("wy_label_delete_game_slot"), false, Res.getStringId("wy_button_ok"), Res.getStringId("wy_button_cancel"), this);
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private static final int MENU_ITEM_LOAD = Menu.FIRST;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) menuInfo;
		// If menuInfo is null, the index already set by onListItemClick is kept.
		if (acmi != null) {
			selectedIndex = acmi.position;
		}
		menu.add(0, MENU_ITEM_LOAD, 0, Res.getStringId("wy_context_item_load_slot"));
		menu.add(0, MENU_ITEM_DELETE, 0, Res.getStringId("wy_context_item_delete_slot"));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			showDeleteDialog();
			break;
			
		case MENU_ITEM_LOAD:
			downloadSelectedSlot();
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void showDeleteDialog() {
		showDialog(1);
	}
	
	private void downloadSelectedSlot() {
		// Loading hands the slot's blob URL to DownloadBlob with use_tmp_file set. This screen
		// does not wait for the result.
		SavedGameSlot slot = savedSlots.get(selectedIndex);
		Intent intent = new Intent(this, DownloadBlob.class);
		intent.putExtra("blob_url", slot.getBlobUrl());
		intent.putExtra("message", Res.getString("wy_label_downloading_saved_game"));
		intent.putExtra("use_tmp_file", true);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The adapter is cleared first so no row is drawn while the cached bitmaps are recycled
		// below.
		setListAdapter(null);
		unregisterReceiver(downloadReceiver);
		EventBus.getInstance().removeEventListener(this);
		recycleScreenshots();
		super.onDestroy();
	}

	private void recycleScreenshots() {
		if (screenshotCache != null) {
			Collection<Bitmap> items = screenshotCache.values();
			for (Bitmap b : items) {
				// Null or already recycled entries are skipped. Clearing the map afterwards means
				// no recycled bitmap can be handed out again.
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
			screenshotCache.clear();
		}
	}
	
	@Override
	public void onGameEvent(final GameEvent e) {
		switch (e.type) {
		case 72:
			// On failure, e.data carries the message to show, and the dialog closes.
			if (e.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(LoadGameDialog.this, (String) e.data, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				// The total is stored on the event thread, but the page is appended only inside
				// the Runnable, so savedSlots is changed only on the UI thread.
				slotCount = e.total;
				List<SavedGameSlot> newSlots = (List<SavedGameSlot>) e.data;
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						savedSlots.addAll(newSlots);
						// A total of zero means there is nothing to show, so the dialog closes
						// before any panel is hidden.
						if (slotCount == 0) {
							Toast.makeText(LoadGameDialog.this, Res.getStringId("wy_toast_no_saved_game"), Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						notifyListChanged();
					
						loadingPanel.setVisibility(View.INVISIBLE);
						UiHelper.hideProgress(mainPanel);
					}
				});
			}
			break;
			
		case 73:
			if (e.failed) {
				runOnUiThread(new Runnable() {

					public void run() {
						Toast.makeText(LoadGameDialog.this, (String) e.data, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				
			} else {
				// The row is removed from the list at selectedIndex, which the delete dialog
				// confirmed.
				slotCount--;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						savedSlots.remove(selectedIndex);
						notifyListChanged();
						// When the last shown row is deleted, the panels stay busy and page 0 is
						// requested again. For example, with one slot of total 1, slotCount drops
						// to 0, the list empties, and the next type-72 reply with total 0 closes
						// the dialog.
						if (savedSlots.isEmpty()) {
							GameApi.getSavedGames(null, savedSlots.size(), 25);	//Paging
						} else {
							loadingPanel.setVisibility(View.INVISIBLE);
							UiHelper.hideProgress(mainPanel);
						}
					}
				});
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectedIndex = position;
		// A tap opens the same load/delete menu as a long press.
		openContextMenu(l);
	}

	@Override
	public void onDialogNegativeButtonClick(int id) {
	}

	@Override
	public void onDialogPositiveButtonClick(int id) {
		switch (id) {
		case 1:
			loadingPanel.setVisibility(View.VISIBLE);
			// The panel stays disabled until the delete reply arrives in onGameEvent, so selectedIndex
			// cannot change meanwhile.
			UiHelper.showProgress(mainPanel);
			SavedGameSlot slot = savedSlots.get(selectedIndex);
			GameApi.deleteSavedGame(slot.getId());
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Res.getViewId("wy_b_more_games")) {
			if (loadingPanel.getVisibility() == View.VISIBLE) {
				// a page is already on its way
			} else if (savedSlots.size() < slotCount) {
				loadingPanel.setVisibility(View.VISIBLE);
				GameApi.getSavedGames(null, savedSlots.size(), 25);
			} else {
				Toast.makeText(this, Res.getStringId("wy_toast_no_more_saved_games"), Toast.LENGTH_SHORT).show();
			}
		} else if (id == Res.getViewId("wy_b_close")) {
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		UiHelper.showProgress(mainPanel);
		
		// The list is still empty here, so the first page starts at offset 0.
		GameApi.getSavedGames(null, savedSlots.size(), 25);
	}
	
	protected void initState() {
		savedSlots = new ArrayList<SavedGameSlot>();
		
		IntentFilter filter = new IntentFilter("com.wiyun.game.BLOB_DOWNLOADED");
		filter.addAction("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(downloadReceiver, filter);
		
		screenshotCache = new HashMap<String, Bitmap>();
		downloader = new AsyncLoader(true);
		
		EventBus.getInstance().addEventListener(this);
	}

}
