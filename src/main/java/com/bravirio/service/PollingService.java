/*
 * Checks the server for new messages each time the service is started, and when the reply is not
 * empty it stores the messages, records the highest message id, shows a notification and
 * broadcasts to the app. onStartCommand starts one PollingThread per start request. The thread
 * reads the phone number, user id and last seen id from the "jxuser" preferences, with the last id
 * stored under the phone number as its key. START_STICKY asks the system to recreate the service
 * after it is killed, and onCreate sets up the notification manager before any thread can use it.
 */
package com.bravirio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bravirio.dao.MsgDao;
import com.bravirio.ui.MainActivity;
import com.bravirio.utils.NetWorkUtils;
import com.zzr360.jxapp.R;

public class PollingService extends Service {
	public static final String ACTION = "com.bravirio.service.PollingService";

	private Notification mNotification;
	private NotificationManager mManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		initNotifiManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Each start runs its own thread, so the network call stays off the main thread, and
		// several polls can be running at once.
		new PollingThread().start();
		return START_STICKY;
	}

	class PollingThread extends Thread {
		@Override
		public void run() {
			System.out.println("Polling...");
			String phone;
			String uid;
			Long ifxx = 0L;
			SharedPreferences sp = getSharedPreferences("jxuser",
					Context.MODE_PRIVATE);
			phone = sp.getString("phone", "");
			uid = sp.getString("usid", "");
			// 0 when nothing is stored yet, so the first poll asks with ifxx 0.
			ifxx = sp.getLong(phone, 0L);
			// A missing user id, phone number or network ends the poll without storing or
			// notifying.
			if (uid == null || uid.equals("")) {
				return;
			}
			if (phone == null || phone.equals("")) {
				return;
			}
			if (!NetWorkUtils.isNetworkAvailable(getApplicationContext())) {
				return;
			}
			MsgDao mDao = new MsgDao(PollingService.this);
			String sendResult = MainService.getMsg(phone, uid, ifxx);
			// Any non-empty reply counts as new messages; a failed request also returns "".
			if (sendResult.equals("") || sendResult.length()<=0) {
				return;
			} else {
				mDao.addMsg(sendResult,
						getApplicationContext());
				// The highest id now stored in the database for this user and phone, read after
				// the new messages are added.
				Long maxId = mDao.getMaxId(uid, phone);
				mDao.close();
				// The stored id only moves forward: with 10 stored and 15 in the database, 15 is
				// saved, while a smaller maximum leaves 10 in place.
				if (maxId > ifxx) {
					SharedPreferences sp1 = getSharedPreferences("jxuser",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor ped = sp1.edit();
					ped.putLong(phone, maxId);
					ped.commit();
				}
				// Runs after every non-empty reply, even when the stored id did not move.
				showNotification();
			}
		}
	}

	// 初始化通知栏配置
	private void initNotifiManager() {
		mManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// 创建通知栏
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showNotification() {
		// Below Honeycomb the support builder is used, otherwise the platform builder; both post
		// with id 0, so each new notification replaces the previous one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Intent toMain = new Intent(PollingService.this, MainActivity.class);
			// 关键的一步，设置启动模式
			toMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and updates it
			// in place.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					toMain, PendingIntent.FLAG_UPDATE_CURRENT);

			Bitmap largeBitmap = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.icon);
			// 建立通知栏
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this).setLargeIcon(largeBitmap) // 通知栏图片
					.setSmallIcon(R.drawable.icon) // 通知栏小图标
					.setContentTitle("家校通知")
					.setContentText("有新的家校通知")
					.setWhen(System.currentTimeMillis()).setTicker("有新的家校通知") // 收到通知栏时，顶部弹出的滚动消息
					.setOngoing(true).setAutoCancel(true) // 设置true，则用户点击后会自动消失。
					.setContentIntent(contentIntent); // 点击跳转页面
			mManager.notify(0, builder.build());
		} else {
			Notification.Builder mBuilder = new Notification.Builder(this);
			Intent mIntent = new Intent(PollingService.this, MainActivity.class);
			PendingIntent mContentIntent = PendingIntent.getActivity(this, 0,
					mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(mContentIntent).setSmallIcon(R.drawable.icon)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
					.setTicker("家校通知!")
					.setWhen(System.currentTimeMillis())
					// 设置时间发生时间
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_SOUND)
					.setContentTitle("有新的家校通知")
					// 设置通知显示的标题
					.setContentText("有新的家校通知");
			mNotification = mBuilder.getNotification();
			// 显示通知
			mManager.notify(0, mNotification);
		}
		// Runs on both branches, so the broadcast follows every notification.
		sendBroadcastToActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("Service:onDestroy");
	}

	public void sendBroadcastToActivity() {
		// Receivers registered for this action get the "back" extra set to "1".
		Intent it = new Intent("org.load.action.MSG");
		it.putExtra("back", "1");
		super.sendBroadcast(it);
	}
}
