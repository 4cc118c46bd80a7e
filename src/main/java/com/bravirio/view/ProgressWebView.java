/*
 * WebView with a horizontal ProgressBar, 3dp tall, added as a child. Its WebChromeClient shows the
 * bar and sets its value while a page loads, and hides it at 100. onScrollChanged moves the bar
 * with each scroll so it stays at the visible top.
 */
package com.bravirio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 顶部带细进度条的 WebView。
 */
public class ProgressWebView extends WebView {

	private ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics());
		// WebView's absolute LayoutParams place the bar at x 0, y 0 in content coordinates;
		// onScrollChanged later updates x and y.
		progressbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
		addView(progressbar);
		// Setting another chrome client elsewhere stops the bar's updates unless that client
		// extends this inner class.
		setWebChromeClient(new WebChromeClient());
	}

	/**
	 * 更新进度条；子类可继承它（外部类写法：pw.super()）。
	 */
	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress >= 100) {
				progressbar.setVisibility(GONE);
			} else {
				if (progressbar.getVisibility() == GONE) {
					progressbar.setVisibility(VISIBLE);
				}
				progressbar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// 子 View 随内容滚动，把进度条挪到当前可见区域的顶部
		LayoutParams lp = (LayoutParams) progressbar.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
