package com.bravirio.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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

	private SharedPreferences prefs() {
		return app.getSharedPreferences("jxuser", Context.MODE_PRIVATE);
	}

	private LoginActivity typeAndSignIn(String phone, String pass) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void typedSignInOpensMainScreenAndKeepsTheUser() throws Exception {
		final LoginActivity login = typeAndSignIn("13800000001", "123456");
		Stub.until(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("张小明", app.getUname());
		assertEquals("1001", app.getUsid());
		assertEquals("1", app.getSid());
		assertEquals("http://hd.school.example/up/face/student_1001.png", app.getFaceUrl());
		assertTrue(prefs().getBoolean("isLogin", false));
		assertEquals("13800000001", prefs().getString("phone", ""));
		assertEquals("1001", prefs().getString("usid", ""));
	}

	@Test
	public void wrongPasswordKeepsTheScreenAndSaysSo() throws Exception {
		final LoginActivity login = typeAndSignIn("13800000001", "000000");
		Stub.until(() -> "登录失败,用户名或密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(prefs().getBoolean("isLogin", false));
		assertNull(app.getPhone());
	}

	@Test
	public void emptyFieldIsToldWithoutARequest() throws Exception {
		Stub.stop();
		LoginActivity login = typeAndSignIn("13800000001", "");
		assertEquals("用户密码未输入", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedSignInSignsInByItself() throws Exception {
		prefs().edit().putBoolean("isLogin", true).putString("phone", "13800000002")
				.putString("pass", "654321").commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Stub.until(() -> login.isFinishing());
		assertEquals("李小红", app.getUname());
	}

	private MainActivity signedInMain() {
		app.setPhone("13800000001");
		app.setUsid("1001");
		app.setSid("1");
		app.setUname("张小明");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void mainScreenTabsMenuAndLeaving() throws Exception {
		MainActivity main = signedInMain();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		// the current tab is disabled, so its picture shows it is on
		assertFalse(main.findViewById(R.id.buttom_news).isEnabled());
		main.findViewById(R.id.buttom_shop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.findViewById(R.id.buttom_shop).isEnabled());
		assertTrue(main.findViewById(R.id.buttom_news).isEnabled());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("shangcheng"));

		main.findViewById(R.id.leftmenu_settings).performClick();
		assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		int toasts = ShadowToast.shownToastCount();
		for (int i = 0; i < 3; i++) {
			if (i > 0) Thread.sleep(1700); // each 1.5 s window passes: the next press only warns again
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		}
		assertEquals("再次点击退出应用", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void logOutClearsTheUserAndStopsPolling() throws Exception {
		prefs().edit().putBoolean("isLogin", true).commit();
		MainActivity main = signedInMain();
		main.findViewById(R.id.leftmenu_zhuxiao).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().getBoolean("isLogin", true));
		assertEquals("", app.getPhone());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void notSignedInGoesToSignInWithoutTheVersionCheck() throws Exception {
		java.nio.file.Files.write(Stub.data.resolve("v.txt"), "{\"v\":\"1.1\",\"m\":\"新功能\"}".getBytes("UTF-8"));
		// the platform calls no onStart after a finish in onCreate
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void newerVersionIsOffered() throws Exception {
		java.nio.file.Files.write(Stub.data.resolve("v.txt"), "{\"v\":\"1.1\",\"m\":\"新功能\"}".getBytes("UTF-8"));
		signedInMain();
		Stub.until(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals("新版本提醒", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}
}
