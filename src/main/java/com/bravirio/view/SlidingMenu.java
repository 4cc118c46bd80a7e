/*
 * Horizontal scroll view used as a side menu. The first measure that finds both children sets
 * their widths through layout params, and the first layout after that scrolls by the menu width.
 * Releasing a drag snaps to scroll 0 or to the menu width, and toggle flips between the two.
 * isOpen records the last end targeted.
 */
package com.bravirio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 侧滑菜单：唯一的子 View 是横向 LinearLayout，第一个孩子是左侧菜单，第二个是内容。
 * 菜单宽 = 屏幕宽 - 右边距(80dp)，内容宽 = 屏幕宽；初始时菜单隐藏在左边。
 */
public class SlidingMenu extends HorizontalScrollView {

	private int mScreenWidth;
	private int mMenuRightPadding; // 菜单打开时右边露出的内容宽度
	private int mMenuWidth;
	private boolean mMeasured; // 只在第一次 measure 时设置宽度
	private boolean mLaidOut; // 只在第一次 layout 时隐藏菜单
	private boolean isOpen;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mMenuRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, dm);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Widths are set before super.onMeasure so the children are measured with them. A wrapper
		// with fewer than two children leaves mMeasured false, so the check repeats on the next
		// measure.
		if (!mMeasured && getChildCount() > 0) {
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			if (wrapper.getChildCount() >= 2) {
				mMenuWidth = mScreenWidth - mMenuRightPadding;
				wrapper.getChildAt(0).getLayoutParams().width = mMenuWidth;
				wrapper.getChildAt(1).getLayoutParams().width = mScreenWidth;
				mMeasured = true;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!mLaidOut && mMeasured) {
			// 滚动到菜单宽度处，把菜单藏起来
			scrollTo(mMenuWidth, 0);
			mLaidOut = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// 菜单露出超过一半就打开，否则关闭
			if (getScrollX() < mMenuWidth / 2) {
				smoothScrollTo(0, 0);
				isOpen = true;
			} else {
				smoothScrollTo(mMenuWidth, 0);
				isOpen = false;
			}
			// UP and CANCEL are consumed here and are not passed to super.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 打开/关闭菜单
	 */
	public void toggle() {
		if (isOpen) {
			smoothScrollTo(mMenuWidth, 0);
			isOpen = false;
		} else {
			smoothScrollTo(0, 0);
			isOpen = true;
		}
	}
}
