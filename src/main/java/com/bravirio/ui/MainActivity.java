/*
 * Runs the app's main screen once a user is logged in: it hosts four bottom-tab fragments in one
 * content frame behind a sliding side menu, and routes menu entries to settings, web pages, logout
 * and exit. Background threads load the menu avatar and the latest version info, then post
 * messages 1001 and 1000 to MyHandler so that view changes run on the main thread. onStart creates
 * the exit Timer that onStop cancels, and pressing Back twice within 1.5 seconds sends the user to
 * the home screen. Logging out clears the session and returns to LoginActivity.
 */
package com.bravirio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.diary.widget.CircularImage;
import com.bravirio.fragment.MoreFragment;
import com.bravirio.fragment.MyImageButton;
import com.bravirio.fragment.NewsFragment;
import com.bravirio.fragment.ShopFragment;
import com.bravirio.fragment.XuexiFragment;
import com.bravirio.service.MainService;
import com.bravirio.service.PollingService;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.DownloadUtils;
import com.bravirio.utils.PollingUtils;
import com.bravirio.view.SlidingMenu;
import com.zzr360.jxapp.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 * 
 */
public class MainActivity extends Chenjin {

	/**
	 * Tags attached to the fragment placed in fl_content by each bottom-tab listener.
	 */
	protected static final String TAG = "xiaoxi";
	protected static final String TAG2 = "shangcheng";
	protected static final String TAG3 = "yingyong";
	protected static final String TAG4 = "mine";
	public static MainActivity instance = null;
	private MyImageButton button01; // 底部按钮
	private ImageButton mMessage;
	private ImageButton mShop;
	private ImageButton mYingyong;
	private ImageButton mMycont;
	private SlidingMenu mMenu; // 界面是侧滑菜单
	private RelativeLayout left_btn_main; // 侧滑菜单头部
	private CircularImage left_face_pic; // 左侧头像
	private CircularImage left_top_face_pic; // 左侧头像
	private TextView user_text; // 昵称
	private String phone;
	private String uname;
	private String uid;
	private String faceUrl; // 头像的路径
	private Bitmap faceBitmap;
	/**
	 * Read from MyApp in findView; onStart uses it to choose between an 18dp top padding and no
	 * padding on the menu header.
	 */
	private boolean isShowV6;

	// 菜单中的按钮
	private View leftMenu_pingfen;
	private View leftMenu_dingdan;
	private View leftMenu_daijinquan;
	private View leftMenu_zhuxiao;
	private View leftMenu_exit;
	private View leftMenu_settings;

	/**
	 * The bottom tab that is currently selected, and therefore disabled; setButton re-enables it
	 * when another tab is chosen.
	 */
	private View currentButton;

	// 检查新版本
	private String nurl;
	private String v; // 当前版本
	private JSONObject jsonNv;
	private String nv; // 最新版本
	private String nvm; // 更新内容
	/**
	 * Created in onCreate on the main thread, so the background threads' messages are handled on
	 * that thread where views may be changed.
	 */
	private MyHandler myHandler;

