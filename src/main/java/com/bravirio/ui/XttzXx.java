/*
 * Shows one notice body, received in the info extra, by loading a bundled HTML page and, once it
 * finishes, passing the text to the page's show function. The page can ask the app to open
 * wireless settings or show an image full size through the jxappjs object. Downloads the page
 * starts are handed to another app by URL. init reads the Intent and wires the WebView before the
 * asset is loaded, so info is set before any page can finish.
 */
package com.bravirio.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bravirio.bean.XttzVo;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.zzr360.jxapp.R;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class XttzXx extends Chenjin {
	private TextView titleView;
	private TextView leftbtn;
	private TextView rightbtn;
	private WebView mWebView;
	private String info;
	private View titleView_V6;
	private boolean isShowV6;
	private XttzVo xttzVo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xttzxx);
		findview();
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
	private void findview() {
		titleView_V6 = findViewById(R.id.titleview_V6);
		titleView=(TextView) findViewById(R.id.title_text);
		leftbtn=(TextView) findViewById(R.id.left_btn);
		rightbtn=(TextView) findViewById(R.id.right_btn);
		mWebView = (WebView) findViewById(R.id.info);
	}
	private void init() {
		// 获取全局的用户信息
		MyApp myApp = (MyApp) getApplicationContext();
		isShowV6 = myApp.isShowV6();
		Intent i=this.getIntent();
		String title=i.getStringExtra("title");
		// Kept in a field because the page-finished callback reads it later.
		this.info=i.getStringExtra("info");

		titleView.setText(title);
		leftbtn.setText("返回");
		rightbtn.setVisibility(View.INVISIBLE);
		leftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XttzXx.this.finish();
			}
		});
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "jxappjs");//第二个参数是页面JS中使用的对象名
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		
		mWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		            super.onPageFinished(view, url);
		            // 以JS字符串字面量传入，避免内容中的引号破坏脚本
		            view.loadUrl("javascript:show(" + JSONObject.quote(info) + ")");
		        }
			});
	     // 设置下载监听器
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		// Loading the asset last puts every client and the bridge in place before the page runs.
		mWebView.loadUrl("file:///android_asset/xttz.html");
	}
	/**
	 * Hands the download URL to whichever app handles ACTION_VIEW for it instead of downloading
	 * inside the WebView.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {    
        @Override    
        public void onDownloadStart(String url, String userAgent,   
                String contentDisposition, String mimetype,    
                long contentLength) {    
            Uri uri = Uri.parse(url);    
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
            startActivity(intent);   
        }    
    } 
	public class JavaScriptInterface {
		@JavascriptInterface
		public void toNetworkSettings(){
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			XttzXx.this.startActivity(intent);
		}
		@JavascriptInterface
		public void toShowBigImg(String imgUrl){
			// The URL is passed under the key imagUrl, which BigImage must read by that same
			// spelling.
			Intent intent = new Intent(XttzXx.this, BigImage.class);
			intent.putExtra("imagUrl", imgUrl);
			XttzXx.this.startActivity(intent);
		}
	}
}
