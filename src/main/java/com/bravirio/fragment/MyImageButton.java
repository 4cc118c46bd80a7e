/*
 * An ImageButton with nothing added, offering only the constructor that layout inflation uses.
 */
package com.bravirio.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 底部按钮
 */
public class MyImageButton extends ImageButton {
	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