	/**
	 * Starts the polling service on every launch, then sends the user to LoginActivity unless
	 * MyApp holds an 11-character phone; only a logged-in user gets views, listeners and the
	 * version check.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 创建主界面
		setContentView(R.layout.activity_main);
		// 启动轮询服务
		PollingUtils.startPollingService(this, 180, PollingService.class, PollingService.ACTION);
		// 判断是否登录
		MyApp myApp = (MyApp) getApplicationContext();
		// A null phone, or one such as "" or "1380013" that is not exactly 11 characters long,
		// counts as not logged in.
		if (myApp.getPhone() == null || myApp.getPhone().length() != 11) {
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			// Android skips onStart and onStop when finish() is called inside onCreate, so the
			// views and the timer, which stay null on this path, are never touched.
			return;
		}

		// Must exist before upIsApp and onStart start the threads that post to it.
		myHandler = new MyHandler();

		findView();
		// init uses the views that findView looks up, so this order is required.
		init();
		upIsApp();

	}

	public void toggle() {
		mMenu.toggle();
	}

	/**
	 * Runs on every return to the screen, so an avatar changed elsewhere is loaded again.
	 */
	protected void onStart() {
		// 加载菜单头像
		super.onStart();
		// 获取头像路径
		MyApp myApp = (MyApp) getApplicationContext();
		faceUrl = myApp.getFaceUrl();
		// dp2px turns the 18dp into pixels; at a density of 3.0 this is (int)(18*3+0.5) = 54 px.
		if (isShowV6) {
			left_btn_main.setPadding(0, dp2px(getApplicationContext(), 18), 0, 0);
		}else {
			left_btn_main.setPadding(0, 0, 0, 0);
		}

		if (faceUrl != null && faceUrl.length() > 0) {
			// The download runs off the main thread; the bitmap is handed over through the field
			// faceBitmap, and message 1001 lets the handler apply it on the main thread.
			new Thread() {
				public void run() {
					faceBitmap = DownloadUtils.downImgBitmap(MainActivity.this, faceUrl);
					myHandler.sendEmptyMessage(1001);
				}
			}.start();
		} else {
			left_face_pic.setImageResource(R.drawable.face2);
			left_top_face_pic.setImageResource(R.drawable.face2);
		}

		// A java.util.Timer cannot schedule tasks after cancel(), and onStop cancels it, so each
		// start needs a fresh one.
		tExit = new Timer();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart books a new timer; a pending exit window ends with this one
		tExit.cancel();
		// These flags are static, so without this reset a half-finished double press would carry
		// over into the next visit or into another instance.
		isExit = false;
		hasTask = false;
	}

	/**
	 * 绑定事件
	 */
	public void findView() {
		// Besides the view lookups, copies the user name, the user id and the isShowV6 flag from
		// MyApp into fields that init and onStart use.
		mMessage = (ImageButton) findViewById(R.id.buttom_news);
		mShop = (ImageButton) findViewById(R.id.buttom_shop);
		mYingyong = (ImageButton) findViewById(R.id.buttom_yingyong);
		mMycont = (ImageButton) findViewById(R.id.buttom_mycont);
		mMenu = (SlidingMenu) findViewById(R.id.mMain);

		left_btn_main = (RelativeLayout) findViewById(R.id.left_btn_main);
		// The avatar is looked up inside the sliding menu; the top avatar is looked up from the
		// whole content view.
		left_face_pic = (CircularImage) mMenu.findViewById(R.id.cover_user_photo_left);
		left_top_face_pic = (CircularImage) findViewById(R.id.cover_user_photo_left_top);
		user_text = (TextView) findViewById(R.id.user_text);

		// 初始化菜单中可点击的控件
		leftMenu_pingfen = findViewById(R.id.leftmenu_pingfen);
		leftMenu_settings = findViewById(R.id.leftmenu_settings);
		leftMenu_dingdan = findViewById(R.id.leftmenu_dingdan);
		leftMenu_daijinquan = findViewById(R.id.leftmenu_daijinquan);
		leftMenu_zhuxiao = findViewById(R.id.leftmenu_zhuxiao);
		leftMenu_exit = findViewById(R.id.leftmenu_exit);

		SharedPreferences preferences = getSharedPreferences("jxuser", MODE_PRIVATE);
		phone = preferences.getString("phone", "");
		MyApp myApp = (MyApp) getApplicationContext();
		uname = myApp.getUname();
		uid = myApp.getUsid();
		isShowV6 = myApp.isShowV6();

	}

