/*
 * Drives the home screen's grid against the stub server. MainActivity fetches messages in the
 * background for the phone and usid kept in the jxuser preferences and stores them, and each grid
 * row shows an unread badge and the newest text of its kind. The helpers rebuild a row from the
 * adapter on each call, so they read the adapter's current data. Taps send rows to their screens,
 * and a broadcast with action org.load.action.MSG makes the grid reread the store.
 */
package com.bravirio.fragment;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bravirio.Stub;
import com.bravirio.dao.MsgDao;
import com.bravirio.dao.MsgDaoTest;
import com.bravirio.tools.MyApp;
import com.bravirio.ui.Luntan;
import com.bravirio.ui.MainActivity;
import com.bravirio.ui.Msg;
import com.bravirio.ui.Xttz;
import com.zzr360.jxapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
	private MyApp app;
	private MainActivity main;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	private View row(int i) {
		return grid.getAdapter().getView(i, null, grid);
	}

	private String num(int i) {
		TextView num = row(i).findViewById(R.id.num);
		// A hidden badge reads as an empty string, so a count and no badge can be compared the
		// same way.
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}

	private String jj(int i) {
		return ((TextView) row(i).findViewById(R.id.jj)).getText().toString();
	}

	private String dots() {
		ViewGroup tags = main.findViewById(R.id.imgTitle);
		// Reads the alpha of the first two carousel dots; the dot of the shown slide is drawn
		// brighter.
		return tags.getChildAt(0).getBackground().getAlpha() + " " + tags.getChildAt(1).getBackground().getAlpha();
	}

	private Intent click(int i) {
		row(i).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void homeTabFetchesStoresAndShowsEachKind() throws Exception {
		app.setPhone("13800000001");
		app.setUsid("1001");
		app.getSharedPreferences("jxuser", 0).edit().putString("phone", "13800000001").putString("usid", "1001").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		grid = main.findViewById(R.id.news_gridview);
		// Waits until the background fetch is stored and row 1's badge reaches 11.
		Stub.until(() -> num(1).equals("11"));
		// The newest message id, 17 here, is kept as a long under the phone number as key.
		assertEquals(17L, app.getSharedPreferences("jxuser", 0).getLong("13800000001", 0));
		assertEquals("2 1 1", num(2) + " " + num(3) + " " + num(4));
		assertEquals("本周三下午进行消防疏散演练，请同学们听从老师指挥。", jj(1));
		assertEquals("英语：背诵第二单元单词；科学：观察一片树叶并画下来。", jj(2));

		// the carousel's dot of the slide on shows brighter, also after a swipe
		assertEquals("150 50", dots());
		View flipper = main.findViewById(R.id.viewflipper);
		// A drag from x 10 to x 100 counts as a swipe and moves the carousel to the second slide.
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
		assertEquals("50 150", dots());

		Intent open = click(1);
		assertEquals(Msg.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("index", 0));
		assertEquals("学校通知", open.getStringExtra("title"));
		// Opening the school row clears its unread count.
		assertEquals(0, app.getXuexiaoNo());
		assertEquals(Xttz.class.getName(), click(0).getComponent().getClassName());
		open = click(5);
		assertEquals(Luntan.class.getName(), open.getComponent().getClassName());
		assertEquals(5, open.getIntExtra("index", 0));

		// a message stored in the background shows up when the broadcast arrives
		MsgDao dao = new MsgDao(app);
		dao.addMsg("[" + MsgDaoTest.m(18, "13800000001", "成绩", "2024-10-25 16:00:00", "期中考试：语文90分。") + "]", app);
		dao.close();
		// Setting back to 1 matches the broadcast the polling service sends; idling the looper
		// delivers it.
		app.sendBroadcast(new Intent("org.load.action.MSG").putExtra("back", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 stays without a badge because its count was cleared and the new grade message
		// belongs to row 3, whose badge goes from 1 to 2.
		assertEquals("", num(1));
		assertEquals("2", num(3));
		assertEquals("期中考试：语文90分。", jj(3));
	}

	@Test
	public void fetchIsStoredWhenTheScreenIsLeftMeanwhile() throws Exception {
		app.setPhone("13800000001");
		app.getSharedPreferences("jxuser", 0).edit().putString("phone", "13800000001").putString("usid", "1001").commit();
		// The activity is destroyed right after setup, so the fetch it started has to finish and
		// store on its own.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		Stub.until(() -> app.getSharedPreferences("jxuser", 0).getLong("13800000001", 0) == 17L);
		// The school counter still reaches 11 even though no screen remains.
		assertEquals(11, (int) app.getXuexiaoNo());
	}
}
