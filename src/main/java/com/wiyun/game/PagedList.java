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

import java.util.ArrayList;
import java.util.List;

/**
 * A list the server sends in pages of 25: its items, a help row while there are none (where there
 * is a help text) and a load-next row. Subclasses ask for a page in loadData, keeping its request
 * id, and fill each item's row.
 */
abstract class PagedList<T> extends SingleListActivity {
	/**
	 * Stored in each ViewHolder so that a recycled row of another type is never bound as an item.
	 */
	private static final int ITEM_CELL_TYPE = 20;

	protected final List<T> items = new ArrayList<T>();
	protected long requestId;

	/** The layout of an item's row, with wy_image, wy_text, wy_text2 and maybe wy_text3. */
	protected abstract String getItemLayout();

	/** The text of the row shown while there are no items, or null for no such row. */
	protected abstract String getHelpText();

	protected abstract void bindItem(ViewHolder holder, T item);

	protected abstract void onItemClick(T item);

	@Override
	protected int getItemCount() {
		// There is always one extra row after the items, either the help row or the load-next row.
		return items.size() + 1;
	}

	@Override
	protected int getLoadedCount() {
		return items.size();
	}

	@Override
	protected int getItemType(int position) {
		// With 3 items, rows 0 to 2 are items and row 3 is load-next. With no items and a help
		// text, row 0 is the help row.
		return position < items.size() ? ITEM_CELL_TYPE : items.isEmpty() && getHelpText() != null ? HELP_CELL_TYPE
				: LOAD_NEXT_CELL_TYPE;
	}

	@Override
	protected View getItemView(int type, int position, View view, ViewGroup parent) {
		if (type == HELP_CELL_TYPE) {
			return buildHelpView(view, parent, getHelpText());
		} else if (type == LOAD_NEXT_CELL_TYPE) {
			return buildLoadNextView(view, parent);
		}
		// A recycled row that was not built as an item row is inflated again rather than rebound.
		if (view == null || ((ViewHolder) view.getTag()).viewType != ITEM_CELL_TYPE) {
			view = LayoutInflater.from(this).inflate(Res.getLayoutResId(getItemLayout()), null);
			ViewHolder holder = new ViewHolder();
			holder.viewType = ITEM_CELL_TYPE;
			holder.titleView = (TextView) view.findViewById(Res.id.wy_text);
			holder.subtitleView = (TextView) view.findViewById(Res.id.wy_text2);
			holder.detailView = (TextView) view.findViewById(Res.id.wy_text3);
			holder.icon = (ImageView) view.findViewById(Res.id.wy_image);
			view.setTag(holder);
		}
		bindItem((ViewHolder) view.getTag(), items.get(position));
		return view;
	}

	@Override
	public void onGameEvent(final GameEvent e) {
		// Answers to older requests are dropped, since requestId always holds the latest one.
		if (e.requestId != requestId) {
			return;
		}
		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				UiHelper.hideProgress(contentFrame);
				if (e.failed) {
					// A failed page closes the whole list after showing the server's message.
					Toast.makeText(PagedList.this, (String) e.data, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					totalCount = e.total;
					// Each page is appended in arrival order, and totalCount is taken from the
					// server's total.
					items.addAll((List<T>) e.data);
					refreshList();
				}
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping the help row does nothing.
		switch (getItemType(position)) {
		case ITEM_CELL_TYPE:
			onItemClick(items.get(position));
			break;
		case LOAD_NEXT_CELL_TYPE:
			loadMore();
			break;
		}
	}

	/** Opens a player's page. */
	protected void openUser(String userId, String username, String avatarUrl) {
		Intent intent = new Intent();
		intent.putExtra("user_id", userId);
		intent.putExtra("username", username);
		intent.putExtra("avatar_url", avatarUrl);
		WiGame.activityLauncher.startChildActivity(UserDashboard.class, intent);
	}
}