	/**
	 * 给底部按钮设置点击事件
	 */
	public void init() {
		// The four tabs share one pattern: each listener swaps its fragment into fl_content and
		// passes its own button to setButton.
		mMessage.setOnClickListener(MessageOnClickListener);
		mShop.setOnClickListener(ShopOnClickListener);
		mYingyong.setOnClickListener(YingyongOnClickListener);
		mMycont.setOnClickListener(MycontOnClickListener);
		user_text.setText(uname);

		mMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				toggle();
			}
		});

		left_btn_main.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
		
		// Tapping the menu avatar opens the same Setting screen as the settings entry.
		left_face_pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(MainActivity.this, Setting.class);
				 startActivity(intent);
			}
		});

		// 菜单事件监听
		leftMenu_pingfen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		leftMenu_settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, Setting.class);
				startActivity(intent);
			}
		});
		leftMenu_dingdan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MyWeb.class);
				intent.putExtra("title", "我的订单");
				// The order and voucher pages get the current uid in the query string and open
				// inside MyWeb with the given title.
				intent.putExtra("url", "http://m.school-portal.example:8080/jxzgWeb/app?method=mydd&uid=" + uid + "&sf=1");
				startActivity(intent);
			}
		});

		leftMenu_daijinquan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MyWeb.class);
				intent.putExtra("title", "我的代金券");
				intent.putExtra("url", "http://m.school-portal.example:8080/jxzgWeb/app?method=mydjq&uid=" + uid + "&sf=1");
				startActivity(intent);
			}
		});

		leftMenu_zhuxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_zhuxiao();
			}
		});
		leftMenu_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog();
			}
		});

		// Runs last so that the listeners are already set; it shows the news tab first and marks
		// its button as selected.
		mMessage.performClick();
	}

	/**
	 * Reads the server base and the current version from string resources, then fetches v.txt as
	 * GB2312 text on a background thread and reads keys "v" and "m" from the JSON.
	 */
	private void upIsApp() {
		nurl = getString(R.string.nurl);
		v = getString(R.string.v);
		new Thread() {
			public void run() {
				try {
					// 加载新版本信息
					jsonNv = new JSONObject(MainService.getTextCode(nurl + "/adk-web/v.txt", "GB2312")); // 获取新版本信息

					if (jsonNv != null) {
						nv = jsonNv.getString("v"); // 最新版本
						nvm = jsonNv.getString("m"); // 更新内容
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs even when parsing fails; nv then stays null and no prompt is sent. The
					// test is plain string inequality, so with v "1.2" and nv "1.1" the prompt
					// still appears.
					if (!v.equals(nv) && nv != null && nv.length() > 0) {
						myHandler.sendEmptyMessage(1000);
					}
				}
			};
		}.start();
	}

	/**
	 * 判断是否退出
	 */
	// 定义计时器
	private Timer tExit;
	/**
	 * Holds the pending reset of isExit and hasTask, scheduled on tExit.
	 */
	private TimerTask task;
	// 定义变量判断是否退出和是否已经有任务预定
	private static Boolean isExit = false, hasTask = false;

	/**
	 * 监听是不是要退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// First Back sets isExit and arms a 1.5 s reset; a second Back before the reset fires
		// opens the home screen instead of finishing. Example: presses at 0 ms and 800 ms leave
		// the app; presses at 0 ms and 2000 ms show the toast twice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 判断两次退出所间隔的时间
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "再次点击退出应用", Toast.LENGTH_SHORT).show();
				// hasTask keeps a second reset task from being scheduled while one is pending.
				if (!hasTask) {
					hasTask = true;
					task = new TimerTask() {
						public void run() {
							isExit = false;
							hasTask = false;
						}
					};
					tExit.schedule(task, 1500); // 设置只能在1.5秒内连按两次
				}
			} else {
				// 退出应用(跳转到桌面，而不是死亡应用)
				Intent intent = new Intent(Intent.ACTION_MAIN);
				// CATEGORY_HOME with ACTION_MAIN brings up the launcher; this activity stays alive
				// in the background.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				isExit = false;
				hasTask = false;
			}
		}
		// Returns false for every key, Back included, and never calls the superclass.
		return false;

	}

	// 消息
	private OnClickListener MessageOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tab's fragment is created once on first tap and then reused, so its instance is
			// kept while the user switches tabs.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (newsFragment == null) {
				newsFragment = new NewsFragment();
			}
			// replace removes whatever fragment fl_content holds and puts this one there under its
			// tag.
			ft.replace(R.id.fl_content, newsFragment, TAG);
			ft.commit();
			setButton(v);
		}
	};

	// 商城
	private OnClickListener ShopOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (shopFragment == null) {
				shopFragment = new ShopFragment();
			}
			ft.replace(R.id.fl_content, shopFragment, TAG2);
			ft.commit();
			setButton(v);
		}
	};
	// 应用
	private OnClickListener YingyongOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (xuexiFragment == null) {
				xuexiFragment = new XuexiFragment();
			}
			ft.replace(R.id.fl_content, xuexiFragment, TAG3);
			ft.commit();
			setButton(v);
		}
	};

	/**
	 * 用于绑定按钮的
	 */
	private OnClickListener MycontOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (moreFragment == null) {
				moreFragment = new MoreFragment();
			}
			ft.replace(R.id.fl_content, moreFragment, TAG4);
			ft.commit();
			setButton(v);

		}
	};

	/**
	 * Filled lazily by the tab listeners; they are only read on a click, so declaring them after
	 * the listeners is fine.
	 */
	private NewsFragment newsFragment;
	private ShopFragment shopFragment;
	private MoreFragment moreFragment;
	private XuexiFragment xuexiFragment;

	/**
	 * 判断选中按钮的
	 * 
	 * @param v
	 */
	private void setButton(View v) {
		// Re-enables the previous tab only when it is a different view id; the tapped tab is then
		// disabled so it cannot be tapped again while shown.
		if (currentButton != null && currentButton.getId() != v.getId()) {
			currentButton.setEnabled(true);
		}
		v.setEnabled(false);
		currentButton = v;

	}

	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		// 接收数据
		@Override
		public void handleMessage(Message msg) {
			// 此处可以更新UI
			super.handleMessage(msg);
			// 1000 comes from upIsApp when a different version exists; 1001 comes from onStart
			// once the avatar download returns.
			switch (msg.what) {
			case 1000:
				downloadApp();
				break;
			case 1001:
				left_face_pic.setImageBitmap(faceBitmap);
				left_top_face_pic.setImageBitmap(faceBitmap);
				break;

			}
		}
	}

	/**
	 * 退出时清空MyApp
	 */
	private void emptyMyApp() {
		// Resets every session value in MyApp to 0 or "", so the empty phone fails the
		// 11-character check in onCreate on the next launch and forces a login.
		MyApp myApp = (MyApp) getApplicationContext();
		myApp.setChengjiNo(0);
		myApp.setXuexiaoNo(0);
		myApp.setZuoyeNo(0);
		myApp.setKaoqinNo(0);
		myApp.setPhone("");
		myApp.setPass("");
		myApp.setUsid("");
		myApp.setSid("");
		myApp.setCid("");
		myApp.setSidname("");
		myApp.setCidname("");
		myApp.setUxh("");
		myApp.setUname("");
		myApp.setUsex("");
		myApp.setUbirthday("");
		myApp.setUjg("");
		myApp.setUmz("");
		myApp.setUzzmm("");
		myApp.setUtc("");
		myApp.setUxszh("");
		myApp.setUsfzh("");
		myApp.setUjtzz("");
		myApp.setUbnzw("");
		myApp.setFaceUrl("");
	}

	/**
	 * 提示是否退出
	 */
	protected void dialog() {
		// Confirming finishes only this activity; unlike logout, it leaves the polling service
		// running and the session in MyApp.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 提示是否注销
	 */
	protected void dialog_zhuxiao() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要切换其他用户登录?");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Marks the user as logged out in the "jxuser" preferences before the in-memory
				// session is cleared.
				SharedPreferences sharedPreferences = getSharedPreferences("jxuser", MODE_PRIVATE);
				Editor editor = sharedPreferences.edit();
				editor.putBoolean("isLogin", false);
				// commit writes synchronously, so the flag is stored before the login screen
				// opens.
				editor.commit();

				// 停止轮询服务
				PollingUtils.stopPollingService(getApplicationContext(), PollingService.class,
						PollingService.ACTION);
				// 清空MyApp
				emptyMyApp();
				// 登录
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				// Opens the login screen and then finishes this one, so Back from login does not
				// return here.
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void downloadApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		// Shows nv and nvm as set by the version-check thread before it posted message 1000.
		builder.setMessage("有新版本" + nv + "，是否更新?\n更新内容：" + nvm);
		builder.setTitle("新版本提醒");

		builder.setPositiveButton("开始更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Hands the APK address to whatever app handles ACTION_VIEW; this class does no
				// download itself.
				Uri uri = Uri.parse(nurl + "/up/jxApp.apk");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Converts dp to whole pixels with the screen density; adding 0.5 before the int cast rounds
	 * to the nearest pixel, e.g. 18dp at 1.5 density gives (int)27.5 = 27.
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
