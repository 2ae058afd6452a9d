package com.fenberen.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * List dialog of choices (share targets, more actions). A tap on a row closes it and hands the
 * row's index to the listener.
 */
public class MMAlert {

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	/**
	 * title may be null for a dialog without a title; exit, when not null, is the text of a
	 * button that only closes the dialog.
	 */
	public static void showAlert(Context context, String title, String[] items, String exit,
			final OnAlertSelectId alertDo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (alertDo != null) {
					alertDo.onClick(which);
				}
			}
		});
		if (exit != null) {
			builder.setNegativeButton(exit, null);
		}
		builder.show();
	}
}
