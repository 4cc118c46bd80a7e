/*
 * Lists system notices for the current user in pages of 10, fetched by MainService on worker
 * threads and handed to the main thread through MyHandler, so the shared mDatas list and the
 * adapter change only there. onCreate starts the first load when the network is available; the
 * first result creates the adapter and later ones refresh it. loadMore fetches the next page after
 * a pause and then sends a second message. That message re-enables the footer button, restores the
 * scroll position and shows whether more may exist. Tapping a row opens XttzXx with that notice's
 * title and body.
 */
package com.bravirio.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirio.adapter.CommonAdapter;
import com.bravirio.adapter.ViewHolder;
import com.bravirio.bean.XttzVo;
import com.bravirio.service.MainService;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.NetWorkUtils;
import com.zzr360.jxapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Xttz extends Chenjin implements AbsListView.OnScrollListener{
	private TextView titleView;
	private TextView leftbtn;
	private TextView rightbtn;
	private View titleView_V6;
	private boolean isShowV6;
	
	private Long usid;
	private View loadMoreView;
	private Button loadMoreButton;
	// 最后一个可见的item
    private int visibleLastIndex = 0;   
    // 当前窗口可见项总数
    private int visibleItemCount;
    private CommonAdapter<XttzVo> mAdapter;
    private ListView mListView;
    private List<XttzVo> mDatas; 
    /**
     * Page size for each request; a page shorter than this is taken to mean there are no more
     * notices.
     */
    private int pagesize = 10;
    private ProgressDialog pdialog;
	/**
	 * Last array parsed by loadData, written on the worker thread and read in LOAD_FINISHED; a
	 * fetch that throws before parsing leaves the previous page's array here.
	 */
	private JSONArray jsonArray;
    private Handler myHandler; 
    private static final int DATA_LOADED_FINISHED = 1000;
    private static final int LOAD_FINISHED = 1111;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xttz);
		// Created on the main thread, so the no-argument constructor binds it to the main Looper
		// and every handled message may touch views.
		myHandler = new MyHandler();
		findview();
		init();
		// Without a network no load starts, so no dialog is shown and the adapter is not created.
		if (NetWorkUtils.isNetworkAvailable(this)) {
			pdialog = ProgressDialog.show(Xttz.this, null, "加载中，请稍后……");
            new Thread(){
                public void run()
                {
                	loadData(0);
                }
            }.start();
        }

	}
	private void findview() {
		titleView_V6 = findViewById(R.id.titleview_V6);
		titleView=(TextView) findViewById(R.id.title_text);
		leftbtn=(TextView) findViewById(R.id.left_btn);
		rightbtn=(TextView) findViewById(R.id.right_btn);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		mListView=(ListView) findViewById(R.id.xttzlistview);
		// The footer sits after the data rows, at the position equal to the data count.
		mListView.addFooterView(loadMoreView);
		mListView.setOnScrollListener(this);
	}
	private void init() {
		// 获取全局的用户信息
		MyApp myApp = (MyApp) getApplicationContext();
		isShowV6 = myApp.isShowV6();
		usid = Long.valueOf(myApp.getUsid());
		
		titleView.setText("系统通知");
		leftbtn.setText("返回");
		rightbtn.setVisibility(View.INVISIBLE);
		leftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Xttz.this.finish();
			}
		});
	    loadMoreButton.setText("加载更多");
		mDatas = new ArrayList<XttzVo>();
	}


	private void initAdapter() {
		mListView.setAdapter(mAdapter = new CommonAdapter<XttzVo>(getApplicationContext(), mDatas, R.layout.item_xttz)
		{
			@Override
			public void convert(ViewHolder helper, final XttzVo item) {
			
					helper.setText(R.id.title, "标题："+item.getTitle());
					helper.setText(R.id.auter, "发送人："+item.getName());
					helper.setText(R.id.time, "时间:"+item.getStime());
					helper.getConvertView().setOnClickListener(new View.OnClickListener() {  //因为ListView无OnItemClickListener方法，只能在child view中添加点击事件
							@Override
							public void onClick(View v) {
									Intent intent = new Intent(Xttz.this, XttzXx.class);
									intent.putExtra("title", item.getTitle());
									intent.putExtra("info", item.getInfo());
									startActivity(intent);
							}
						});
					}
		});
	}
	
	/**
	 * 刷新数据
	 */
	private void loadData(int firstResult) {
		// Rows are gathered in a local list so the worker thread never touches mDatas; the handler
		// appends them on the main thread.
		List<XttzVo> page = new ArrayList<XttzVo>();
		try {
			String jsonArr = MainService.getXttz(usid, firstResult, pagesize);
			if (!jsonArr.equals("") && jsonArr.length() > 0) {
				jsonArray = new JSONArray(jsonArr);
				if (!jsonArray.equals("") && jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						XttzVo xttzVo = new XttzVo();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
							xttzVo.setId(jsonObject.getLong("id"));
							xttzVo.setUid(jsonObject.getLong("uid"));
							xttzVo.setTitle(jsonObject.getString("title"));
							xttzVo.setName(jsonObject.getString("name"));
							xttzVo.setGid(jsonObject.getLong("gid"));
							xttzVo.setSendID(jsonObject.getLong("sendID"));

							xttzVo.setInfo(jsonObject.getString("info"));
							xttzVo.setStime(jsonObject.getString("stime"));
							page.add(xttzVo);
					}
				} 
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		myHandler.obtainMessage(DATA_LOADED_FINISHED, page).sendToTarget();
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (isShowV6) {
			titleView_V6.setVisibility(View.VISIBLE);
		} else {
			titleView_V6.setVisibility(View.GONE);
		}
	}

	/*   
     * 滚动页面式调用：   
     * firstVisibleItem：当前页面第一个元素的位置   
     * visibleItemCount：当前页面可见元素的个数   
     * totalItemCount：  ListView中总共元素的个数 
     */  
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;   
        // For example, first visible 3 with 8 visible gives a last index of 10.
        visibleLastIndex = firstVisibleItem+visibleItemCount-1;  
	}
	/*   
     * scrollState表示当前的滚动状态   
     * 三个状态：   
     * OnScrollListener.SCROLL_STATE_FLING       表示用户在手指离开屏幕之前，由于用力滑了一下，视图仍然依靠惯性继续滑动   
     * OnScrollListener.SCROLL_STATE_IDLE        视图已经停止滑动   
     * OnScrollListener.SCROLL_STATE_TOUCH_SCROLL   手指没有离开屏幕，但视图正在滑动   */  
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    int itemsLastIndex = mAdapter.getCount()-1;    //数据集最后一项的索引   
        int lastIndex = itemsLastIndex+1;             //加上底部的loadMoreView项 
        // With 10 loaded rows the footer is at position 10, so this fires when the list stops with
        // the footer as the last visible item; it only logs.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex){   
            Log.i("LOADMORE", "正在加载...");  
        }  
	}
	public void loadMore(View view){
		loadMoreButton.setText("正在加载...");
		loadMoreButton.setClickable(false);
        new Thread(){   
            public void run(){    
                try {   
                    Thread.sleep(1000); 
                	// The loaded count is passed as firstResult, so after a full first page of 10
                	// the next request asks from 10.
                	loadData(mAdapter.getCount());
                } catch (Exception e) {    
                    e.printStackTrace();   
                    return;   
                }finally{
                	// Sent from the same thread after loadData's DATA_LOADED_FINISHED message, so
                	// the handler appends the page before it refreshes and repositions the list;
                	// it is sent even when the fetch fails.
                	myHandler.sendEmptyMessage(LOAD_FINISHED);
                }
            }   
        }.start(); 
	}
	class MyHandler extends Handler {
		public MyHandler() {
        }
       
        public MyHandler(Looper L) {
            super(L);
        }
       
        // 接收并处理消息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 此处可以更新UI
            switch (msg.what) {
            case DATA_LOADED_FINISHED:
            	if(pdialog!=null)
            		pdialog.dismiss();
            	// 新的一页在主线程加入列表
            	mDatas.addAll((List<XttzVo>) msg.obj);
 				// 初始化adapter
            	if (mAdapter == null) {
            		initAdapter();
            	} else {
            		mAdapter.notifyDataSetChanged();
            	}
    			break;
            case LOAD_FINISHED:
            	// 关闭窗口     
            	if(pdialog!=null)
            		pdialog.dismiss();
            	loadMoreButton.setClickable(true);
            	//刷新ListView中的数据   
            	mAdapter.notifyDataSetChanged(); 
            	// Restores the first visible row from before loading, e.g. last index 10 with 8
            	// visible gives 3, so appended rows appear below without a jump.
            	mListView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
            	// A page of at least pagesize rows suggests more may follow; a shorter page, or no
            	// parsed page yet, shows that nothing more is available.
            	if (jsonArray!=null&&jsonArray.length() >= pagesize) {
                	loadMoreButton.setText("加载更多");  
                } else {  
                	loadMoreButton.setText("暂无更多"); 
                }
            	break;
            default:
            	break;
            }
        }
	}
}
