/*
 * Runs the message tab: a title bar, a two-slide swipeable banner with indicator dots, and six
 * notice rows shown by both a list and a grid from one shared list. onCreateView binds views and
 * builds rows once; each onStart copies the unread counters held by the application object into
 * rows 1 to 4, loads the newest stored text per category, registers the message broadcast and
 * starts a background fetch. The fetch thread saves new messages and posts message 1201, whose
 * handler repeats that refresh on the UI thread. onStop unregisters the broadcast.
 */
package com.bravirio.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravirio.adapter.CommonAdapter;
import com.bravirio.adapter.ViewHolder;
import com.bravirio.bean.Menu;
import com.bravirio.dao.MsgDao;
import com.bravirio.service.MainService;
import com.bravirio.tools.MyApp;
import com.bravirio.ui.Luntan;
import com.bravirio.ui.Msg;
import com.bravirio.ui.Xttz;
import com.bravirio.utils.DownLoadImage;
import com.bravirio.utils.ScreenUtils;
import com.zzr360.jxapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are looked up by position, and each row's tag equals its position, so the counter, click
 * and latest-text code all rely on the order rows are added in init.
 */
public class NewsFragment extends Fragment{

	private MyHandler myHandler;
	private MyApp myApp;
	private CommonAdapter<Menu> mAdapter;
	
	private View mBaseView;

	/**
	 * Read from the application in init and applied to the title bar on every onStart.
	 */
	private boolean isShowV6;
	
	private TextView titleView;
	private TextView leftBtn;
	private TextView rightBtn;
	private ListView listView;
	private GridView gridView;
	private List<Menu> mDatas;

	private ViewFlipper viewFlipper;
	private float startX;
	/**
	 * Index of the banner slide being shown, kept in step with the dot in topTag that has the
	 * stronger alpha.
	 */
	private int imgTag = 0;
	private List<View> topImageViews;
	private LinearLayout topTag;
	private View titleView_V6;

	//用户
	private String phone;
	private String sid;
	
	//消息类型
	private final String[] Types = {"'单条','表现','家长通知','健康教育','其他信息','通知','自发','组发','考勤'",
            "'作业布置'", "'成绩'", "'签到'"};
	
	//页面跳转对象信息
	private final Map<String, Class<?>> Cls = new HashMap<String, Class<?>>(){
		{
			// Row cls keys resolve here to the activity each click opens; a key missing from this
			// map would give a null target class.
			put("msg", Msg.class); 
			put("xttz", Xttz.class);
			put("lt", Luntan.class);
		}
	};
	
	//通知消息广播
	private BroadcastReceiver rec=null;
	
