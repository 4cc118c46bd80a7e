/*
 * Shows a two-button dialog that puts a given text on the system clipboard. The positive button
 * copies the text, shows a short toast and closes the dialog, and the negative button only closes
 * it. The dialog is built and shown in one call, so the caller must pass a Context that can host a
 * dialog, such as an Activity.
 */
package com.bravirio.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

public class DialogUtils {
	//对话框复制
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public static void dialogCopy(final Context context, final String copytext) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setPositiveButton("复制",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Only API levels above Honeycomb use the ClipData path. Honeycomb
								// itself and older levels fall to the android.text clipboard,
								// which holds plain text only.
								if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
									ClipboardManager clipboard = (ClipboardManager) context
											.getSystemService(Context.CLIPBOARD_SERVICE);

									ClipData clipData = ClipData.newPlainText(null,
											copytext);
									clipboard.setPrimaryClip(clipData);
									Toast.makeText(context, "信息成功复制到粘贴板",
											Toast.LENGTH_SHORT).show();
								} else  if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB){
									android.text.ClipboardManager copyq = (android.text.ClipboardManager) context
											.getSystemService(Context.CLIPBOARD_SERVICE);
									copyq.setText(copytext);
									Toast.makeText(context, "信息码成功复制到粘贴板",
											Toast.LENGTH_SHORT).show();
								}
								dialog.dismiss();

							}
						});

				/** 取消键 */
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Closes the dialog without touching the clipboard.
						dialog.dismiss();
					}
				});
				builder.create().show();
			}

	
}
