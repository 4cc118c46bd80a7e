/*
 * Login screen that signs a user in, remembers the account and opens MainActivity. onStart reloads
 * the saved phone, password, login flag and face picture URL from the "jxuser" preferences,
 * downloads that picture on a worker thread, and logs in automatically when the flag is set and
 * the network is up. Both that path and the login button show a progress dialog and call login,
 * whose worker thread copies the server's JSON reply into fields and always posts message 1000.
 * MyHandler, on the main thread, then either reports failure or, when "remsg" is "ok", saves
 * changed values to preferences, copies every field into MyApp via setMyApp, and starts
 * MainActivity.
 */
package com.bravirio.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravirio.diary.widget.CircularImage;
import com.bravirio.service.MainService;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.DownloadUtils;
import com.bravirio.utils.NetWorkUtils;
import com.zzr360.jxapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends Chenjin implements OnClickListener {

	/**
	 * Holds typed or saved credentials, overwritten by the server's "yhm" and "pass" values when a
	 * reply is parsed.
	 */
	private String phone;
	private String pass;
	private String usid;
	private String sid;
	private String cid;
	private String sidname;
	private String cidname;
	private String uxh;
	private String uname;
	private String usex;
	private String ubirthday;
	private String ujg;
	private String umz;
	private String uzzmm;
	private String utc;
	private String uxszh;
	private String usfzh;
	private String ujtzz;
	private String ubnzw;
	private String facepic;

	private MyHandler myHandler;

	private EditText phoneTextEdit;
	private EditText passwordTextEdit;

	private CircularImage cover_user_photo;
	private Bitmap faceBitmap;
	private Button loginBtn;
	private ProgressDialog pd;

	/**
	 * Mirrors the "isLogin" preference, set only after a successful login, and enables automatic
	 * login in onStart.
	 */
	private Boolean isLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		myHandler = new MyHandler();
		findView();
		init();
	}

	// 启动时也需要加载账户信息
	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences preferences = getSharedPreferences("jxuser",
				MODE_PRIVATE);
		// onStart runs each time the screen becomes visible, so automatic login can fire again
		// whenever the saved flag is true.
		isLogin = preferences.getBoolean("isLogin", false);
		phone = preferences.getString("phone", "");
		pass = preferences.getString("pass", "");
		phoneTextEdit.setText(phone);
		passwordTextEdit.setText(pass);
		facepic = preferences.getString("facepic", "");
		// A saved picture URL is fetched off the main thread and shown through message 1001;
		// otherwise the default logo is shown at once.
		if (facepic != null && facepic.length() > 0) {
			Thread ts = new Thread() {
				@Override
				public void run() {
					faceBitmap = DownloadUtils.downImgBitmap(LoginActivity.this,
							facepic);
					myHandler.sendEmptyMessage(1001);
				}
			};
			ts.start();
		} else {
			cover_user_photo.setImageResource(R.drawable.logo2);
		}
		if (NetWorkUtils.isNetworkAvailable(getApplicationContext())) {
			// 判断是否要自动登陆
			if (isLogin) {
				// Automatic login also requires both saved fields to be non-empty.
				if (!phone.equals("") && phone.length() > 0
						&& !pass.equals("") && pass.length() > 0) {
					// pd must be assigned before login starts, because the handler dismisses it
					// when message 1000 arrives.
					pd = ProgressDialog.show(LoginActivity.this, "", "登录中。。。");
					login(phone, pass);
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "当前网络不可用",
					Toast.LENGTH_LONG).show();
		}
	}

	private void findView() {
		phoneTextEdit = (EditText) findViewById(R.id.account);
		passwordTextEdit = (EditText) findViewById(R.id.password);
		cover_user_photo = (CircularImage) findViewById(R.id.cover_user_photo);
		loginBtn = (Button) findViewById(R.id.login);
	}

	private void init() {
		MyApp myApp = (MyApp) getApplicationContext();
		// The showV6 flag is true on API level 19 (KitKat) and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			myApp.setShowV6(true);
		} else {
			myApp.setShowV6(false);
		}
		loginBtn.setOnClickListener(this);
	}

	private void login(final String tel, final String pwd) {
		Thread ts = new Thread() {
			@Override
			public void run() {
				String data = null;
				// Starts as "err" so a null reply, empty reply, missing key or network exception
				// all take the failure branch in the handler.
				String message = "err";
				try {
					data = MainService.login(tel, pwd);
					if (data != null) {
						if (data.length() > 0) {
							// Keys are read in order, so a missing key throws after earlier fields
							// have already been overwritten.
							JSONObject jo = new JSONObject(data);
							phone = jo.getString("yhm");
							pass = jo.getString("pass");
							usid = jo.getString("usid");
							sid = jo.getString("sid");
							cid = jo.getString("cid");
							sidname = jo.getString("sidname");
							cidname = jo.getString("cidname");
							uxh = jo.getString("uxh");
							uname = jo.getString("uname");
							usex = jo.getString("usex");
							ubirthday = jo.getString("ubirthdate");
							ujg = jo.getString("ujiguan");
							umz = jo.getString("uminzu");
							uzzmm = jo.getString("uzzmm");
							utc = jo.getString("utechang");
							uxszh = jo.getString("uxszh");
							usfzh = jo.getString("usfzh");
							ujtzz = jo.getString("ujtzz");
							ubnzw = jo.getString("ubnzw");
							facepic = jo.getString("facepic");
							// Read last, so "ok" only reaches the handler when every field above
							// parsed.
							message = jo.getString("remsg");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posted from finally so each login call produces exactly one message 1000,
					// even after an exception.
					Message msg = new Message();
					msg.what = 1000;
					Bundle bundle = new Bundle();
					bundle.putString("message", message);
					msg.setData(bundle);
					LoginActivity.this.myHandler.sendMessage(msg);
				}
			}
		};
		ts.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			phone = phoneTextEdit.getText().toString();
			pass = passwordTextEdit.getText().toString();
			if (NetWorkUtils.isNetworkAvailable(getApplicationContext())) {
				// Empty input shows a toast and starts no request or dialog.
				if (phone.equals("") || phone.length() <= 0 || pass.equals("")
						|| pass.length() <= 0) {
					Toast.makeText(getApplicationContext(), "用户密码未输入",
							Toast.LENGTH_LONG).show();
					break;
				} else {
					pd = ProgressDialog.show(LoginActivity.this, "", "登录中。。。");
					login(phone, pass);
				}
			} else {
				Toast.makeText(getApplicationContext(), "当前网络不可用",
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Publishes the parsed account fields on the application object for other screens; it runs
	 * only after a successful login.
	 */
	private void setMyApp() {
		MyApp myApp = (MyApp) getApplicationContext();
		myApp.setPhone(phone);
		myApp.setPass(pass);
		myApp.setUsid(usid);
		myApp.setSid(sid);
		myApp.setCid(cid);
		myApp.setSidname(sidname);
		myApp.setCidname(cidname);
		myApp.setUxh(uxh);
		myApp.setUname(uname);
		myApp.setUsex(usex);
		myApp.setUbirthday(ubirthday);
		myApp.setUjg(ujg);
		myApp.setUmz(umz);
		myApp.setUzzmm(uzzmm);
		myApp.setUtc(utc);
		myApp.setUxszh(uxszh);
		myApp.setUsfzh(usfzh);
		myApp.setUjtzz(ujtzz);
		myApp.setUbnzw(ubnzw);
		myApp.setFaceUrl(facepic);
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 子类必须重写此方法,接受数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				String message = msg.getData().getString("message");
				LoginActivity.this.pd.dismiss();
				if (message.equals("ok")) {
					Toast.makeText(getApplicationContext(), "登录成功",
							Toast.LENGTH_LONG).show();
					SharedPreferences sharedPreferences = getSharedPreferences(
							"jxuser", MODE_PRIVATE);
					Editor editor = sharedPreferences.edit();
					// Only keys whose stored value differs are written.
					String phones = sharedPreferences.getString("phone", "");
					if (!phones.equals(phone)) {
						editor.putString("phone", phone);
					}
					String passw = sharedPreferences.getString("pass", "");
					if (!passw.equals(pass)) {
						editor.putString("pass", pass);
					}
					String usids = sharedPreferences.getString("usid", "");
					if (!usids.equals(usid)) {
						editor.putString("usid", usid);
					}
					// A stored picture URL is kept when it already contains "student_<usid>.png"
					// (for usid 42, "student_42.png"); otherwise, or when none is stored, the
					// server's facepic replaces it.
					if (!sharedPreferences.getString("facepic", "").equals("")) {
						String pic = sharedPreferences.getString("facepic", "");
						String friendpic="student_"+usid+".png";
						if (!pic.contains(friendpic)) {
							editor.putString("facepic", facepic);
						}
					}else {
						editor.putString("facepic", facepic);
					}
					editor.putBoolean("isLogin", true);
					// commit writes synchronously, so the preferences are saved before
					// MainActivity starts.
					editor.commit();
					setMyApp();
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "登录失败,用户名或密码不正确",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 1001:
				// Applies the bitmap downloaded in onStart, here on the main thread.
				cover_user_photo.setImageBitmap(LoginActivity.this.faceBitmap);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs the getprop command and returns the first line of its output, or null when no line is
	 * printed or the command fails with IOException.
	 */
	public static String getSystemProperty(String propName) {

		String line;

		BufferedReader input = null;

		try {

			java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);

			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);

			line = input.readLine();

			input.close();

		} catch (IOException ex) {

			return null;

		} finally {

			// Closes the reader again on every path, ignoring errors, so the stream is released
			// even when readLine throws.
			if (input != null) {

				try {

					input.close();

				} catch (IOException e) {

				}

			}

		}

		return line;

	}

	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel; 3dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
