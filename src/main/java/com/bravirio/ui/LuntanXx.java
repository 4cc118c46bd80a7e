/*
 * Shows the replies of one forum thread in a paged list and lets the user post a reply to it.
 * Network reads run on worker threads. The first page builds the adapter, and later pages and the
 * rows added after a reply reach the list through addRows on the main thread. Each worker then
 * sends a message that MyHandler handles on the main thread to refresh the list and the footer
 * button. The adapter's item count is the paging offset, jsonArray holds the last page fetched to
 * decide whether more pages remain, and the footer button's text and clickable state together keep
 * a second page load from starting.
 */
package com.bravirio.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.adapter.BBSContentViewAdapter;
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
 * Also serves as the list's scroll listener, so reaching the footer while idle starts the next
 * page load.
 */
public class LuntanXx extends Chenjin implements AbsListView.OnScrollListener {
	/**
	 * Read from the application object in init, which onCreate runs before onStart uses it to show
	 * or hide titleView_V6.
	 */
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
	/**
	 * Rows requested per page; a page shorter than this marks the end of the thread.
	 */
	private int pagesize = 10;
	private BBSContentViewAdapter adapter;
	/**
	 * Replaced by each fetch, so after a load it holds only the latest page, whose length
	 * MyHandler compares with pagesize.
	 */
	private JSONArray jsonArray;
	private ProgressDialog pdialog;
	private Handler myHandler;
	private String sid, cid, usid, uname;
	/**
	 * id is the thread id from the intent; count is set by refreshDate to the number of loaded
	 * rows.
	 */
	private int id, count;
	private EditText editContent;
	private RadioGroup radioGroupFace;
	/**
	 * Face number 1 to 16 from the checked radio button; with none checked it keeps its last
	 * value, starting at 0.
	 */
	private int face;
	/**
	 * info keeps the text sent in a reply so a failed post can put it back into the edit box.
	 */
	private String title, info;
	private Button addBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.luntanxx);
		// Created on the main thread, so its messages are handled there and it may touch views.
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

	@SuppressLint("InflateParams")
	private void findView() {
		titleView_V6 = this.findViewById(R.id.titleview_V6);
		titleview = (TextView) this.findViewById(R.id.title_text);
		leftBtn = (TextView) this.findViewById(R.id.left_btn);
		rightBtn = (TextView) this.findViewById(R.id.right_btn);
		// Inflated without a parent and added as a footer, so its list position equals the
		// adapter's item count.
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		listView = (ListView) this.findViewById(R.id.luntanxxview);
		listView.addFooterView(loadMoreView);
		editContent = (EditText) this.findViewById(R.id.luntanContentEdit);
		radioGroupFace = (RadioGroup) this.findViewById(R.id.luntanfaceGroup);
		addBtn = (Button) this.findViewById(R.id.addluntanbtn);
	}
	

	private void init() {
		MyApp myapp = (MyApp) getApplicationContext();
		isShowV6 = myapp.isShowV6();
		sid = myapp.getSid();
		cid = myapp.getCid();
		usid = myapp.getUsid();
		uname = myapp.getUname();

		Intent intent = getIntent();
		// Integer.valueOf throws NumberFormatException when the "id" extra is missing or not a
		// number, which stops onCreate.
		id = Integer.valueOf(intent.getStringExtra("id")).intValue();
		title = intent.getStringExtra("title");
		titleview.setText(title);
		leftBtn.setText("返回");
		rightBtn.setVisibility(View.INVISIBLE);

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LuntanXx.this.finish();
			}
		});

		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replyBBS();
			}
		});
		// Comes after setOnClickListener, which makes a view clickable, so the button stays off
		// until the text watcher turns it on.
		addBtn.setClickable(false);

		editContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				int count = editContent.getText().length();
				// The reply button is on only while the text is 2 to 3000 characters long; a
				// single character keeps it off.
				if (count >= 2 && count <= 3000) {
					addBtn.setClickable(true);
				} else {
					addBtn.setClickable(false);
				}
			}
		});

		loadMoreButton.setText("加载更多");
		listView.setOnScrollListener(this);
		boolean isNetWork = NetWorkUtils
				.isNetworkAvailable(getApplicationContext());
		if (isNetWork) {
			pdialog = ProgressDialog.show(this, null, "加载中，请稍后……");
			// The first page is fetched off the main thread; the dialog stays up until MyHandler
			// gets 1111.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						initAdapter();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Sent in finally so the dialog is dismissed and the adapter set even when
						// the fetch or parse fails.
						myHandler.sendEmptyMessage(1111);
					}
				}
			};
			thread.start();
		} else {
			Toast.makeText(getApplicationContext(), "当前网络不可用",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void initAdapter() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Offset 0, so this is the first pagesize rows.
		String content = MainService.getBBSContent(id, 0, pagesize);
		try {
			jsonArray = new JSONArray(content);
			if (!jsonArray.equals("") && jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					map.put("id", jsonObject.getString("id"));
					map.put("sid", jsonObject.getString("sid"));
					map.put("cid", jsonObject.getString("cid"));
					map.put("pid", jsonObject.getString("pid"));
					map.put("uid", jsonObject.getString("uid"));
					map.put("uname", jsonObject.getString("uname"));
					map.put("title", jsonObject.getString("title"));
					map.put("info", jsonObject.getString("info"));
					map.put("stime", jsonObject.getString("stime"));
					map.put("reply", jsonObject.getString("reply"));
					map.put("click", jsonObject.getString("click"));
					map.put("bc", jsonObject.getString("bc"));
					map.put("rpTime", jsonObject.getString("rpTime"));
					map.put("rper", jsonObject.getString("rper"));
					map.put("sf", jsonObject.getString("sf"));
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Built even when parsing fails, then with an empty list, so the handler has an adapter to
		// attach.
		adapter = new BBSContentViewAdapter(this, list);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, first visible 5 with 6 visible gives index 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		// Equals the item count, which is the footer's position: with 10 rows at 0 to 9 the footer
		// is at 10, so a load starts only when the footer is the last visible view.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			Log.i("LOADMORE", "正在加载...");
			// The button text doubles as the end-of-data flag, so these strings must match the
			// ones set in the handler; the button is not clickable while a page loads.
			if (!loadMoreButton.getText().equals("暂无更多") && loadMoreButton.isClickable()) {
				loadMoreButton.setText("正在加载...");
				loadMoreButton.setClickable(false);
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							// Waits a second before fetching while the footer shows "正在加载...".
							Thread.sleep(1000);
							loadData();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							myHandler.sendEmptyMessage(1112);
						}
					}
				};
				thread.start();
			}

		}

	}

	/**
	 * Starts the same page load as the scroll path, but without checking for the end text or
	 * whether the button is clickable.
	 */
	public void loadMore(View v) {
		loadMoreButton.setText("正在加载...");
		loadMoreButton.setClickable(false);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					loadData();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					myHandler.sendEmptyMessage(1112);
				}
			}
		};
		thread.start();
	}

	private void loadData() {
		// The current item count is the offset of the next page; with 20 rows loaded, rows are
		// requested from 20.
		int count = adapter.getCount();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			String content = MainService
					.getBBSContent(id, count, pagesize);
			if (!content.equals("") && content != null) {
				jsonArray = new JSONArray(content);
				if (jsonArray != null && !jsonArray.equals("")) {
					for (int i = 0; i < jsonArray.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						map.put("id", jsonObject.getString("id"));
						map.put("sid", jsonObject.getString("sid"));
						map.put("cid", jsonObject.getString("cid"));
						map.put("pid", jsonObject.getString("pid"));
						map.put("uid", jsonObject.getString("uid"));
						map.put("uname", jsonObject.getString("uname"));
						map.put("title", jsonObject.getString("title"));
						map.put("info", jsonObject.getString("info"));
						map.put("stime", jsonObject.getString("stime"));
						map.put("reply", jsonObject.getString("reply"));
						map.put("click", jsonObject.getString("click"));
						map.put("bc", jsonObject.getString("bc"));
						map.put("rpTime", jsonObject.getString("rpTime"));
						map.put("rper", jsonObject.getString("rper"));
						map.put("sf", jsonObject.getString("sf"));
						rows.add(map);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Called even when nothing was parsed; an empty list only triggers a redraw.
		addRows(rows);
	}

	private void refreshDate() {
		// Fills up the last, partial page so the new reply appears: with 23 rows, ys is 3 and 7
		// rows are requested from offset 23. When the count is 0 or a multiple of 10, nothing is
		// fetched and new rows come with the next page load.
		count = adapter.getCount();
		int ys = count % 10;
		if (count > 0 && ys != 0) {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			try {
				String content = MainService.getBBSContent(id, count, 10 - ys);
				if (!content.equals("") && content.length() > 0) {
					jsonArray = new JSONArray(content);
					if (!jsonArray.equals("") && jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							map.put("id", jsonObject.getString("id"));
							map.put("sid", jsonObject.getString("sid"));
							map.put("cid", jsonObject.getString("cid"));
							map.put("pid", jsonObject.getString("pid"));
							map.put("uid", jsonObject.getString("uid"));
							map.put("uname", jsonObject.getString("uname"));
							map.put("title", jsonObject.getString("title"));
							map.put("info", jsonObject.getString("info"));
							map.put("stime", jsonObject.getString("stime"));
							map.put("reply", jsonObject.getString("reply"));
							map.put("click", jsonObject.getString("click"));
							map.put("bc", jsonObject.getString("bc"));
							map.put("rpTime", jsonObject.getString("rpTime"));
							map.put("rper", jsonObject.getString("rper"));
							map.put("sf", jsonObject.getString("sf"));
							rows.add(map);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			addRows(rows);
		}
	}

	/**
	 * Rows fetched on a worker thread join the list on the main thread, where the list reads them.
	 */
	private void addRows(final List<Map<String, String>> rows) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Map<String, String> map : rows) {
					adapter.addItem(map);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void replyBBS(){
		// Maps the checked button to face numbers 1 to 16; getCheckedRadioButtonId returns -1 when
		// none is checked, which matches no case.
		int f = radioGroupFace.getCheckedRadioButtonId();
		switch(f){
		case R.id.face001:
			face = 1;
			break;
		case R.id.face002:
			face = 2;
			break;
		case R.id.face003:
			face = 3;
			break;
		case R.id.face004:
			face = 4;
			break;
		case R.id.face005:
			face = 5;
			break;
		case R.id.face006:
			face = 6;
			break;
		case R.id.face007:
			face = 7;
			break;
		case R.id.face008:
			face = 8;
			break;
		case R.id.face009:
			face = 9;
			break;
		case R.id.face010:
			face = 10;
			break;
		case R.id.face011:
			face = 11;
			break;
		case R.id.face012:
			face = 12;
			break;
		case R.id.face013:
			face = 13;
			break;
		case R.id.face014:
			face = 14;
			break;
		case R.id.face015:
			face = 15;
			break;
		case R.id.face016:
			face = 16;
			break;
		}
		info = editContent.getText().toString();
		boolean isNetWork = NetWorkUtils
				.isNetworkAvailable(getApplicationContext());
		if (isNetWork) {
			// title comes from the intent and info from the edit box; text of only spaces is
			// refused here even when its length enabled the button.
			if (!(title == null) && !(title.equals("")) && info != null && !(info.trim().equals(""))) {
				// Cleared before the post is sent; on failure the handler puts info back.
				editContent.setText("");
				Thread thread = new Thread() {
					@Override
					public void run() {
						String message = "";
						try {
							String content = MainService.replyBBS(String.valueOf(id),
									sid, cid, usid, uname, ("Re:" + title), info, face, 1);
							if (!(content.equals("")) && content.length() > 0) {
								JSONObject insert_msg = new JSONObject(content);
								// The response's "remsg" value goes to the handler, which acts
								// only on "ok" and "err".
								message = insert_msg.getString("remsg");
								// Posts the new rows to the main thread before the result message,
								// so they are there when the handler calls notifyDataSetChanged.
								refreshDate();
							} else {
								message = "err";
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							// the handler then gives the reply back
							message = "err";
						} finally {
							// A plain Message has what 0, so MyHandler takes its last branch and
							// reads the "message" string.
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("message", message);
							msg.setData(b);
							myHandler.sendMessage(msg);
						}
					}
				};
				thread.start();
			} else {
				Toast.makeText(getApplicationContext(), "标题内容不能为空",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "当前网络不可用",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles three kinds of message on the main thread: 1111 after the first page, 1112 after
	 * each later page, and any other after a reply.
	 */
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String remsg;
			// A first page shorter than pagesize, or a parse that left jsonArray null, marks the
			// end at once.
			if (msg.what == 1111) {
				loadMoreButton.setClickable(true);
				pdialog.dismiss();// 关闭pdialog
				listView.setAdapter(adapter);
				if (jsonArray == null || jsonArray.length() < pagesize) {
					loadMoreButton.setText("暂无更多");
				}
			} else if (msg.what == 1112) {
				// Turned back on only after the worker finishes, so the scroll listener's
				// clickable check allows the next load.
				loadMoreButton.setClickable(true);
				// The selection set below is the first visible position, e.g. 10 - 6 + 1 = 5, so
				// the list keeps its place as rows are added.
				adapter.notifyDataSetChanged();
				// 通过最后可视项索引设置List当前的位置
				listView.setSelection(visibleLastIndex - visibleItemCount + 1);
				// A full page restores "加载更多", which lets the scroll listener load again; a short
				// one sets the end text it checks for.
				if (jsonArray == null || jsonArray.length() < pagesize) {
					loadMoreButton.setText("暂无更多");
				} else {
					loadMoreButton.setText("加载更多");
				}
			} else {
				Bundle b = msg.getData();
				remsg = b.getString("message");
				// Any other remsg value leaves the list and edit box as they are and shows no
				// message.
				if (remsg.equals("ok")) {
					adapter.notifyDataSetChanged();
					// 通过最后可视项索引设置List当前的位置
					listView.setSelection(visibleLastIndex - visibleItemCount + 1);
					Toast.makeText(getApplicationContext(), "发表成功",
							Toast.LENGTH_SHORT).show();
				}else if(remsg.equals("err")){
					// Puts back the text cleared before posting so the user can send it again.
					editContent.setText(info);
					Toast.makeText(getApplicationContext(), "发表失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
