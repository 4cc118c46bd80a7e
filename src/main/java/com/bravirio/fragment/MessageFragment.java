/*
 * Shows the message home screen with four category entries and a forum entry. Each category has an
 * unread counter kept on the application object and a preview of its newest stored message.
 * onStart copies the counters into badges, registers a receiver for the org.load.action.MSG
 * broadcast and reloads the previews through MsgDao. onStop unregisters it, so updates arrive only
 * while the fragment is started. Tapping a category zeroes its counter, hides its badge and opens
 * the message list with that category's index and title.
 */
package com.bravirio.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravirio.dao.MsgDao;
import com.bravirio.tools.MyApp;
import com.bravirio.ui.Luntan;
import com.bravirio.ui.Msg;
import com.zzr360.jxapp.R;

public class MessageFragment extends Fragment {
	private boolean isShowV6;
	private View mBaseView;
	private View titleView_V6;
	private TextView titleView;
	private TextView leftBtn;
	private TextView rightBtn;
	private View xuexiaoBtn;
	private View zuoyeBtn;
	private View chengjiBtn;
	private View qiandaoBtn;
	private View luntanBtn;
	private TextView xuexiaoview;
	private TextView zuoyeview;
	private TextView chengjiview;
	private TextView qiandaoview;
	private TextView xuexiaojj;
	private TextView zuoyejj;
	private TextView chengjijj;
	private TextView qiandaojj;
	private String phone;
	private String xuexiaoStr;
	private String zuoyeStr;
	private String chengjiStr;
	private String qiandaoStr;
	
