/*
 * Each broadcast redraws the dialog's grid. The single-item image is reloaded only when the dialog
 * has an alias and a current item; without that check, getId would be called on a null item.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/** Redraws PurchaseDialog's item images once one has been downloaded. */
class ItemImageReceiver extends BroadcastReceiver {
	private final PurchaseDialog owner;

	ItemImageReceiver(PurchaseDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.notifyGridChanged();
		if (!TextUtils.isEmpty(owner.alias) && owner.currentItem != null) {
			owner.singleItemImage.setImageBitmap(UiHelper.loadBitmap(owner, null, false, "gii_",
					owner.currentItem.getId(), owner.currentItem.getImageUrl()));
		}
	}
}
