package com.bravirio.ui;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravirio.Stub;
import com.bravirio.fragment.ShopFragment;
import com.bravirio.fragment.XuexiFragment;
import com.bravirio.tools.MyApp;
import com.zzr360.jxapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	private static final String WURL = "http://www.school.example";
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Stub.start();
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	/** Opens a bottom tab and returns the fragment's view. */
	private View tab(int button, String tag) {
		main.findViewById(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	private void assertOpensMyWeb(String title, String url) {
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(MyWeb.class.getName(), web.getComponent().getClassName());
		assertEquals(title, web.getStringExtra("title"));
		assertEquals(url, web.getStringExtra("url"));
	}

	@Test
	public void tabsLoadTheirPagesAndTheBridgeOpensMyWeb() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("jxuser", 0).edit().putString("phone", "13800000001").putString("usid", "1001").commit();
		app.setPhone("13800000001");
		app.setUsid("1001");
		app.setSid("1");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View shop = tab(R.id.buttom_shop, "shangcheng");
		ShadowWebView shopWeb = shadowOf((WebView) shop.findViewById(R.id.shopwebview));
		assertEquals("http://m.school.example:8080/jxzgWeb/app?method=cp&uid=1001&sf=1", shopWeb.getLastLoadedUrl());
		shopWeb.setCanGoBack(true);
		shop.findViewById(R.id.title_bar3).findViewById(R.id.right_btn).performClick();
		assertEquals(1, shopWeb.getGoBackInvocations());
		((ShopFragment.JavaScriptInterface) shopWeb.getJavascriptInterface("jxappjs")).toMyActivity("商品", "http://m.school.example/p1");
		assertOpensMyWeb("商品", "http://m.school.example/p1");

		View learn = tab(R.id.buttom_yingyong, "yingyong");
		ShadowWebView learnWeb = shadowOf((WebView) learn.findViewById(R.id.yingyongWebView));
		assertEquals(WURL + "/m/hztg/index.asp?", learnWeb.getLastLoadedUrl());
		((XuexiFragment.JavaScriptInterface) learnWeb.getJavascriptInterface("jxappjs")).toMyActivity("课程", WURL + "/k1");
		assertOpensMyWeb("课程", WURL + "/k1");

		View more = tab(R.id.buttom_mycont, "mine");
		more.findViewById(R.id.ll_gywm).performClick();
		assertOpensMyWeb("关于我们", WURL + "/m/about.html");
		more.findViewById(R.id.ll_lxwm).performClick();
		assertOpensMyWeb("联系我们", WURL + "/m/about2.html");
		more.findViewById(R.id.ll_wxgzh).performClick();
		assertOpensMyWeb("微信公众号", WURL + "/m/wx.html");
	}

	@Test
	public void myWebShowsTitlesAndProgressAndCloses() {
		MyWeb web = Robolectric.buildActivity(MyWeb.class, new Intent().putExtra("title", "关于我们")
				.putExtra("url", WURL + "/m/about.html")).setup().get();
		TextView title = web.findViewById(R.id.title_text);
		assertEquals("关于我们", title.getText().toString());
		WebView view = web.findViewById(R.id.mywebview);
		assertEquals(WURL + "/m/about.html", shadowOf(view).getLastLoadedUrl());

		android.webkit.WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		chrome.onReceivedTitle(view, "学校简介");
		assertEquals("学校简介", title.getText().toString());
		View bar = view.getChildAt(0);
		chrome.onProgressChanged(view, 100);
		assertEquals(View.GONE, bar.getVisibility());
		chrome.onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());

		web.findViewById(R.id.left_btn).performClick();
		assertTrue(web.isFinishing());
	}
}