	/**
	 * The view is inflated without a parent, so layout params come only from the layout's own root
	 * attributes.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_news, null);
		
		myApp=((MyApp)getActivity().getApplicationContext());
		// Created on the thread running onCreateView, the UI thread, so messages posted from
		// getMsgByNet's worker thread are handled there.
		myHandler = new MyHandler(); //handler初始化
		
		// findView must run before init, because init writes to the views that findView looks up.
		findView();
		init();
		return mBaseView;
	}
	
	@Override
	public void onStop() { 
		super.onStop();
		//广播销毁  
		recDestroy();
	}

	@Override
	public void onStart(){
		super.onStart();
		
		//显示V6标识
		if(isShowV6) {
			// isShowV6 is set in init, which onCreateView has already run before the first
			// onStart.
			titleView_V6.setVisibility(View.VISIBLE);  
		}else{
			titleView_V6.setVisibility(View.GONE);
		}
		
		//消息通知更新
		Integer xuexiaoNo=myApp.getXuexiaoNo();
		Integer zuoyeNo=myApp.getZuoyeNo();
		Integer chengjiNo=myApp.getChengjiNo();
		Integer kaoqinNo=myApp.getKaoqinNo();
		// A negative counter leaves the row's current number unchanged; rows 1 to 4 are school,
		// homework, grades and attendance, in that order.
		if(xuexiaoNo>=0){mDatas.get(1).setNum(xuexiaoNo);}
		if(zuoyeNo>=0){mDatas.get(2).setNum(zuoyeNo);}
		if(chengjiNo>=0){mDatas.get(3).setNum(chengjiNo);}
		if(kaoqinNo>=0){mDatas.get(4).setNum(kaoqinNo);}
		//注册广播
		recInit();
		//最新消息
		initMaxContent();
		// mAdapter holds the adapter assigned last in init, the grid's one.
		mAdapter.notifyDataSetChanged();
		//获取最新消息数据
		getMsgByNet();
	}
	
	public void onDetach(){
		super.onDetach();
	}
	
	//广播接收
	private void recInit() {
		// The null check keeps a second onStart from registering twice. recDestroy in onStop
		// clears rec so the next onStart registers again.
		if (rec == null) {
			rec = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("org.load.action.MSG");
			// Only broadcasts with this action reach MyBroadcastReceiver, and only while the
			// fragment is between onStart and onStop.
			getActivity().registerReceiver(rec, filter);
		}
	}
 
	//广播销毁  
	private void recDestroy() {
		if (rec != null) {
			getActivity().unregisterReceiver(rec);
			rec = null;
		}
	}
	
	//控件绑定
	private void findView(){
		// The title views sit inside the included title bar, so each is found through that
		// container.
		titleView_V6 = mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.titleview_V6);
		titleView = (TextView) mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.title_text);
		leftBtn = (TextView) mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.left_btn);
		rightBtn = (TextView) mBaseView.findViewById(R.id.title_bar1).findViewById(R.id.right_btn);
		
		listView=(ListView)mBaseView.findViewById(R.id.news_listview);
		gridView=(GridView)mBaseView.findViewById(R.id.news_gridview);
		viewFlipper = (ViewFlipper) mBaseView.findViewById(R.id.viewflipper);
		topTag = (LinearLayout) mBaseView.findViewById(R.id.imgTitle);
	}
	
	//控件初始化
	private void init(){
		//参数设置
		isShowV6=myApp.isShowV6();
		phone=myApp.getPhone();
		sid = myApp.getSid();
		
		//全局控件
		titleView.setText(getString(R.string.message));
		leftBtn.setVisibility(View.INVISIBLE);
		rightBtn.setVisibility(View.INVISIBLE);
		
		//轮播广告
		topImageViews = new ArrayList<>();
		RelativeLayout topImageView=null;
		// The first slide's image address is built from the school id, and its caption is the
		// school name.
		final String surl = "http://photos.example/school_0/client/photo/"+sid+".gif";
		topImageView= createLbView(mBaseView.getContext(), 0, R.drawable.gg1, surl,myApp.getSidname());
		topImageViews.add(topImageView);
		viewFlipper.addView(topImageView);
		
		// The second slide gets no address or caption, so it keeps the bundled default image.
		topImageView = createLbView(mBaseView.getContext(), 1, R.drawable.gg1, "","");
		topImageViews.add(topImageView);
		viewFlipper.addView(topImageView);
		// createLbView added one dot per slide; the dot for slide 0 starts at alpha 150 and the
		// rest stay at 50.
		topTag.getChildAt(imgTag).setBackgroundResource(R.drawable.yuanjiao_5);
		topTag.getChildAt(imgTag).getBackground().setAlpha(150);
		
		//轮播图片触摸监听
		viewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Two slides give indices 0 and 1; this value has to match the number of dots
				// added in init.
				int tagMax=1;
				switch (event.getAction())
				  {                  
				    case MotionEvent.ACTION_DOWN:
				    	// Stops the parent from taking the horizontal drag, so the swipe reaches
				    	// the flipper; it is released on ACTION_UP.
				    	mBaseView.getParent().requestDisallowInterceptTouchEvent(true);
				    	startX = event.getX();  
				        break;  
				    case MotionEvent.ACTION_MOVE:  
				    	Log.d("==移动==", String.valueOf(event.getX()));
				    	break;  
				    case MotionEvent.ACTION_UP:  
				    	if (event.getX() > startX) {  
				    		viewFlipper.setInAnimation(mBaseView.getContext(), R.anim.in_leftright);  
				    		viewFlipper.setOutAnimation(mBaseView.getContext(), R.anim.out_leftright);
							viewFlipper.showNext();  
				    		// The index wraps around: at 1, a right swipe shows the next slide and
				    		// goes back to 0; at 0, a left swipe goes to 1.
				    		if (imgTag < tagMax) {  
				    			imgTag = imgTag + 1;  
				    		} else if (imgTag == tagMax) {  
				    			imgTag = 0;  
				    		}
				    		// Every dot is dimmed first, then only the current one is brightened,
				    		// so exactly one dot stands out.
				    		for(int i=0;i<=tagMax;i++){
				    			topTag.getChildAt(i).setBackgroundResource(R.drawable.yuanjiao_5);
				    			topTag.getChildAt(i).getBackground().setAlpha(50);
				    		}
				    		topTag.getChildAt(imgTag).setBackgroundResource(R.drawable.yuanjiao_5);
				    		topTag.getChildAt(imgTag).getBackground().setAlpha(150);
				    	} else if (event.getX() < startX) {  
				    		viewFlipper.setInAnimation(mBaseView.getContext(), R.anim.in_rightleft);  
				    		viewFlipper.setOutAnimation(mBaseView.getContext(), R.anim.out_rightleft);
							viewFlipper.showPrevious();  
				    		if (imgTag > 0) {  
				    			imgTag = imgTag - 1;  
				    		} else if (imgTag == 0) {  
				    			imgTag = tagMax;  
				    		}   
				    		for(int i=0;i<=tagMax;i++){
				    			topTag.getChildAt(i).setBackgroundResource(R.drawable.yuanjiao_5);
				    			topTag.getChildAt(i).getBackground().setAlpha(50);
				    		}
				    		topTag.getChildAt(imgTag).setBackgroundResource(R.drawable.yuanjiao_5);
				    		topTag.getChildAt(imgTag).getBackground().setAlpha(150);
				    	} 
				    	mBaseView.getParent().requestDisallowInterceptTouchEvent(false); 
				        break;  
				    default:  
				        break;  
				}
				// Returning true takes in the whole gesture, so the flipper gets no click events
				// of its own.
				return true;
			}
		});
		
		//新闻列表
		mDatas = new ArrayList<>();
		// Menu arguments, judging by the getters used below: tag, background, icon, title, preview
		// text, unread count, target key.
		mDatas.add(new Menu(0,R.drawable.news_menu_bg1,R.drawable.axxtz,"系统通知","系统通知",0,"xttz"));
		mDatas.add(new Menu(1,R.drawable.news_menu_bg1,R.drawable.axttz,"学校通知","暂无通知",0,"msg"));
		mDatas.add(new Menu(2,R.drawable.news_menu_bg1,R.drawable.azuoye,"作业通知","暂无通知",0,"msg"));
		mDatas.add(new Menu(3,R.drawable.news_menu_bg1,R.drawable.achengjitz,"成绩通知","暂无通知",0,"msg"));
		mDatas.add(new Menu(4,R.drawable.news_menu_bg1,R.drawable.apingan,"平安校园","暂无通知",0,"msg"));
		mDatas.add(new Menu(5,R.drawable.news_menu_bg1,R.drawable.aluntan,"家校论坛","想说点什么戳这里",0,"lt"));
		// The list and the grid get separate adapters that share mDatas, so changing a row affects
		// both.
		listView.setAdapter(mAdapter=new CommonAdapter<Menu>(mBaseView.getContext(), mDatas, R.layout.item_menu){
			@Override
			public void convert(ViewHolder helper, final Menu item) {
				helper.setBackgroundRes(R.id.menu_bg, item.getBg());
				helper.setImageResource(R.id.pic, item.getPic());
				helper.setText(R.id.title, item.getTitle());
				// A count of 0 or less hides the badge; the text is still set so a reused view
				// never shows an old number.
				if(item.getNum()>0){
					helper.setText(R.id.num, String.valueOf(item.getNum()));
					helper.setVisible(R.id.num, true);
				}else{
					helper.setText(R.id.num, String.valueOf(item.getNum()));
					helper.setVisible(R.id.num, false);
				}
				helper.setText(R.id.jj, item.getJj());
				
				helper.getConvertView().setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// For rows 1 to 4 only the application counter is reset, and the row
						// itself changes when the counters are next copied in. Rows 0 and 5 are
						// cleared directly in mDatas.
						switch(item.getTag()){
						case 1:
							myApp.setXuexiaoNo(0);
							break;
						case 2:
							myApp.setZuoyeNo(0);
							break;
						case 3:
							myApp.setChengjiNo(0);
							break;
						case 4:
							myApp.setKaoqinNo(0);
							break;
						default:
							mDatas.get(item.getTag()).setNum(0);
							break;
						}
						
						// The target activity gets the row's position and title as extras.
						Intent intent = new Intent(mBaseView.getContext(),Cls.get(item.getCls()));
						intent.putExtra("index", item.getTag());
						intent.putExtra("title", item.getTitle());
						startActivity(intent);
					}
				});
			}
		});
		// Same binding and click handling as the list adapter, and this assignment leaves mAdapter
		// pointing at the grid adapter.
		gridView.setAdapter(mAdapter=new CommonAdapter<Menu>(mBaseView.getContext(), mDatas, R.layout.item_menu){
			@Override
			public void convert(ViewHolder helper, final Menu item) {
				helper.setBackgroundRes(R.id.menu_bg, item.getBg());
				helper.setImageResource(R.id.pic, item.getPic());
				helper.setText(R.id.title, item.getTitle());
				if(item.getNum()>0){
					helper.setText(R.id.num, String.valueOf(item.getNum()));
					helper.setVisible(R.id.num, true);
				}else{
					helper.setText(R.id.num, String.valueOf(item.getNum()));
					helper.setVisible(R.id.num, false);
				}
				helper.setText(R.id.jj, item.getJj());
				
				helper.getConvertView().setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						switch(item.getTag()){
						case 1:
							myApp.setXuexiaoNo(0);
							break;
						case 2:
							myApp.setZuoyeNo(0);
							break;
						case 3:
							myApp.setChengjiNo(0);
							break;
						case 4:
							myApp.setKaoqinNo(0);
							break;
						default:
							mDatas.get(item.getTag()).setNum(0);
							break;
						}
						
						Intent intent = new Intent(mBaseView.getContext(),Cls.get(item.getCls()));
						intent.putExtra("index", item.getTag());
						intent.putExtra("title", item.getTitle());
						startActivity(intent);
					}
				});
			}
		});
	}

	//各类通知的最新消息内容
	private void initMaxContent(){
		MsgDao msgDao = new MsgDao(mBaseView.getContext());
		// Rows 1 to 4 are paired with Types[0] to Types[3]; for example i=2 queries the homework
		// type string for the homework row. Each Types entry is a list of quoted values, so
		// several message kinds can fall under one row.
		for(int i=1;i<=4;i++){
			String maxContent = msgDao.getMaxContent(phone, Types[i-1]);
			// A category with no stored message keeps its placeholder preview text.
			if(maxContent!=null && maxContent.length()>0) mDatas.get(i).setJj(maxContent);
		}
		msgDao.close();
	}
	
	/**
	 * 轮播滚动条创建
	 * @param context 上下文
	 * @param tag 轮播序号
	 * @param imgRes 默认图片资源
	 * @param imgUrl 网络图片地址
	 * @param title 标题
	 * @return 轮播视图
	 */
	private RelativeLayout createLbView(Context context, int tag, int imgRes, String imgUrl, String title) {
		
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		relativeLayout.setTag(tag);
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Any positive imgRes shows the same built-in drawable; the download below replaces it
		// when an address is given.
		if(imgRes>0) imageView.setImageResource(R.drawable.gg1);
		if(imgUrl!=null && imgUrl.length()>0) {
			// The address is stored as the image view's tag alongside starting the download.
			imageView.setTag(imgUrl);
			DownLoadImage task = new DownLoadImage(imageView, context, R.drawable.gg1);
			task.execute(imgUrl);
		}
		relativeLayout.addView(imageView);
		
		TextView textView1 = new TextView(context);
		// The caption is 20dp high, sits at the bottom-left of the slide and is drawn in red.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtils.dp2px(context, 20));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textView1.setLayoutParams(layoutParams);
		textView1.setTextColor(Color.RED);
		textView1.setText(title);
		textView1.setPadding(20, 0, 0, 0);
		relativeLayout.addView(textView1);
		
		TextView textView = new TextView(context);
        // Each call also adds a 10dp dot to topTag as a side effect, so the dot's index in topTag
        // matches the order the slides were created in.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ScreenUtils.dp2px(context, 10), ScreenUtils.dp2px(context, 10));
        textView.setLayoutParams(layoutParams1);
        layoutParams1.setMargins(5, 0, 0, 0);
        textView.setBackgroundResource(R.drawable.yuanjiao_5);
        textView.getBackground().setAlpha(50);
        textView.setTag(tag);
        topTag.addView(textView);
		
		return relativeLayout;
	}
	
