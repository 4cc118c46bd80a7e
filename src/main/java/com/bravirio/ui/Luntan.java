/*
 * Lists the school's forum topics in a ListView with a load-more footer. Each page is fetched on a
 * new thread by getPage, which calls MainService.getBBSList and turns each JSON topic into a map
 * of nine string fields. Results reach the main thread through MyHandler as message 1111 (first
 * load, adapter attached), 1112 (next page appended) or 1113 (first page reloaded on return). The
 * handler then re-enables the footer button and sets its text by whether the last page was full.
 */
package com.bravirio.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.adapter.BBSListViewAdapter;
import com.bravirio.service.MainService;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.NetWorkUtils;
import com.zzr360.jxapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家校论坛：本校的主题列表，每页pagesize条，底部按钮加载更多，右上角发帖
 */
public class Luntan extends Chenjin implements AbsListView.OnScrollListener {
	private boolean isShowV6;
	private View titleView_V6;
	private TextView titleview;
	private TextView leftBtn;
	private TextView rightBtn;
	private ListView listView;
	private View loadMoreView;
	private Button loadMoreButton;
	private int visibleItemCount;// 当前窗口可见项总数
	private int visibleLastIndex = 0;// 最后的可视项索引
	private int pagesize = 10;
	private BBSListViewAdapter adapter;
	private JSONArray jsonArray;
	private ProgressDialog pdialog;
	private Handler myHandler;
	private String sid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.luntan);
		myHandler = new MyHandler();
		findView();
		init();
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

	/**
	 * 从发帖或帖子页返回时重新加载第一页，显示新主题和新的回复数
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// adapter stays null when there was no network at start, and stays null until the first
		// load has built it, so in either case there is nothing to refresh.
		if (adapter != null) {
			new Thread() {
				@Override
				public void run() {
					myHandler.obtainMessage(1113, getPage(0)).sendToTarget();
				}
			}.start();
		}
	}

	@SuppressLint("InflateParams")
	private void findView() {
		titleView_V6 = this.findViewById(R.id.titleview_V6);
		titleview = (TextView) this.findViewById(R.id.title_text);
		leftBtn = (TextView) this.findViewById(R.id.left_btn);
		rightBtn = (TextView) this.findViewById(R.id.right_btn);
		// Inflated without a parent; it is added as a footer here, before the 1111 handler sets
		// the adapter.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		listView = (ListView) this.findViewById(R.id.luntanview);
		listView.addFooterView(loadMoreView);
	}

	private void init() {
		MyApp myapp = (MyApp) getApplicationContext();
		isShowV6 = myapp.isShowV6();
		sid = myapp.getSid();

		titleview.setText("家校论坛");
		leftBtn.setText("返回");
		rightBtn.setText("发帖");
		rightBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Luntan.this.finish();
			}
		});
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Luntan.this, AddLuntan.class));
			}
		});

		loadMoreButton.setText("加载更多");
		listView.setOnScrollListener(this);
		// Without a network no adapter is built and no dialog is shown, so onRestart later does
		// nothing.
		if (NetWorkUtils.isNetworkAvailable(getApplicationContext())) {
			pdialog = ProgressDialog.show(this, null, "加载中，请稍后……");
			new Thread() {
				@Override
				public void run() {
					// The adapter is built on the worker thread but only attached to the list on
					// the main thread, once message 1111 arrives.
					adapter = new BBSListViewAdapter(Luntan.this, getPage(0));
					myHandler.sendEmptyMessage(1111);
				}
			}.start();
		} else {
			Toast.makeText(getApplicationContext(), "当前网络不可用",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 在后台线程中取一页主题；jsonArray记下最后一次的结果，条数不足pagesize即已到底
	 */
	private List<Map<String, String>> getPage(int firstResult) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Cleared first, so a failed request leaves it null and the handler shows no more pages.
		// If parsing fails partway, for example on the fourth of ten topics, the list returns
		// three items while jsonArray still reports ten.
		jsonArray = null;
		try {
			jsonArray = new JSONArray(MainService.getBBSList(sid, firstResult, pagesize));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				// getString throws when a key is missing, which ends the whole loop through the
				// catch below.
				for (String key : new String[] { "id", "title", "uname", "uid", "sf", "bc", "click", "reply", "rpTime" }) {
					map.put(key, jsonObject.getString(key));
				}
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// The index counts from 0 and includes the footer row. Example: first visible 5 with 8
		// visible gives 12.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& adapter != null && visibleLastIndex == adapter.getCount()) {
			Log.i("LOADMORE", "正在加载...");
		}
	}

	public void loadMore(View v) {
		loadMoreButton.setText("正在加载...");
		loadMoreButton.setClickable(false);
		new Thread() {
			@Override
			public void run() {
				// The next page starts at the number of items already shown: with 20 rows in the
				// adapter, firstResult is 20.
				myHandler.obtainMessage(1112, getPage(adapter.getCount())).sendToTarget();
			}
		}.start();
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1111) {
				// pdialog is created only for the first load, so only message 1111 dismisses it.
				pdialog.dismiss();
				listView.setAdapter(adapter);
			} else {
				// 1113 reloads the first page, 1112 adds the next one
				if (msg.what == 1113) {
					adapter.clear();
				}
				// obj is the list that getPage returned on the worker thread.
				for (Map<String, String> map : (List<Map<String, String>>) msg.obj) {
					adapter.addItem(map);
				}
			}
			loadMoreButton.setClickable(true);
			adapter.notifyDataSetChanged();
			if (msg.what == 1112) {
				// Puts the previous first visible row back at the top after appending. Example:
				// visibleLastIndex 12 with 8 visible gives position 5.
				listView.setSelection(visibleLastIndex - visibleItemCount + 1);
			}
			// Reflects the most recent getPage call. Example: 7 topics with pagesize 10 shows that
			// there are no more.
			if (jsonArray == null || jsonArray.length() < pagesize) {
				loadMoreButton.setText("暂无更多");
			} else {
				loadMoreButton.setText("加载更多");
			}
		}
	}
}
