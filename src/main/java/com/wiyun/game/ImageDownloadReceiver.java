package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wiyun.game.model.data.Player;

/** Redraws its screen's images when one has been downloaded (IMAGE_DOWNLOADED). */
class ImageDownloadReceiver extends BroadcastReceiver {
	private final Activity owner;

	ImageDownloadReceiver(Activity owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each kind of screen redraws its own images. Any other owner ignores the broadcast.
		if (owner instanceof SingleListActivity) {
			((SingleListActivity) owner).refreshList();
		} else if (owner instanceof AppDetail
				// its icon, links and gallery wait for its detail, which names the app once bound
				&& !TextUtils.isEmpty(((TextView) owner.findViewById(Res.id.wy_text)).getText())) {
			AppDetail a = (AppDetail) owner;
			a.refreshIcon();
			a.buildMarketLinks();
			((BaseAdapter) a.screenshotGallery.getAdapter()).notifyDataSetChanged();
		} else if (owner instanceof SubmitScore) {
			SubmitScore s = (SubmitScore) owner;
			Player p = WiGame.getCurrentPlayer();
			// Reloads the current player's portrait under the same "p_" and player-id key that the
			// player lists use.
			s.portraitView.setImageBitmap(UiHelper.loadPortrait(s, s.imageCache, false, "p_", p.getId(),
					p.getAvatarUrl(), p.getDefaultPortrait()));
		}
	}
}
