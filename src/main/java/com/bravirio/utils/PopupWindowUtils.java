/*
 * Shows a small copy-or-delete menu just above a message view. Copy puts the message's "content"
 * entry on the clipboard. Delete removes the message by its "msgid" entry from the database
 * through MsgDao, removes it from the adapter at the given position and redraws the list. Both
 * buttons close the popup when done.
 */
package com.bravirio.utils;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bravirio.adapter.MsgViewAdapter;
import com.bravirio.dao.MsgDao;
import com.zzr360.jxapp.R;

import java.util.Map;

public class PopupWindowUtils {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void popupWindowCopy(final Context context, View view, final Map<String, Object> map, final int position, final MsgViewAdapter adapter){
		// 用于PopupWindow的View
				View contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
						inflate(R.layout.pop_copywin, null);
				// 创建PopupWindow实例
				final PopupWindow popupWindow = new PopupWindow(contentView, dp2px(context,175), dp2px(context,45));
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //要为popupWindow设置一个背景才有效
				popupWindow.setOutsideTouchable(true); //PopupWindow之外的区域触摸隐藏PopupWindow
				popupWindow.setFocusable(true);
				// 获取位置
				int[] location = new int[2];
				// The popup's top-left corner goes at the view's screen x and at its y minus the
				// popup height, so the popup's bottom edge meets the view's top.
				view.getLocationOnScreen(location); //获得view的位置(x ,y)

				// 设置PopupWindow显示的位置，第一个参数为base view，即以哪个控件为参照，第二和第三就是x，y坐标
				popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
						location[0],location[1]-popupWindow.getHeight()); //计算PopupWindow 显示位置
				Button copyBtn = (Button) contentView.findViewById(R.id.msgCopy);
				Button delBtn = (Button) contentView.findViewById(R.id.msgDel);
				copyBtn.setOnClickListener(new OnClickListener() {
					
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void onClick(View v) {
						String copytext = map.get("content").toString();
						// As in the dialog copy, Honeycomb and older levels use the android.text
						// clipboard.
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
						popupWindow.dismiss();
					}
				});
				delBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//通过msgid删除消息
						long msgid = Long.valueOf(map.get("msgid").toString());
						// Long.valueOf throws on a non-numeric msgid before anything is deleted.
						// The DAO is opened for each click and closed right after the delete.
						MsgDao msgDao = new MsgDao(context);
						msgDao.deleteMsg(msgid);
						msgDao.close();
						// position must still be this row's index in the adapter, or another row
						// would be removed from the list.
						adapter.removeItem(position);
						adapter.notifyDataSetChanged();
						popupWindow.dismiss();
					}
				});
	}

	/**
	 * Converts dp to pixels with the display density, rounded to nearest. For example, 175 dp at
	 * density 2.0 gives 350.5, cut to 350, and at density 1.5 it gives 263.
	 */
	public static int dp2px(Context context, float dpValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dpValue * scale + 0.5f); 
		} 

}
