/*
 * onCreate reads the screenshot list, app id and start index from the intent and binds a Gallery
 * whose adapter draws each page from the images map through UiHelper.loadBitmap. The
 * IMAGE_DOWNLOADED receiver makes the adapter redraw, so pages drawn before their image arrived
 * are asked for again. onDestroy undoes this in reverse order: receiver, adapter, then bitmaps.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.wiyun.game.model.data.Screenshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** An app's screenshots ("screenshots") full size, one a page, from the one at "start". */
public class FullImageGallery extends Activity {
	private ArrayList<Screenshot> screenshots;
	private String appId;
	private Gallery gallery;
	/**
	 * Bitmaps shown so far; this activity recycles every one of them when it ends.
	 */
	private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	private final BroadcastReceiver imageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutResId("wy_activity_full_image_gallery"));
		Intent intent = getIntent();
		screenshots = (ArrayList<Screenshot>) intent.getSerializableExtra("screenshots");
		appId = intent.getStringExtra("app_id");
		gallery = (Gallery) findViewById(Res.id.wy_gallery);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() {
				return screenshots.size();
			}

			public Object getItem(int position) {
				return screenshots.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView v = convertView == null ? new ImageView(FullImageGallery.this) : (ImageView) convertView;
				v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				v.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Each page is asked for by app id and position, e.g. "abc.2" for the third
				// screenshot of app abc, with the "sscr_" prefix and the screenshot's URL.
				v.setImageBitmap(UiHelper.loadBitmap(FullImageGallery.this, images, false, "sscr_",
						appId + '.' + position, screenshots.get(position).getUrl()));
				return v;
			}
		});
		// Without a "start" extra the first screenshot is shown.
		gallery.setSelection(intent.getIntExtra("start", 0));
		registerReceiver(imageReceiver, new IntentFilter(UiHelper.IMAGE_DOWNLOADED));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(imageReceiver);
		// The adapter is detached before recycling, so no page draws a recycled bitmap.
		gallery.setAdapter(null);
		for (Bitmap b : images.values()) {
			b.recycle();
		}
		super.onDestroy();
	}
}
