/*
 * Shows one category of stored messages for the signed-in phone as a paged list, ten rows at a
 * time. init reads the category from the launching intent, shows a progress dialog and builds the
 * first page's adapter on a worker thread, and MyHandler then attaches it on the main thread.
 * Tapping the footer fetches the next page on another thread into the shared items field, and
 * MyHandler appends it. A broadcast whose back extra is 1 rebuilds the first page when the app's
 * unread counter for this screen's title is above zero, then clears that counter.
 */
package com.bravirio.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravirio.adapter.MsgViewAdapter;
import com.bravirio.dao.MsgDao;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.PopupWindowUtils;
import com.zzr360.jxapp.R;

import java.util.List;
import java.util.Map;

public class Msg extends Chenjin implements OnScrollListener {

	private ListView listView;// 能加载更多的ListView
	private View loadMoreView;
	private Button loadMoreButton;
	private MsgViewAdapter adapter;// 核心的BaseAdapter
	private Handler myHandler;
	/**
	 * Absolute list position of the last visible row, footer included; it is set in onScroll and
	 * used after a page is appended to keep the same top row.
	 */
	private int visibleLastIndex = 0;// 最后的可视项索引
	private int visibleItemCount;// 当前窗口可见项总数
	/**
	 * Page fetched by loadData on the worker thread and read by MyHandler when message 1112
	 * arrives, which is only sent after loadData has filled it.
	 */
	private List<Map<String, Object>> items = null;
	/**
	 * Rows per page and the end test: a page with fewer rows than this means no more data is left.
	 */
	private int pagesize = 10;

	private int index;
	private String title, type, phone;

	private BroadcastReceiver rec = null;

	/**
	 * Quoted, comma-separated type lists picked by the intent's index extra minus one; index 1
	 * covers nine types and each other index covers one.
	 */
	private final String Types[] = {
			"'单条','表现','家长通知','健康教育','其他信息','通知','自发','组发','考勤'", "'作业布置'",
			"'成绩'", "'签到'" };

