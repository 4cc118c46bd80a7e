/*
 * Feeds the message store JSON arrays through addMsg, then reads them back by phone and by a kind
 * list written as quoted, comma-separated strings like SCHOOL. The first batch checks newest-first
 * order, one row per msgid, the row offset, the newest content, the highest id and the app's
 * per-kind counters. The second batch shows that one malformed item, or a reply that is not JSON,
 * leaves the stored rows and the highest id unchanged.
 */
package com.bravirio.dao;

import com.bravirio.tools.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MsgDaoTest {
	static final String TEL = "13800000001", SCHOOL = "'单条','表现','家长通知','健康教育','其他信息','通知','自发','组发','考勤'";

	/**
	 * Builds one message object with the id as a quoted string under mm and the picture and file
	 * fields left empty.
	 */
	public static String m(int id, String tel, String type, String rq, String nr) {
		return "{\"mm\":\"" + id + "\",\"tel\":\"" + tel + "\",\"fsr\":\"张小明\",\"type\":\"" + type + "\",\"rq\":\"" + rq
				+ "\",\"nr\":\"" + nr + "\",\"pic1\":\"\",\"pic2\":\"\",\"wfile\":\"\"}";
	}

	static String ids(List<Map<String, Object>> page) {
		StringBuilder s = new StringBuilder();
		for (Map<String, Object> row : page) s.append(row.get("msgid")).append(' ');
		return s.toString().trim();
	}

	@Test
	public void kindsPagesNewestAndCounters() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		MsgDao dao = new MsgDao(app);
		dao.addMsg("[" + m(9, TEL, "通知", "2024-09-13 15:00:00", "nine") + "," + m(10, TEL, "家长通知", "2024-09-02 08:00:00", "ten")
				+ "," + m(10, TEL, "家长通知", "2024-09-02 08:00:00", "ten") + "," + m(3, TEL, "通知", "2024-10-01 09:05:00", "three")
				+ "," + m(4, TEL, "作业布置", "2024-09-03 16:00:00", "hw") + "," + m(20, "13800000002", "通知", "2024-10-02 09:00:00", "other")
				+ "]", app);
		// newest first by time, one row per msgid, only this phone and kind
		assertEquals("3 9 10", ids(dao.getPageItems(TEL, SCHOOL, 0, 10)));
		// The third argument skips rows, so an offset of 1 drops message 3 and leaves 9 and 10.
		assertEquals("9 10", ids(dao.getPageItems(TEL, SCHOOL, 1, 10)));
		assertEquals("4", ids(dao.getPageItems(TEL, "'作业布置'", 0, 10)));
		// msgid compares as a number
		assertEquals("ten", dao.getMaxContent(TEL, SCHOOL));
		// A kind list that matches no stored row gives an empty string, not null.
		assertEquals("", dao.getMaxContent(TEL, "'签到'"));
		// This is the highest id over every kind for the phone: 10 beats the homework item's 4,
		// and 20 belongs to another phone.
		assertEquals(Long.valueOf(10), dao.getMaxId("1001", TEL));
		// 5 matches the school-kind items in the first batch, counting the repeated 10 and the
		// other phone's 20; the single homework item gives 1.
		assertEquals(5, app.getXuexiaoNo());
		assertEquals(1, app.getZuoyeNo());

		// a batch with a bad item, or no JSON at all, stores nothing
		dao.addMsg("[" + m(11, TEL, "成绩", "2024-10-03 09:00:00", "grade") + ",{\"mm\":\"12\"}]", app);
		dao.addMsg("<html>error</html>", app);
		// Message 11 is absent, so the good item in the rejected batch was not kept either.
		assertEquals("", ids(dao.getPageItems(TEL, "'成绩'", 0, 10)));
		assertEquals(Long.valueOf(10), dao.getMaxId("1001", TEL));
		dao.close();
	}
}
