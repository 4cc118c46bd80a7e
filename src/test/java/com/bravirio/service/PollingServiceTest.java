/*
 * Tests the polling path against the stub server. PollingUtils schedules a repeating alarm that
 * starts PollingService. Each start command runs a PollingThread that fetches messages for the
 * phone and usid in the jxuser preferences and stores them. When something new arrives, it posts a
 * notification and broadcasts org.load.action.MSG. A time-tick broadcast starts the service again
 * when the activity manager does not list it as running.
 */
package com.bravirio.service;

import android.app.AlarmManager;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.bravirio.Stub;
import com.bravirio.dao.MsgDao;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.PollingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	@Test
	public void alarmStartsTheServiceEveryGivenSeconds() {
		PollingUtils.startPollingService(app, 180, PollingService.class, PollingService.ACTION);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// 180 seconds become a 180000 ms interval, and the first alarm fires one interval after
		// now on the elapsed-realtime clock.
		assertEquals(180000L, alarm.getIntervalMs());
		assertEquals(SystemClock.elapsedRealtime() + 180000L, alarm.getTriggerAtMs());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(PollingService.class.getName(), intent.getComponent().getClassName());
		assertEquals(PollingService.ACTION, intent.getAction());
	}

	private int poll(ServiceController<PollingService> service) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications and broadcasts from an earlier poll are cleared so that the returned count
		// covers this poll only.
		nm.cancelAll();
		shadowOf(app).clearBroadcastIntents();
		service.startCommand(0, 1);
		// The poll runs on its own PollingThread; joining each live one, for up to 20 s each, lets
		// its result post back to the main looper before idling.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PollingService.PollingThread) t.join(20000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(nm).size();
	}

	@Test
	public void pollStoresNewMessagesNotifiesAndBroadcastsOnce() throws Exception {
		app.getSharedPreferences("jxuser", 0).edit().putString("phone", "13800000001").putString("usid", "1001").commit();
		ServiceController<PollingService> service = Robolectric.buildService(PollingService.class).create();
		// The first poll stores the whole history yet raises a single notification.
		assertEquals(1, poll(service));
		assertEquals(17L, app.getSharedPreferences("jxuser", 0).getLong("13800000001", 0));
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("org.load.action.MSG", sent.getAction());
		assertEquals("1", sent.getStringExtra("back"));

		// A second poll with no new data gives no notification and no broadcast.
		assertEquals(0, poll(service));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// A tab-separated stub record: id 18, phone, sender, kind, time, content and three empty
		// fields.
		Stub.append("msg.txt", "18\t13800000001\t张小明\t作业布置\t2024-10-25 16:00:00\t数学：练习册第9页。\t\t\t");
		assertEquals(1, poll(service));
		assertEquals(18L, app.getSharedPreferences("jxuser", 0).getLong("13800000001", 0));
		MsgDao dao = new MsgDao(app);
		assertEquals("数学：练习册第9页。", dao.getMaxContent("13800000001", "'作业布置'"));
		dao.close();
		// The homework counter adds this item to those stored by the first poll, reaching 3.
		assertEquals(3, app.getZuoyeNo());
	}

	@Test
	public void timeTickStartsTheServiceOnlyWhenItIsNotRunning() {
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, PollingService.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Once the service is listed as running, the next tick skips starting it.
		shadowOf(am).setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