	private TextView titleView, leftbtn, rightbtn;
	private View titleView_V6;
	private boolean isShowV6;
	private ProgressDialog pdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.msg);

		// Built on the main thread, so its messages run there and may touch views.
		myHandler = new MyHandler();

		findview();
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered only in onDestroy; the null check stops a second
		// registration each time the activity starts again.
		recInit();

		if (isShowV6) {
			titleView_V6.setVisibility(View.VISIBLE);
		} else {
			titleView_V6.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recDestroy();
	}

	private void recInit() {
		if (rec == null) {
			rec = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("org.load.action.MSG");
			registerReceiver(rec, filter);
		}
	}

	private void recDestroy() {
		if (rec != null) {
			unregisterReceiver(rec);
			rec = null;
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Before the first load ends there is no list yet; that load reads the new rows.
			if (intent.getStringExtra("back").equals("1") && adapter != null) {
				MyApp myApp = (MyApp) getApplicationContext();
				// Each block rebuilds only when this screen's title matches and its counter is
				// positive; zeroing the counter means a repeated broadcast does not rebuild again.
				if (myApp.getXuexiaoNo() > 0 && title.equals("学校通知")) {
					myApp.setXuexiaoNo(0);
					adapter.notifyDataSetInvalidated();
					// initAdapter replaces adapter with a fresh first page, so the new object must
					// be set on the list, and rows added with 加载更多 are dropped.
					initAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

				if (myApp.getZuoyeNo() > 0 && title.equals("作业通知")) {
					myApp.setZuoyeNo(0);
					adapter.notifyDataSetInvalidated();
					initAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

				if (myApp.getChengjiNo() > 0 && title.equals("成绩通知")) {
					myApp.setChengjiNo(0);
					adapter.notifyDataSetInvalidated();
					initAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

				if (myApp.getKaoqinNo() > 0 && title.equals("平安校园")) {
					myApp.setKaoqinNo(0);
					adapter.notifyDataSetInvalidated();
					initAdapter();
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	private void findview() {
		titleView_V6 = this.findViewById(R.id.titleview_V6);
		titleView = (TextView) this.findViewById(R.id.title_text);
		leftbtn = (TextView) this.findViewById(R.id.left_btn);
		rightbtn = (TextView) this.findViewById(R.id.right_btn);

		// 实例化底部布局
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView
				.findViewById(R.id.loadMoreButton);

		listView = (ListView) this.findViewById(R.id.msgview);
	}

	private void init() {
		SharedPreferences sp = this.getSharedPreferences("jxuser",
				Context.MODE_PRIVATE);
		phone = sp.getString("phone", "");
		Intent intent = this.getIntent();
		index = intent.getIntExtra("index", 0);
		title = intent.getStringExtra("title");
		// Callers must pass index 1 to 4.
		type = Types[index - 1];

		MyApp myApp = (MyApp) this.getApplicationContext();
		isShowV6 = myApp.isShowV6();

		titleView.setText(title);
		leftbtn.setText("返回");
		rightbtn.setVisibility(View.INVISIBLE);

		leftbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Msg.this.finish();
			}
		});

		loadMoreButton.setText("加载更多");

		// The footer takes one extra list position after the data rows, which onScrollStateChanged
		// counts on.
		listView.addFooterView(loadMoreView);// 设置列表底部视图

		listView.setOnScrollListener(this);// 添加滑动监听

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> map = (Map<String, Object>) adapter
						.getItem(position);
				PopupWindowUtils.popupWindowCopy(Msg.this, view, map, position,
						adapter);
				return false;
			}
		});

		pdialog = ProgressDialog.show(this, null, "加载中，请稍后……");

		// The first query runs off the main thread; only the handler, on message 1111, attaches
		// the adapter and closes the dialog.
		new Thread() {
			public void run() {
				initAdapter();
				myHandler.sendEmptyMessage(1111);
			}
		}.start();
	}

	private void initAdapter() {
		MsgDao dao = new MsgDao(this);
		// Offset 0 and pagesize give the first page; the dao is closed after the adapter has been
		// given the list.
		List<Map<String, Object>> mapList = dao.getPageItems(phone, type, 0, pagesize);

		adapter = new MsgViewAdapter(this, mapList);
		dao.close();

		// For example 7 rows is below 10, so the footer reads 无更多数据 at once.
		if (mapList.size() < pagesize) {
			// 没有更多数据
			loadMoreButton.setText("无更多数据");
		}
	}

	/**
	 * 监听拖到的位置
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For firstVisibleItem 3 and 5 visible rows this is 7.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * 监听滚动状态
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		// With 10 data rows the footer sits at position 10, so reaching it means visibleLastIndex
		// is 10.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			// Reaching the footer only logs; pages are added only through loadMore.
			Log.i("LOADMORE", "正在加载...");
		}
	}

	/**
	 * 监听底部点击
	 */
	public void loadMore(View v) {
		loadMoreButton.setText("正在加载...");

		new Thread() {
			public void run() {
				try {
					// The footer keeps showing 正在加载... through this wait and the query until
					// MyHandler resets it.
					Thread.sleep(1000);// 线程休眠1秒钟
					// If the wait or the query throws, the trace is printed and message 1112 is
					// not sent.
					loadData();// 加载更多数据
					myHandler.sendEmptyMessage(1112);// 表示更新数据
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 加载更多数据，本方法在后台线程中执行
	 */
	private void loadData() {
		// The number of rows already shown is the offset of the next page; with 20 rows loaded it
		// asks for rows 20 to 29.
		int count = adapter.getCount();
		MsgDao dao = new MsgDao(this);
		items = dao.getPageItems(phone, type, count, pagesize);
		for (Map<String, Object> item : items) {
			// Each listed field is stored back as text; a missing value becomes the string null.
			item.put("msgid", String.valueOf(item.get("msgid")));
			item.put("content", String.valueOf(item.get("content")));
			item.put("stime", String.valueOf(item.get("stime")));
			item.put("stuname", String.valueOf(item.get("stuname")));
			item.put("pic", String.valueOf(item.get("pic")));
			item.put("file", String.valueOf(item.get("file")));
		}
		dao.close();
	}

	class MyHandler extends Handler {
		public MyHandler() {
			super();
		}

		public MyHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1111) {// 首次加载完成
				pdialog.dismiss();
				listView.setAdapter(adapter);
			} else if (msg.what == 1112) {
				// 新的一页在主线程加入列表
				for (Map<String, Object> item : items) {
					adapter.addItem(item);
				}
				adapter.notifyDataSetChanged();
				// visibleLastIndex - visibleItemCount + 1 equals the first visible position, so
				// the view stays put: 7 - 5 + 1 = 3.
				listView.setSelection(visibleLastIndex - visibleItemCount + 1);// 设置选中项

				// A full page keeps the button active; the next tap may then return an empty page,
				// which sets 无更多数据.
				if (items.size() < pagesize) {
					// 没有更多数据
					loadMoreButton.setText("无更多数据");
				} else {
					loadMoreButton.setText("加载更多");
				}
			}
		}
	}
}
