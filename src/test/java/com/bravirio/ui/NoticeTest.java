/*
 * Tests the system notice screens against the stub server. Xttz pages the notices for the app's
 * phone, usid and sid ten at a time, and a tap hands the title and HTML body to XttzXx. XttzXx
 * loads the packaged xttz.html, passes the HTML to the page's show function once loading ends, and
 * exposes a jxappjs bridge whose picture callback opens BigImage. Since no JavaScript runs under
 * Robolectric, the second test checks the asset's script text instead.
 */
package com.bravirio.ui;

import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirio.Stub;
import com.bravirio.tools.MyApp;
import com.zzr360.jxapp.R;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
		app.setPhone("13800000001");
		app.setUsid("1001");
		app.setSid("1");
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void noticesPageNewestFirstAndOpenTheirPage() throws Exception {
		Xttz xttz = Robolectric.buildActivity(Xttz.class).setup().get();
		ListView list = xttz.findViewById(R.id.xttzlistview);
		Stub.until(() -> list.getAdapter() != null);
		assertEquals(11, list.getAdapter().getCount()); // 10 notices and the footer
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("标题：图书馆开放", text(first, R.id.title));
		assertEquals("发送人：教务处", text(first, R.id.auter));
		// Each row field carries its own label prefix, and the time label uses an ASCII colon.
		assertEquals("时间:2024-10-26 09:12:00", text(first, R.id.time));
		Button more = xttz.findViewById(R.id.loadMoreButton);
		more.performClick();
		Stub.layoutWhenLoaded(list);
		Stub.until(() -> "暂无更多".equals(more.getText().toString()));
		// 12 notices over two pages plus the footer; a notice for another user is left out.
		assertEquals(13, list.getAdapter().getCount()); // 1002's notice is not among them
		assertEquals("标题：开学通知", text(list.getAdapter().getView(11, null, list), R.id.title));

		list.getAdapter().getView(8, null, list).performClick();
		Intent open = shadowOf(xttz).getNextStartedActivity();
		assertEquals(XttzXx.class.getName(), open.getComponent().getClassName());
		assertEquals("秋游安排", open.getStringExtra("title"));
		String info = open.getStringExtra("info");
		// The body is passed as raw HTML, picture tag included.
		assertEquals("<p>秋游路线如下：<br><img src=\"http://hd.school.example/up/pic/m1.png\"></p>", info);

		XttzXx xx = Robolectric.buildActivity(XttzXx.class, open).setup().get();
		assertEquals("秋游安排", ((TextView) xx.findViewById(R.id.title_text)).getText().toString());
		WebView web = xx.findViewById(R.id.info);
		ShadowWebView shadow = shadowOf(web);
		// The screen first loads the local asset, with JavaScript on so show() can run.
		assertEquals("file:///android_asset/xttz.html", shadow.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Finishing the asset page triggers the call that fills it.
		shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/xttz.html");
		String js = shadow.getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:show(") && js.endsWith(")"));
		// Strips the javascript:show( prefix and the closing parenthesis and parses what is left
		// as JSON.
		JSONTokener arg = new JSONTokener(js.substring("javascript:show(".length(), js.length() - 1));
		assertEquals(info, arg.nextValue()); // one quoted JS string holding the HTML
		// nextClean returns 0 at the end of input, so nothing follows the single argument.
		assertEquals(0, arg.nextClean());

		Object bridge = shadow.getJavascriptInterface("jxappjs");
		// Without this annotation, page script cannot call the method on current platform
		// versions.
		assertTrue(bridge.getClass().getMethod("toShowBigImg", String.class).isAnnotationPresent(JavascriptInterface.class));
		((XttzXx.JavaScriptInterface) bridge).toShowBigImg("http://hd.school.example/up/pic/m1.png");
		Intent big = shadowOf(xx).getNextStartedActivity();
		assertEquals(BigImage.class.getName(), big.getComponent().getClassName());
		assertEquals("http://hd.school.example/up/pic/m1.png", big.getStringExtra("imagUrl"));
	}

	@Test
	public void pageScriptFillsTheNoticeAndSendsPictureTapsToTheApp() throws Exception {
		// No JS engine runs here: the packaged asset is checked for what show(info) must do.
		String html;
		try (InputStream in = app.getAssets().open("xttz.html")) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Keeps the text of show() up to the end of its script block.
		String show = html.substring(html.indexOf("function show(info)"));
		show = show.substring(0, show.indexOf("</script>"));
		// show must set some element's innerHTML to info.
		assertTrue(show, show.matches("(?s).*\\.innerHTML\\s*=\\s*info\\b.*"));
		// show must also hook image clicks to the bridge, passing the image's own URL.
		assertTrue(show, show.matches("(?s).*getElementsByTagName\\(\"img\"\\).*onclick.*jxappjs\\.toShowBigImg\\(this\\.src\\).*"));
		// Greedy matching captures the id of the last getElementById call in the function; if
		// there is none, the string stays whole.
		String id = show.replaceAll("(?s).*getElementById\\(\"(\\w+)\"\\).*", "$1");
		// The element looked up must exist in the page with that exact id attribute.
		assertTrue(id, html.contains("id=\"" + id + "\""));
	}
}