	/**
	 * Each entry is a ready-made SQL IN list passed to MsgDao.getMaxContent, and its index matches
	 * the badge order school, homework, grades, attendance and the index extra sent to Msg. Entry
	 * 0 lists several types together.
	 */
	private final String Types[] = new String[]{"'单条','表现','家长通知','健康教育','其他信息','通知','自发','组发','考勤'",
			"'作业布置'",
			"'成绩'",
			"'签到'"};
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_news2, null);
		// findView must run before init, because init sets text and listeners on the views that
		// findView stores.
		findView();
		init();
		return mBaseView;
	}

	@Override
	public void onStop() {
		super.onStop();
		recDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();	
		// isShowV6 is read in init, which runs in onCreateView before onStart.
		if(isShowV6){
			titleView_V6.setVisibility(View.VISIBLE);
		}else{
			titleView_V6.setVisibility(View.GONE);
		}

	    MyApp myApp = (MyApp) (this.getActivity()).getApplicationContext();
	    
	    String xuexiaoNoStr = String.valueOf(myApp.getXuexiaoNo());
	    String zuoyeNoStr = String.valueOf(myApp.getZuoyeNo());
	    String chengjiNoStr = String.valueOf(myApp.getChengjiNo());
	    String kaoqinNoStr = String.valueOf(myApp.getKaoqinNo());
	    
	    // Badges are only shown here, never hidden, so a zero counter leaves the badge as the
	    // layout or a click handler left it.
	    if(myApp.getXuexiaoNo()>0){
	    	xuexiaoview.setVisibility(View.VISIBLE);
	    	xuexiaoview.setText(xuexiaoNoStr);
	    }
	    if(myApp.getZuoyeNo()>0){
	    	zuoyeview.setVisibility(View.VISIBLE);
	    	zuoyeview.setText(zuoyeNoStr);
	    }
	    if(myApp.getChengjiNo()>0){
	    	chengjiview.setVisibility(View.VISIBLE);
	    	chengjiview.setText(chengjiNoStr);
	    }
	    if(myApp.getKaoqinNo()>0){
	    	qiandaoview.setVisibility(View.VISIBLE);
	    	qiandaoview.setText(kaoqinNoStr);
	    }

		// Registering in onStart pairs with recDestroy in onStop, and the null check in recInit
		// keeps a repeated onStart from registering twice.
		recInit();
	    initMaxContent();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private BroadcastReceiver rec = null;

	/**
	 * Only an intent whose back extra equals "1" triggers a refresh; comparing from the literal
	 * side keeps a missing extra from throwing.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String back = intent.getStringExtra("back");
			if ("1".equals(back)) {
				
				MyApp myApp = (MyApp) (MessageFragment.this.getActivity()).getApplicationContext();
			    
			    String xuexiaoNoStr = String.valueOf(myApp.getXuexiaoNo());
			    String zuoyeNoStr = String.valueOf(myApp.getZuoyeNo());
			    String chengjiNoStr = String.valueOf(myApp.getChengjiNo());
			    String kaoqinNoStr = String.valueOf(myApp.getKaoqinNo());
				
				
			    // Each category opens its own MsgDao and closes it right after, re-reading the
			    // newest content only for categories whose counter is positive.
			    if(myApp.getXuexiaoNo()>0){
			    	xuexiaoview.setVisibility(View.VISIBLE);
			    	xuexiaoview.setText(xuexiaoNoStr);
			    	
			    	MsgDao msgDao = new MsgDao(getActivity());
		    		xuexiaoStr = msgDao.getMaxContent(phone ,Types[0]);
		    		msgDao.close();
			    	xuexiaojj.setText(xuexiaoStr);
			    	
			    }
			    if(myApp.getZuoyeNo()>0){
			    	zuoyeview.setVisibility(View.VISIBLE);
			    	zuoyeview.setText(zuoyeNoStr);
			    	
			    	MsgDao msgDao = new MsgDao(getActivity());
		    		zuoyeStr = msgDao.getMaxContent(phone, Types[1]);
		    		msgDao.close();
			    	zuoyejj.setText(zuoyeStr);
			    	
			    }
			    if(myApp.getChengjiNo()>0){
			    	chengjiview.setVisibility(View.VISIBLE);
			    	chengjiview.setText(chengjiNoStr);
			    	
			    	MsgDao msgDao = new MsgDao(getActivity());
			    	chengjiStr = msgDao.getMaxContent(phone , Types[2]);
		    		msgDao.close();
			    	chengjijj.setText(chengjiStr);
			    	
			    }
			    if(myApp.getKaoqinNo()>0){
			    	qiandaoview.setVisibility(View.VISIBLE);
			    	qiandaoview.setText(kaoqinNoStr);
			    	
			    	MsgDao msgDao = new MsgDao(getActivity());
			    	qiandaoStr = msgDao.getMaxContent(phone , Types[3]);
		    		msgDao.close();
			    	qiandaojj.setText(qiandaoStr);
			    }
			}
		}
	}

	private void recInit() {
		if (rec == null) {
			rec = new MyBroadcastReceiver();
			IntentFilter ift = new IntentFilter();
			ift.addAction("org.load.action.MSG");
			this.getActivity().registerReceiver(rec, ift);
		}
	}

	private void recDestroy() {
		if (rec != null) {
			this.getActivity().unregisterReceiver(rec);
			// Clearing rec lets recInit register a fresh receiver on the next onStart.
			rec = null;
		}
	}

	private void findView() {
		// The title views are looked up inside the title_bar1 container, scoping the search to
		// that bar.
		titleView_V6 = mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.titleview_V6);
		titleView = (TextView) mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.title_text);
		leftBtn = (TextView) mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.left_btn);
		rightBtn = (TextView) mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.right_btn);
		xuexiaoBtn = mBaseView.findViewById(R.id.ll_xuexiao);
		zuoyeBtn = mBaseView.findViewById(R.id.ll_zuoye);
		chengjiBtn = mBaseView.findViewById(R.id.ll_chengji);
		qiandaoBtn = mBaseView.findViewById(R.id.ll_qiandao);
		luntanBtn = mBaseView.findViewById(R.id.ll_luntan);
		xuexiaoview = (TextView) mBaseView.findViewById(R.id.xuexiaoNo);
		zuoyeview = (TextView) mBaseView.findViewById(R.id.zuoyeNo);
		chengjiview = (TextView) mBaseView.findViewById(R.id.chengjiNo);
		qiandaoview = (TextView) mBaseView.findViewById(R.id.qiandaoNo);
		xuexiaojj = (TextView) mBaseView.findViewById(R.id.xuexiaojj);
		zuoyejj = (TextView) mBaseView.findViewById(R.id.zuoyejj);
		chengjijj = (TextView) mBaseView.findViewById(R.id.chengjijj);
		qiandaojj = (TextView) mBaseView.findViewById(R.id.qiandaojj);
	}

	private void init() {
	    
		MyApp myApp = (MyApp) (this.getActivity()).getApplicationContext();
		isShowV6 = myApp.isShowV6();
		// phone is cached once here and used by every later preview query.
		phone = myApp.getPhone();
		
		titleView.setText(getString(R.string.message));
		leftBtn.setVisibility(View.INVISIBLE);
		rightBtn.setVisibility(View.INVISIBLE);
		
		xuexiaoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp myApp = (MyApp) (MessageFragment.this.getActivity()).getApplicationContext();
				// Zeroing the counter before leaving means onStart will not show this badge again
				// on return unless new messages have raised it.
				myApp.setXuexiaoNo(0);
				xuexiaoview.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(mBaseView.getContext(), Msg.class);
				// Index 0 matches Types[0], the same category this row previews.
				intent.putExtra("index", 0); 
				intent.putExtra("title", "学校通知");
				MessageFragment.this.startActivity(intent);
			}
		});

		zuoyeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp myApp = (MyApp) (MessageFragment.this.getActivity()).getApplicationContext();
				myApp.setZuoyeNo(0);
				zuoyeview.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(mBaseView.getContext(), Msg.class);
				intent.putExtra("index", 1); 
				intent.putExtra("title", "作业通知");
				MessageFragment.this.startActivity(intent);
			}
		});

		chengjiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp myApp = (MyApp) (MessageFragment.this.getActivity()).getApplicationContext();
				myApp.setChengjiNo(0);
				chengjiview.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(mBaseView.getContext(), Msg.class);
				intent.putExtra("index", 2); 
				intent.putExtra("title", "成绩通知");
				MessageFragment.this.startActivity(intent);
			}
		});

		qiandaoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp myApp = (MyApp) (MessageFragment.this.getActivity()).getApplicationContext();
				myApp.setKaoqinNo(0);
				qiandaoview.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(mBaseView.getContext(), Msg.class);
				intent.putExtra("index", 3); 
				intent.putExtra("title", "平安校园");
				MessageFragment.this.startActivity(intent);
			}
		});
		
		luntanBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mBaseView.getContext(), Luntan.class);
				MessageFragment.this.startActivity(intent);
			}
		});
	}
	
	/**
	 * Unlike the receiver, this fills all four previews whatever the counters are, using one
	 * MsgDao for the four queries.
	 */
	private void initMaxContent(){
		
		MsgDao msgDao = new MsgDao(this.getActivity());
		
		xuexiaoStr = msgDao.getMaxContent(phone , Types[0]);
		zuoyeStr = msgDao.getMaxContent(phone , Types[1]);
		chengjiStr = msgDao.getMaxContent(phone , Types[2]);
		qiandaoStr = msgDao.getMaxContent(phone , Types[3]);
		
		
		msgDao.close();
		
		
		xuexiaojj.setText(xuexiaoStr);
		zuoyejj.setText(zuoyeStr);
		
		chengjijj.setText(chengjiStr);
		qiandaojj.setText(qiandaoStr);
	}
	
	public static int px2dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Divides by the display density and adds 0.5 before truncating, which rounds positive
		// values to the nearest integer, e.g. 100 px at density 3 gives 33.33 + 0.5 = 33.83, so
		// 33.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// E.g. 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, truncated to 26.
		return (int) (dpValue * scale + 0.5f);
	}


}
