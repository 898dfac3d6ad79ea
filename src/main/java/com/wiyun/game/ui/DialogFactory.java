/*
 * Builds AlertDialogs from plain arguments, so callers never deal with the builder or its click
 * interfaces.
 */
package com.wiyun.game.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** The SDK's alert dialogs; their buttons report to a DialogListener with the dialog's id. */
public class DialogFactory {
	/**
	 * Both methods receive the id that was given to createAlertDialog; dismissing the dialog with
	 * the back key calls neither one, because no cancel listener is set.
	 */
	public interface DialogListener {
		void onDialogPositiveButtonClick(int id);

		void onDialogNegativeButtonClick(int id);
	}

	/** A button text of 0 leaves that button out. */
	public static Dialog createAlertDialog(Context context, final int id, int icon, String title, String message,
			boolean cancelable, int positiveText, int negativeText, final DialogListener listener) {
		// cancelable false keeps the back key from closing the dialog, so one of the buttons has
		// to close it.
		AlertDialog.Builder b = new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setCancelable(cancelable);
		if (positiveText != 0) {
			// The listener must be non-null whenever a button is shown; a click reports the final
			// id captured here, and AlertDialog then dismisses itself.
			b.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onDialogPositiveButtonClick(id);
				}
			});
		}
		if (negativeText != 0) {
			b.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onDialogNegativeButtonClick(id);
				}
			});
		}
		return b.create();
	}
}
