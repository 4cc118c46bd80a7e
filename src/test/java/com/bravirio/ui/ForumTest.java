/*
 * Exercises the forum screens against the stub server, whose bbs.txt holds one tab-separated post
 * per line. Luntan lists the class's topics ten at a time, LuntanXx shows a topic and its replies
 * as numbered floors, and AddLuntan posts a new topic. setUp gives the app the phone, usid, sid,
 * cid and user name that the screens send. Tests append lines to bbs.txt before opening a screen
 * and read the file back to see what a post wrote.
 */
package com.bravirio.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravirio.Stub;
import com.bravirio.tools.MyApp;
import com.zzr360.jxapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	@Before
	public void setUp() throws Exception {
		Stub.start();
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setPhone("13800000001");
		app.setUsid("1001");
		app.setSid("1");
		app.setCid("11");
		app.setUname("张小明");
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int face(View row, int id) {
		// Returns the resource id the row's face image was created from, for comparison with
		// drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static List<String> bbs() throws Exception {
		return Files.readAllLines(Stub.data.resolve("bbs.txt"));
	}

	private static ListView loaded(android.app.Activity a, int id) throws Exception {
		ListView list = a.findViewById(id);
		// The adapter is set once the first page has loaded, so its presence is the signal to wait
		// for.
		Stub.until(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void topicListNewestFirstOpensTopicsAndPages() throws Exception {
		for (int i = 1; i <= 9; i++) {
			// Fields: id, sid, cid, parent 0 for a topic, user id, name, title, content, time, an
			// empty face, then two more fields; dates 08-01 to 08-09 sort after the stub's three
			// topics.
			Stub.append("bbs.txt", (100 + i) + "\t1\t11\t0\t201\t王老师\t旧帖" + i + "\t内容\t2024-08-0" + i + " 09:00:00\t\t0\t0");
		}
		Luntan luntan = Robolectric.buildActivity(Luntan.class).setup().get();
		ListView list = loaded(luntan, R.id.luntanview);
		Button more = luntan.findViewById(R.id.loadMoreButton);
		assertEquals(11, list.getAdapter().getCount()); // 10 topics and the footer
		assertEquals("加载更多", more.getText().toString());
		View first = row(list, 0);
		assertEquals("欢迎来到实验小学家长论坛", text(first, R.id.bbslisttitle));
		assertEquals("王老师", text(first, R.id.bbslistname));
		assertEquals("活跃：56 回复：2", text(first, R.id.bbslistreply));
		assertEquals("2024-10-12 18:40:00", text(first, R.id.bbslistlastupdate));
		assertEquals("运动会报名开始啦", text(row(list, 1), R.id.bbslisttitle));
		assertEquals(R.drawable.face016, face(row(list, 1), R.id.bbslistface));
		assertEquals("秋游要带什么？", text(row(list, 2), R.id.bbslisttitle));
		// The stub's three topics come first, then the appended ones from newest, so row 3 holds
		// the last appended.
		assertEquals("旧帖9", text(row(list, 3), R.id.bbslisttitle));

		row(list, 2).performClick();
		Intent open = shadowOf(luntan).getNextStartedActivity();
		assertEquals(LuntanXx.class.getName(), open.getComponent().getClassName());
		// The tapped topic's id and title travel to the detail screen as string extras.
		assertEquals("3", open.getStringExtra("id"));
		assertEquals("秋游要带什么？", open.getStringExtra("title"));
		luntan.findViewById(R.id.right_btn).performClick();
		assertEquals(AddLuntan.class.getName(), shadowOf(luntan).getNextStartedActivity().getComponent().getClassName());

		more.performClick();
		Stub.layoutWhenLoaded(list);
		Stub.until(() -> "暂无更多".equals(more.getText().toString()));
		// There are 12 topics in all: the second page brings the last 2, and the footer then
		// reports no more.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("旧帖2", text(row(list, 10), R.id.bbslisttitle));
		assertEquals("旧帖1", text(row(list, 11), R.id.bbslisttitle));
	}

	@Test
	public void topicShowsFloorsAndFacesPagesAndTakesAReply() throws Exception {
		for (int i = 1; i <= 8; i++) {
			// Eight replies to topic 3 (parent field 3), one second apart, each with the face
			// field left empty.
			Stub.append("bbs.txt", (200 + i) + "\t1\t11\t3\t1002\t李小红\t回复\t第" + i + "条\t2024-09-10 10:00:0" + i + "\t\t1\t0");
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuntanXx.class)
				.putExtra("id", "3").putExtra("title", "秋游要带什么？");
		LuntanXx xx = Robolectric.buildActivity(LuntanXx.class, intent).setup().get();
		ListView list = loaded(xx, R.id.luntanxxview);
		Button more = xx.findViewById(R.id.loadMoreButton);
		assertEquals("秋游要带什么？", ((TextView) xx.findViewById(R.id.title_text)).getText().toString());
		// The first page holds ten posts, the topic itself and its first 9 replies, plus the
		// footer.
		assertEquals(11, list.getAdapter().getCount());
		View top = row(list, 0);
		assertEquals("楼主", text(top, R.id.bbscontentorder));
		assertEquals("李小红", text(top, R.id.bbscontentname));
		assertEquals("大家觉得秋游需要准备哪些东西？\n我想带相机。", text(top, R.id.bbscontentmain));
		assertEquals(R.drawable.face005, face(top, R.id.bbscontentface));
		// Replies follow oldest first, with floor labels counting up from 2楼.
		assertEquals("2楼", text(row(list, 1), R.id.bbscontentorder));
		assertEquals(R.drawable.face007, face(row(list, 1), R.id.bbscontentface));
		assertEquals("陈老师", text(row(list, 2), R.id.bbscontentname));
		// Row 3 is the first appended reply, whose empty face field falls back to face001.
		assertEquals(R.drawable.face001, face(row(list, 3), R.id.bbscontentface)); // no face given
		more.performClick();
		// scrolled to the footer again while the page loads: no second load
		xx.onScroll(list, 1, 10, 11);
		xx.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Stub.layoutWhenLoaded(list);
		Stub.until(() -> "暂无更多".equals(more.getText().toString()));
		// The pause and idle give a duplicate load time to land, so the count below would include
		// it.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// 12 rows are 11 posts and the footer: the second page added only the last reply.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("11楼", text(row(list, 10), R.id.bbscontentorder));
		assertEquals("第8条", text(row(list, 10), R.id.bbscontentmain));

		EditText edit = xx.findViewById(R.id.luntanContentEdit);
		Button send = xx.findViewById(R.id.addluntanbtn);
		int lines = bbs().size();
		// Send stays unclickable until the box holds any text, even blanks.
		assertFalse(send.isClickable());
		edit.setText("  ");
		assertTrue(send.isClickable());
		send.performClick();
		// Blank text is rejected on click with a toast, and no line reaches bbs.txt.
		assertEquals("标题内容不能为空", ShadowToast.getTextOfLatestToast());
		edit.setText("我也带水");
		((RadioButton) xx.findViewById(R.id.face016)).setChecked(true);
		send.performClick();
		Stub.until(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		List<String> after = bbs();
		assertEquals(lines + 1, after.size());
		String[] r = after.get(lines).split("\t");
		// Fields 3, 4, 5, 7 and 9 of the new line hold the parent topic, user id, name, content
		// and the chosen face number.
		assertEquals("3 1001 张小明 我也带水 16", r[3] + " " + r[4] + " " + r[5] + " " + r[7] + " " + r[9]);
		// The reply joins the list as floor 12, giving 13 rows with the footer.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("12楼", text(row(list, 11), R.id.bbscontentorder));
		assertEquals("我也带水", text(row(list, 11), R.id.bbscontentmain));
		assertEquals(R.drawable.face016, face(row(list, 11), R.id.bbscontentface));
	}

	@Test
	public void topicWithoutServerEndsItsListAndKeepsTheReply() throws Exception {
		// Stopping the server leaves the JVM proxy settings pointing at a closed port, so the
		// screen's requests fail.
		Stub.stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuntanXx.class)
				.putExtra("id", "3").putExtra("title", "秋游要带什么？");
		LuntanXx xx = Robolectric.buildActivity(LuntanXx.class, intent).setup().get();
		ListView list = loaded(xx, R.id.luntanxxview);
		assertEquals("暂无更多", ((Button) xx.findViewById(R.id.loadMoreButton)).getText().toString());
		EditText edit = xx.findViewById(R.id.luntanContentEdit);
		edit.setText("我也带水");
		xx.findViewById(R.id.addluntanbtn).performClick();
		Stub.until(() -> "发表失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我也带水", edit.getText().toString());
		// Only the footer remains: the failed load put no rows in the adapter, and the failed
		// reply added none.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void newTopicIsStoredAndTopsTheListOnReturn() throws Exception {
		ActivityController<Luntan> c = Robolectric.buildActivity(Luntan.class).setup();
		ListView list = loaded(c.get(), R.id.luntanview);
		// The list is paused and stopped as if AddLuntan now covered it.
		c.pause().stop();

		AddLuntan add = Robolectric.buildActivity(AddLuntan.class).setup().get();
		EditText title = add.findViewById(R.id.luntantitleEdit);
		((EditText) add.findViewById(R.id.luntanContentEdit)).setText("周六一起去图书馆吗？");
		((RadioButton) add.findViewById(R.id.face003)).setChecked(true);
		int lines = bbs().size();
		title.setText(" ");
		add.findViewById(R.id.addluntanbtn).performClick();
		assertEquals("标题内容不能为空", ShadowToast.getTextOfLatestToast());
		// A blank title gives only a toast: no line is written and the screen stays open.
		assertEquals(lines, bbs().size());
		assertFalse(add.isFinishing());

		title.setText("读书小组");
		add.findViewById(R.id.addluntanbtn).performClick();
		Stub.until(add::isFinishing);
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		String[] r = bbs().get(lines).split("\t");
		// Field 1 is sid, 3 the parent (0 for a topic), 4 the user id, 6 the title, 7 the content
		// and 9 the face 3 picked above.
		assertEquals("1 0 1001 读书小组 周六一起去图书馆吗？ 3", r[1] + " " + r[3] + " " + r[4] + " " + r[6] + " " + r[7] + " " + r[9]);

		c.restart().resume(); // back from AddLuntan
		// Returning reloads the list: the stub's three topics, the new one and the footer make 5.
		Stub.until(() -> list.getAdapter().getCount() == 5);
		@SuppressWarnings("unchecked")
		Map<String, String> first = (Map<String, String>) list.getAdapter().getItem(0);
		assertEquals("读书小组", first.get("title"));
		assertEquals("张小明", first.get("uname"));
	}
}
