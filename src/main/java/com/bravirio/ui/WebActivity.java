/*
 * Shows a server page in a WebView for one user: the address is built from the murl string
 * resource plus the phone and pg extras of the launching Intent, and the page may call back into
 * the app through an object named jxappjs. onCreate reads the views and extras before init
 * configures and loads the WebView. onStart then shows or hides the V6 title bar from the flag
 * that init stored. The back key walks the WebView history before it closes the screen.
 */
package com.bravirio.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.view.ProgressWebView;
import com.zzr360.jxapp.R;

public class WebActivity extends Chenjin{
	private TextView titleview;
	private TextView leftBtn;
	private TextView rightBtn;
	private String titlename;
	private String url;
	private String phone;
	private String pg;
	private View titleView_V6;
	private boolean isShowV6;
	private ProgressWebView webview;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web);
		findView();
		init();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// isShowV6 is already set here because onCreate, which runs init, always precedes onStart.
		if (isShowV6) {
			titleView_V6.setVisibility(View.VISIBLE);
		} else {
			titleView_V6.setVisibility(View.GONE);
		}
	}
	private void findView(){
		titleView_V6=findViewById(R.id.titleview_V6);
		webview=(ProgressWebView) findViewById(R.id.webview);
		titleview=(TextView) findViewById(R.id.title_text);
		leftBtn=(TextView) findViewById(R.id.left_btn);
		rightBtn=(TextView) findViewById(R.id.right_btn);
		Intent intent=this.getIntent();
		phone=intent.getStringExtra("phone");
		pg=intent.getStringExtra("pg");
		titlename=intent.getStringExtra("title");
		String murl=this.getString(R.string.murl);
		// The user and pg values are appended as-is, so a missing extra becomes the text null
		// through string concatenation; lb is always sent empty.
		url=murl+"/klogin.jsp?user="+phone+"&lb=&pg="+pg;
	}
	@SuppressLint("SetJavaScriptEnabled") 
	private void init(){
		MyApp myApp = (MyApp) getApplicationContext();
		isShowV6 = myApp.isShowV6();
		titleview.setText(titlename);
		leftBtn.setText("返回");
		leftBtn.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.INVISIBLE);
	    WebSettings webSettings = webview.getSettings();
	    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setDatabaseEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webview.setVerticalScrollBarEnabled(false);//垂直滚动条不显示
		webview.setHorizontalScrollBarEnabled(false);//水平滚动条不显示
		webview.addJavascriptInterface(new JavaScriptInterface(), "jxappjs");//第二个参数是页面JS中使用的对象名
		webview.loadUrl(url);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebActivity.this.finish();
			}
		});
		// This history step can run only once the button, hidden just above, becomes visible.
		rightBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				webview.goBack();
			}
		});
	}
	public class JavaScriptInterface {
		@JavascriptInterface
		public void toNetworkSettings(){
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			WebActivity.this.startActivity(intent);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the page history and closes the screen only when no history
		// remains; any other key falls through with false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
		}
		return false;
	}
}
