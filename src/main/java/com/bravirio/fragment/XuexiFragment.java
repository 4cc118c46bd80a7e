/*
 * Shows a fixed web page in a fragment whose title bar has both side buttons hidden. onCreateView
 * inflates the layout once and reuses it. findView locates the title views and web view and builds
 * the URL from a string resource. init then reads the show flag from the application object, sets
 * caching and script support, and loads the page, while onStart uses that flag to show or hide the
 * extra title view. Page script gets two callbacks through the "jxappjs" interface: opening a
 * MyWeb screen, and opening the system wireless settings.
 */
package com.bravirio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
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

public class XuexiFragment extends Fragment {
	private View titleView_V6;
	private TextView titleView;
	private TextView leftBtn;
	private TextView rightBtn;
	private ProgressWebView webview;
	private View mBaseView;
	private String url;
	private boolean isShowV6;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept, so a recreated fragment view reuses the same tree while
		// findView and init run again.
		if (mBaseView == null) {
			mBaseView = inflater.inflate(R.layout.fragment_xuexi, null);
		}
		findView();
		init();
		return mBaseView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isShowV6) {
			titleView_V6.setVisibility(View.VISIBLE);
		} else {
			titleView_V6.setVisibility(View.GONE);
		}
	}

	private void findView() {
		titleView_V6 = mBaseView.findViewById(R.id.title_bar4).findViewById(
				R.id.titleview_V6);
		titleView = (TextView) mBaseView.findViewById(R.id.title_bar4)
				.findViewById(R.id.title_text);
		leftBtn = (TextView) mBaseView.findViewById(R.id.title_bar4)
				.findViewById(R.id.left_btn);
		rightBtn = (TextView) mBaseView.findViewById(R.id.title_bar4)
				.findViewById(R.id.right_btn);
		webview = (ProgressWebView) mBaseView
				.findViewById(R.id.yingyongWebView);
		String wurl = getString(R.string.wurl);
		// The base address from resources is joined with a fixed path, and the trailing "?" leaves
		// an empty query string.
		url = wurl + "/m/hztg/index.asp?";
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		MyApp app = (MyApp) getActivity().getApplicationContext();
		isShowV6 = app.isShowV6();
		titleView.setText(getString(R.string.xuexi));
		leftBtn.setVisibility(View.INVISIBLE);
		rightBtn.setVisibility(View.INVISIBLE);
		// When the network is up, pages load normally; when it is down, cached copies are
		// preferred so the page can still render.
		if (NetWorkUtils.isNetworkAvailable(getActivity()
				.getApplicationContext())) {
			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webview.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		// Each web view has its own registration, so the same name can also be used by
		// ShopFragment.
		webview.addJavascriptInterface(new JavaScriptInterface(), "jxappjs");
		webview.loadUrl(url);
	}

	public class JavaScriptInterface {
		@JavascriptInterface
		public void toMyActivity(String title, String url) {
			Intent intent = new Intent(mBaseView.getContext(), MyWeb.class);
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			startActivity(intent);
		}

		@JavascriptInterface
		public void toNetworkSettings() {
			// Lets page script open the system wireless settings screen.
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(intent);
		}
	}
}
