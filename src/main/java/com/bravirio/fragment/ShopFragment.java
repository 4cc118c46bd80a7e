/*
 * Hosts a web page inside a fragment, with a title bar whose right button steps back through the
 * page history. onCreateView inflates the layout once and keeps it, then calls findView and init
 * in that order. findView reads the stored user id from the "jxuser" preferences and builds the
 * page URL with it. init uses the views and URL that findView set to configure the web view and
 * load the page. onStart shows or hides the extra title view using a flag that init reads from the
 * application object, and page script can open another screen through the inner interface
 * registered as "jxappjs".
 */
package com.bravirio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.bravirio.tools.MyApp;
import com.bravirio.ui.MyWeb;
import com.bravirio.utils.NetWorkUtils;
import com.bravirio.view.ProgressWebView;
import com.zzr360.jxapp.R;

public class ShopFragment extends Fragment {
	private View titleView_V6;
	private TextView titleview;
	private TextView leftBtn;
	private TextView rightBtn;
	private ProgressWebView webview;
	private View mBaseView;
	private String titlename, url, pg, phone, uid;
	private boolean isShowV6;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field, so a recreated fragment view returns the same view
		// tree rather than a new one, while findView and init still run again each time.
		if (mBaseView == null) {
			mBaseView = inflater.inflate(R.layout.fragment_shop, null);
		}
		findView();
		init();
		return mBaseView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// isShowV6 is set in init, which runs from onCreateView, so by onStart it holds the
		// application's current setting.
		if (isShowV6) {
			titleView_V6.setVisibility(View.VISIBLE);
		} else {
			titleView_V6.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ShopFragment", "[onResume]==[mBaseView.hasFocus()="
				+ mBaseView.hasFocus() + "]");
		Log.d("ShopFragment", "[onResume]==[webview.hasFocus()="
				+ webview.hasFocus() + "]");
		if (!webview.hasFocus()) {

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ShopFragment", "[onStop]");
	}

	private void findView() {
		SharedPreferences sp = getActivity().getSharedPreferences("jxuser",
				android.content.Context.MODE_PRIVATE);
		phone = sp.getString("phone", "");
		// Missing keys give empty strings, so with no stored user the URL below carries an empty
		// uid parameter.
		uid = sp.getString("usid", "");
		titleView_V6 = mBaseView.findViewById(R.id.title_bar3).findViewById(
				R.id.titleview_V6);
		titleview = (TextView) mBaseView.findViewById(R.id.title_bar3)
				.findViewById(R.id.title_text);
		webview = (ProgressWebView) mBaseView.findViewById(R.id.shopwebview);
		leftBtn = (TextView) mBaseView.findViewById(R.id.title_bar3)
				.findViewById(R.id.left_btn);
		rightBtn = (TextView) mBaseView.findViewById(R.id.title_bar3)
				.findViewById(R.id.right_btn);
		pg = "kcp.jsp";
		getString(R.string.murl);
		// The stored id is appended as is; with uid "42" the query becomes method=cp&uid=42&sf=1.
		url = "http://m.school.example:8080/jxzgWeb/app?method=cp&uid=" + uid
				+ "&sf=1";
		titlename = getString(R.string.shangcheng);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		MyApp app = (MyApp) getActivity().getApplicationContext();
		isShowV6 = app.isShowV6();
		titleview.setText(titlename);
		leftBtn.setVisibility(View.INVISIBLE);
		rightBtn.setText("上一页");
		rightBtn.setVisibility(View.VISIBLE);
		WebSettings webSettings = webview.getSettings();
		// When online the page loads normally; when offline cached copies are used if present, so
		// the page can still show something.
		if (NetWorkUtils.isNetworkAvailable(getActivity()
				.getApplicationContext())) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setNeedInitialFocus(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		// Page script can call the @JavascriptInterface methods below under the name jxappjs.
		webview.addJavascriptInterface(new JavaScriptInterface(), "jxappjs");
		// Three focus requests in a row put the web view in focus both for key navigation and in
		// touch mode.
		webview.requestFocus();
		webview.requestFocus(View.FOCUS_DOWN);
		webview.requestFocusFromTouch();
		webview.loadUrl(url);
		// The right button moves the web view one step back in its own history instead of leaving
		// the fragment.
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webview.goBack();
			}
		});
	}

	/**
	 * Methods called from page script; each one builds an intent for MyWeb carrying "title" and
	 * "url" extras and starts it from this fragment.
	 */
	public class JavaScriptInterface {
		@JavascriptInterface
		public void toMyActivity(String title, String url) {
			Intent intent = new Intent(mBaseView.getContext(), MyWeb.class);
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		@JavascriptInterface
		public void test() {
			Intent intent = new Intent(mBaseView.getContext(), MyWeb.class);
			intent.putExtra("title", "");
			// test sends the fragment's own url field rather than any value from the script, with
			// an empty title.
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}
}
