/*
 * The screen filters FileCache's items once in onCreate into the items list, which the adapter and
 * the click handler then share by position. If the filter leaves nothing, it shows a toast and
 * finishes before any adapter is set, so there is never an empty list on screen. A tap passes the
 * chosen item's alias to PurchaseDialog, along with from_bag and the same show_non_consumable
 * flag, and then closes this screen. The close button only finishes.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.data.AttachmentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The items bought on this device with the count held: the consumable ones, and with the
 * "show_non_consumable" extra the others too. Choosing one opens its PurchaseDialog to buy more.
 */
public class MyBagDialog extends ListActivity implements View.OnClickListener {
	private final List<AttachmentFactory> items = new ArrayList<AttachmentFactory>();
	private boolean showNonConsumable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(WiGame.screenOrientation);
		// requestWindowFeature has to run before setContentView adds content, which is why it
		// comes first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutResId("wy_activity_my_bag"));
		findViewById(Res.getViewId("wy_b_close")).setOnClickListener(this);

		showNonConsumable = getIntent().getBooleanExtra("show_non_consumable", false);
		for (AttachmentFactory item : FileCache.getItems()) {
			// Items with a zero count are always left out. For example, a consumable with count 0
			// is skipped, and a non-consumable with count 2 is kept only when the extra is true.
			if (item.getCount() > 0 && (showNonConsumable || item.isConsumable())) {
				items.add(item);
			}
		}
		// The screen finishes before the adapter is built, so an empty bag never shows a list.
		if (items.isEmpty()) {
			Toast.makeText(this, Res.getStringId("wy_toast_no_item_in_bag"), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setListAdapter(new BaseAdapter() {
			public int getCount() {
				return items.size();
			}

			public Object getItem(int position) {
				return items.get(position);
			}

			public long getItemId(int position) {
				// The row id is the position, because the items have no stable id used here.
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				// Recycled rows are reused without inflating again, and only their name and count
				// are rebound.
				if (view == null) {
					view = LayoutInflater.from(MyBagDialog.this).inflate(Res.getLayoutResId("wy_list_item_my_item"), null);
				}
				AttachmentFactory item = items.get(position);
				((TextView) view.findViewById(Res.getViewId("wy_tv_item_name"))).setText(item.getName());
				((TextView) view.findViewById(Res.getViewId("wy_tv_item_count")))
						.setText(String.format(Res.getString("wy_label_buy_count_x"), item.getCount()));
				return view;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, PurchaseDialog.class);
		intent.putExtra("alias", items.get(position).getAlias());
		intent.putExtra("from_bag", true);
		intent.putExtra("show_non_consumable", showNonConsumable);
		startActivity(intent);
		// Finishing after the start means PurchaseDialog takes this screen's place instead of
		// sitting above it.
		finish();
	}

	public void onClick(View v) {
		finish();
	}
}
