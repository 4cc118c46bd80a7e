/*
 * Holds app-wide state that screens reach through getApplicationContext(): the signed-in user's
 * profile strings, four notification counters and two UI flags, all read and written through plain
 * getters and setters. It also keeps PollingService running. onCreate registers a receiver for the
 * system's once-a-minute time tick, and on each tick the receiver looks for the service among the
 * running services and starts it if it is absent. Values live only in memory, so they are lost
 * when the process ends.
 */
package com.bravirio.tools;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravirio.service.PollingService;

public class MyApp extends Application {
	/**
	 * Profile fields are filled in by other screens through the setters and stay null until set,
	 * so readers must expect null.
	 */
	private String phone;
	private String usid;
	private String pass;
	private String sid;
	private String cid;
	private String sidname;
	private String cidname;
	private String uname;
	private String uxh;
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
	private String faceUrl;

	private int xuexiaoNo;// 学校的通知数量
	private int zuoyeNo;// 作业的通知数量
	private int chengjiNo;// 成绩的通知数量
	private int kaoqinNo;// 考勤的通知数量

	private boolean isMove;

	private boolean isShowV6;// 为true时显示状态栏占位视图

	public void onCreate() {
		super.onCreate();
		// ACTION_TIME_TICK is only delivered to receivers registered in code, which is why it is
		// registered here rather than in the manifest; it arrives once per minute.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		MyBroadcastReceiver receiver = new MyBroadcastReceiver();
		// The receiver stays registered for the life of the process and is not unregistered
		// anywhere here.
		this.registerReceiver(receiver, filter);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context mContext, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_TIME_TICK)) {
				boolean isServiceRunning = false;
				ActivityManager manager = (ActivityManager) getApplicationContext()
						.getSystemService(Context.ACTIVITY_SERVICE);
				// Scans every running service by class name. The string must match
				// PollingService's fully qualified name; if that class is renamed or moved, the
				// match fails and a start is requested every minute.
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if ("com.bravirio.service.PollingService".equals(service.service.getClassName())) {
						isServiceRunning = true;
					}
				}
				// Calling startService on a service that is already running only delivers another
				// start command, and this check avoids even that when the service is found.
				if (!isServiceRunning) {
					Intent i = new Intent(mContext, PollingService.class);
					mContext.startService(i);
				}
			}
		}
	}

	/**
	 * AddLuntan reads this in init and applies it in onStart to decide whether the status-bar
	 * placeholder view is shown.
	 */
	public boolean isShowV6() {
		return isShowV6;
	}

	public void setShowV6(boolean isShowV6) {
		this.isShowV6 = isShowV6;
	}

	public boolean isMove() {
		return isMove;
	}

	public void setMove(boolean isMove) {
		this.isMove = isMove;
	}

	/**
	 * Counters default to 0 and are not bounded or checked; callers set the absolute value.
	 */
	public int getXuexiaoNo() {
		return xuexiaoNo;
	}

	public void setXuexiaoNo(int xuexiaoNo) {
		this.xuexiaoNo = xuexiaoNo;
	}

	public int getZuoyeNo() {
		return zuoyeNo;
	}

	public void setZuoyeNo(int zuoyeNo) {
		this.zuoyeNo = zuoyeNo;
	}

	public int getChengjiNo() {
		return chengjiNo;
	}

	public void setChengjiNo(int chengjiNo) {
		this.chengjiNo = chengjiNo;
	}

	public int getKaoqinNo() {
		return kaoqinNo;
	}

	public void setKaoqinNo(int kaoqinNo) {
		this.kaoqinNo = kaoqinNo;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUsid() {
		return usid;
	}

	public void setUsid(String usid) {
		this.usid = usid;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getSidname() {
		return sidname;
	}

	public void setSidname(String sidname) {
		this.sidname = sidname;
	}

	public String getCidname() {
		return cidname;
	}

	public void setCidname(String cidname) {
		this.cidname = cidname;
	}

	public String getUxh() {
		return uxh;
	}

	public void setUxh(String uxh) {
		this.uxh = uxh;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getUsex() {
		return usex;
	}

	public void setUsex(String usex) {
		this.usex = usex;
	}

	public String getUbirthday() {
		return ubirthday;
	}

	public void setUbirthday(String ubirthday) {
		this.ubirthday = ubirthday;
	}

	public String getUjg() {
		return ujg;
	}

	public void setUjg(String ujg) {
		this.ujg = ujg;
	}

	public String getUmz() {
		return umz;
	}

	public void setUmz(String umz) {
		this.umz = umz;
	}

	public String getUzzmm() {
		return uzzmm;
	}

	public void setUzzmm(String uzzmm) {
		this.uzzmm = uzzmm;
	}

	public String getUtc() {
		return utc;
	}

	public void setUtc(String utc) {
		this.utc = utc;
	}

	public String getUxszh() {
		return uxszh;
	}

	public void setUxszh(String uxszh) {
		this.uxszh = uxszh;
	}

	public String getUsfzh() {
		return usfzh;
	}

	public void setUsfzh(String usfzh) {
		this.usfzh = usfzh;
	}

	public String getUjtzz() {
		return ujtzz;
	}

	public void setUjtzz(String ujtzz) {
		this.ujtzz = ujtzz;
	}

	public String getUbnzw() {
		return ubnzw;
	}

	public void setUbnzw(String ubnzw) {
		this.ubnzw = ubnzw;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

}
