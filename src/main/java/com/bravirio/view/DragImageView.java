/*
 * Moves the view with a finger by calling layout() directly. ACTION_DOWN records the finger's
 * screen position and the view's left and top. Each ACTION_MOVE adds the finger's offset to that
 * start position and clamps the result with limit against screen_W and screen_H. Both sizes must
 * be set by the caller, or dragging is unbounded.
 */
package com.bravirio.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可用手指拖动的图片：比屏幕小时不能拖出屏幕，比屏幕大时不能露出空白。
 */
public class DragImageView extends ImageView {

	private Activity mActivity;
	private int screen_W, screen_H; // 可见区域宽高
	private int startX, startY; // 按下时手指的屏幕坐标
	private int startLeft, startTop; // 按下时控件的位置

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 用屏幕坐标，控件移动后手指坐标不会跟着变
			startX = (int) event.getRawX();
			startY = (int) event.getRawY();
			startLeft = getLeft();
			startTop = getTop();
			break;
		case MotionEvent.ACTION_MOVE:
			int w = getWidth();
			int h = getHeight();
			int left = limit(startLeft + (int) event.getRawX() - startX, w, screen_W);
			int top = limit(startTop + (int) event.getRawY() - startY, h, screen_H);
			// A position set through layout() lasts only until the parent lays out again, which
			// puts the view back according to its layout params.
			layout(left, top, left + w, top + h);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 限制位置：size<=screen 时在 [0, screen-size]，size>screen 时在 [screen-size, 0]；screen 未设置(0)时不限制
	 */
	private static int limit(int pos, int size, int screen) {
		if (screen <= 0) {
			return pos;
		}
		// Example: with screen 1080, a size of 1500 gives the range [-420, 0] and a size of 600
		// gives [0, 480].
		int min = Math.min(0, screen - size);
		int max = Math.max(0, screen - size);
		return Math.max(min, Math.min(max, pos));
	}
}