	//初始化数据
	private void getMsgByNet(){
		new Thread(){					
			public void run(){
				// The thread may outlive the fragment's activity, so it uses the application.
				SharedPreferences spf = myApp.getSharedPreferences("jxuser",Context.MODE_PRIVATE);
				// The saved id high-water mark is stored under the phone number as its key, so
				// each phone keeps its own mark.
				String phone = spf.getString("phone", "");
				String usid = spf.getString("usid", "");
				Long ifxx = spf.getLong(phone, 0);
				MsgDao msgDao = new MsgDao(mBaseView.getContext());
				
				//1.获取最新消息数据
		    	String str = MainService.getMsg(phone, usid, ifxx);
		    	
		    	//2.存表并更新IF标志
		    	if(str.equals("")||str.length()<=0) {
		    		msgDao.close();
		    		return;
		    	}
		    	msgDao.addMsg(str,myApp);
		    	// The largest stored id is read back after the insert. For example, a mark of 120
		    	// and a new maximum of 135 stores 135, and the next fetch passes 135.
		    	Long l = msgDao.getMaxId(usid, phone);
		    	msgDao.close();
		    	if(l>ifxx){
		    		//存储用户
		    		spf = myApp.getSharedPreferences("jxuser",Context.MODE_PRIVATE);
		    		SharedPreferences.Editor editor = spf.edit();  
		    		editor.putLong(phone, l);
		    		editor.commit();
		    	}
		    	
		    	//3.通知更新UI
		    	myHandler.sendEmptyMessage(1201);
			}
		}.start();
	}
	
