/*
 * Base activity that other screens extend: it makes the status bar translucent on KitKat and
 * later, and closes the screen directly when Back is pressed.
 */
package com.bravirio.tools;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

public class Chenjin extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
			  getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		  }  
		super.onCreate(savedInstanceState);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isReturn;

		if (keyCode == KeyEvent.KEYCODE_BACK) { // 如果是返回键,直接关闭当前界面
			System.out.println("按下了back键   onKeyDown()");

			/** 直接finish */
			finish();

			// The activity is already finishing, so false is returned without passing the Back
			// event to the superclass.
			isReturn = false;
		} else {
			isReturn = super.onKeyDown(keyCode, event);
		}

		return isReturn;

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("执行 onDestroy()");
	}
}
