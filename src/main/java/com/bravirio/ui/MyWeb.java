/*
 * Shows a web page in a WebView, taking the page address and the starting title from the launching
 * intent. init turns on JavaScript, DOM storage and the database store, exposes a bridge object to
 * page scripts under the name jxappjs, and hands any download to whatever app can view its
 * address. The title bar follows the page title through the chrome client, and the back key steps
 * back through the page history before closing the screen.
 */
package com.bravirio.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.view.ProgressWebView;
import com.zzr360.jxapp.R;

public class MyWeb extends Chenjin {
	private ProgressWebView webview;
	private TextView titleview, leftBtn, rightBtn;
	private View titleView_V6;
	private String titlename, url;

	private boolean isShowV6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.myweb);
		findView();
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isShowV6) {
			titleView_V6.setVisibility(View.VISIBLE);
		} else {
			titleView_V6.setVisibility(View.GONE);
		}
	}

	private void findView() {
		titleView_V6 = this.findViewById(R.id.titleview_V6);
		webview = (ProgressWebView) this.findViewById(R.id.mywebview);
		titleview = (TextView) this.findViewById(R.id.title_text);
		leftBtn = (TextView) this.findViewById(R.id.left_btn);
		rightBtn = (TextView) this.findViewById(R.id.right_btn);

		Intent intent = this.getIntent();
		titlename = intent.getStringExtra("title");
		// Read here, before init runs, because init loads url and shows titlename.
		url = intent.getStringExtra("url");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		MyApp myApp = (MyApp) this.getApplicationContext();
		isShowV6 = myApp.isShowV6();

		titleview.setText(titlename);
		leftBtn.setText("返回");
		leftBtn.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.INVISIBLE);

		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true);

		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);

		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 设置自适应屏幕大小
		webview.getSettings().setUseWideViewPort(true);// 防止有些html宽大屏幕

		// Page scripts can call jxappjs.toNetworkSettings(); on newer platform versions only
		// methods marked @JavascriptInterface are reachable from script.
		webview.addJavascriptInterface(new JavaScriptInterface(), "jxappjs");
		webview.setWebChromeClient(new MyWebChromeClient(webview));
		// Downloads are not saved here; the address is handed to an ACTION_VIEW intent.
		webview.setDownloadListener(new MyWebViewDownLoadListener());

		webview.loadUrl(url);
		leftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyWeb.this.finish();
			}

		});
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			MyWeb.this.startActivity(intent);
		}

	}

	public class MyWebChromeClient extends ProgressWebView.WebChromeClient {

		MyWebChromeClient(ProgressWebView pw) {
			// WebChromeClient is an inner class of ProgressWebView, so its constructor needs the
			// enclosing view, supplied by the qualified pw.super() call.
			pw.super();
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Replaces the intent's title as soon as the page reports its own.
			titleview.setText(title);
		}

	}

	public class JavaScriptInterface {
		@JavascriptInterface
		public void toNetworkSettings() {
			// 调用系统设置中的无线网络
			Intent intent = new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			MyWeb.this.startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bonKeyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webview.canGoBack()) {
				WebBackForwardList mWebBackForwardList = webview
						.copyBackForwardList();
				// Takes the title of the entry just before the current one and shows it before
				// goBack, so the bar shows the previous page's title right away.
				String title = mWebBackForwardList.getItemAtIndex(
						mWebBackForwardList.getCurrentIndex() - 1).getTitle();
				titleview.setText(title);
				webview.goBack();
			} else {
				this.finish();
			}
			// Back is handled here in both branches and the method returns false.
			bonKeyDown = false;
		} else {
			// Other keys keep the default handling.
			bonKeyDown = super.onKeyDown(keyCode, event);
		}
		return bonKeyDown;
	}
}