	//消息接收器
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String back = intent.getStringExtra("back");
			// Only a broadcast whose back extra is "1" refreshes the rows; any other value is
			// ignored.
			if (back.equals("1")) {
				Integer xuexiaoNo=myApp.getXuexiaoNo();
				Integer zuoyeNo=myApp.getZuoyeNo();
				Integer chengjiNo=myApp.getChengjiNo();
				Integer kaoqinNo=myApp.getKaoqinNo();
				if(xuexiaoNo>=0){mDatas.get(1).setNum(xuexiaoNo);}
				if(zuoyeNo>=0){mDatas.get(2).setNum(zuoyeNo);}
				if(chengjiNo>=0){mDatas.get(3).setNum(chengjiNo);}
				if(kaoqinNo>=0){mDatas.get(4).setNum(kaoqinNo);}
				//最新消息
				initMaxContent();
				mAdapter.notifyDataSetChanged();
			} 
		}
    }
	
	//处理事件
	class MyHandler extends Handler{
		public MyHandler() {}
		/**
		 * The Looper constructor binds the handler to a chosen thread's queue instead of the one
		 * that creates it.
		 */
		public MyHandler(Looper L) { super(L); }
	    @Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			// 1201 is sent only by getMsgByNet after it saves messages; this case repeats the
			// counter copy and latest-text load from onStart.
			case 1201:
				Integer xuexiaoNo=myApp.getXuexiaoNo();
				Integer zuoyeNo=myApp.getZuoyeNo();
				Integer chengjiNo=myApp.getChengjiNo();
				Integer kaoqinNo=myApp.getKaoqinNo();
				if(xuexiaoNo>=0){mDatas.get(1).setNum(xuexiaoNo);}
				if(zuoyeNo>=0){mDatas.get(2).setNum(zuoyeNo);}
				if(chengjiNo>=0){mDatas.get(3).setNum(chengjiNo);}
				if(kaoqinNo>=0){mDatas.get(4).setNum(kaoqinNo);}
				//最新消息
				initMaxContent();
				mAdapter.notifyDataSetChanged();
				break;
			}
	    }
	}
	
}
