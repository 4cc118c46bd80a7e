/*
 * Tests the message list screen Msg on data fetched once from the stub server through
 * MainService.getMsg and stored with addMsg in setUp. Each test opens Msg for a grid index and
 * title and waits for its adapter. The tests then check paging of ten rows with a footer button,
 * the long-press popup's copy and delete actions, the picture tap that opens BigImage and the
 * attachment tap that queues a DownloadManager request. LegacyRequest replaces one
 * DownloadManager.Request method so the request can be built under Robolectric.
 */
package com.bravirio.ui;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirio.Stub;
import com.bravirio.dao.MsgDao;
import com.bravirio.service.MainService;
import com.bravirio.tools.MyApp;
import com.zzr360.jxapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MsgTest {
	private MyApp app;
	private Msg msg;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("jxuser", 0).edit().putString("phone", "13800000001").commit();
		MsgDao dao = new MsgDao(app);
		// The server's reply text goes straight into the store, so each test starts from the same
		// rows.
		dao.addMsg(MainService.getMsg("13800000001", "1001", 0L), app);
		dao.close();
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	private void open(int index, String title) throws Exception {
		Intent intent = new Intent(app, Msg.class).putExtra("index", index).putExtra("title", title);
		msg = Robolectric.buildActivity(Msg.class, intent).setup().get();
		list = msg.findViewById(R.id.msgview);
		Stub.until(() -> list.getAdapter() != null);
	}

	private String id(int position) {
		return ((Map<?, ?>) list.getItemAtPosition(position)).get("msgid").toString();
	}

	private String more() {
		return ((Button) list.findViewById(R.id.loadMoreButton)).getText().toString();
	}

	@Test
	public void tenAPageNewestFirstThenLoadMore() throws Exception {
		open(1, "学校通知");
		// Index 1 is the school kind: ten rows from 17 down to 2, plus the footer.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("17 2", id(0) + " " + id(9));
		assertEquals("加载更多", more());
		list.findViewById(R.id.loadMoreButton).performClick();
		Stub.layoutWhenLoaded(list);
		Stub.until(() -> more().equals("无更多数据"));
		// The second page holds only message 1, and the footer text changes to the no-more
		// message.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("1", id(10));

		open(2, "作业通知");
		// The homework index has only two messages, so the first page already ends the list.
		assertEquals("15 4", id(0) + " " + id(1));
		assertEquals("无更多数据", more());
	}

	private void longPress(int position, int button) {
		// Calls the long-click listener directly, then clicks the given button in the popup, taken
		// as the last view added to the window manager.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(msg.getWindowManager())).getViews();
		windows.get(windows.size() - 1).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressCopiesOrDeletes() throws Exception {
		open(1, "学校通知");
		longPress(0, R.id.msgCopy);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("本周三下午进行消防疏散演练，请同学们听从老师指挥。", clip.getPrimaryClip().getItemAt(0).getText().toString());
		longPress(1, R.id.msgDel);
		// Deleting row 1 moves message 14 up to second place.
		assertEquals("17 14", id(0) + " " + id(1));
		MsgDao dao = new MsgDao(app);
		// The deletion reaches the store: these two kinds give 10 rows even with a page size of
		// 20.
		assertEquals(10, dao.getPageItems("13800000001", "'通知','家长通知'", 0, 20).size());
		dao.close();
	}

	/** The platform's path for a target-19 app (legacy storage): no standard-folder check. */
	@Implements(DownloadManager.Request.class)
	public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject DownloadManager.Request real;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dir, String sub) {
			File base = Environment.getExternalStoragePublicDirectory(dir);
			base.mkdirs();
			setDestinationFromBase(base, sub);
			return real;
		}
	}

	@Test
	@Config(shadows = LegacyRequest.class)
	public void pictureOpensFullScreenAttachmentIsDownloaded() throws Exception {
		open(1, "学校通知");
		// Row 5 is message 9, whose attachment is used below, and row 7 is message 6, whose
		// picture is tapped.
		assertEquals("9 6", id(5) + " " + id(7));
		list.getAdapter().getView(7, null, list).findViewById(R.id.pic).performClick();
		Intent big = shadowOf(msg).getNextStartedActivity();
		assertEquals(BigImage.class.getName(), big.getComponent().getClassName());
		assertEquals("http://hd.school.example/up/pic/m1.png", big.getStringExtra("imagUrl"));

		// Marks external storage as mounted before the attachment tap.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a recycled row that had no attachment shows the download line again
		TextView file = list.getAdapter().getView(5, list.getAdapter().getView(0, null, list), list).findViewById(R.id.file);
		// A height above 0 shows that the download line is no longer collapsed.
		file.measure(0, 0);
		assertTrue(file.getMeasuredHeight() > 0);
		file.performClick();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals("http://hd.school.example/up/file/plan.doc", shadowOf(request).getUri().toString());
		// The file is saved under jxapp/download with its own name.
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/jxapp/download/plan.doc"));
	}
}
