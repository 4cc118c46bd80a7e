/*
 * Screen for composing and submitting a new post: the user enters a title and a body and picks one
 * of sixteen face icons, and the post is sent with the user's ids and name taken from MyApp. The
 * submit button becomes clickable only once the body holds 2 to 3000 characters. Submission runs
 * on a background thread that calls MainService.addBBS and hands the server's remsg text to
 * MyHandler on the main thread. The handler closes the screen on "ok" and shows a failure toast
 * otherwise.
 */
package com.bravirio.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.service.MainService;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.NetWorkUtils;
import com.zzr360.jxapp.R;

import org.json.JSONObject;

public class AddLuntan extends Chenjin {
	private View titleView_V6;
	private TextView titleView;
	private TextView leftbtn;
	private TextView rightbtn;
	private EditText editTitle;
	private EditText editContent;
	private RadioGroup radioGroupFace;
	private Button addBtn;
	private int face;

	private String sid;
	private String cid;
	private String usid;
	private String uname;
	private String title;
	private String info;
	/**
	 * Copied from MyApp in init and applied in onStart, which runs after onCreate, so the value is
	 * already set.
	 */
	private boolean isShowV6;
	/**
	 * Created in onCreate on the main thread, so its messages are handled on the UI thread, where
	 * toasts and finish() are allowed.
	 */
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addluntan);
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

	private void findView() {
		titleView_V6 = findViewById(R.id.titleview_V6);
		titleView = (TextView) findViewById(R.id.title_text);
		leftbtn = (TextView) findViewById(R.id.left_btn);
		rightbtn = (TextView) findViewById(R.id.right_btn);
		editTitle = (EditText) findViewById(R.id.luntantitleEdit);
		editContent = (EditText) findViewById(R.id.luntanContentEdit);
		radioGroupFace = (RadioGroup) findViewById(R.id.luntanfaceGroup);
		addBtn = (Button) findViewById(R.id.addluntanbtn);
	}

	private void init() {
		MyApp myApp = (MyApp) this.getApplicationContext();
		isShowV6 = myApp.isShowV6();
		sid = myApp.getSid();
		cid = myApp.getCid();
		usid = myApp.getUsid();
		uname = myApp.getUname();
		titleView.setText("发帖");
		leftbtn.setVisibility(View.INVISIBLE);
		rightbtn.setVisibility(View.INVISIBLE);

		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBBS();
			}
		});
		// Must come after setOnClickListener, because setting a click listener makes the view
		// clickable again; this keeps the button disabled until the body is long enough.
		addBtn.setClickable(false);
		editContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int len = editContent.getText().length();
				// For example, a 1-character body leaves the button disabled, 2 characters enable
				// it, and 3001 disable it again; only the body length is checked, not the title.
				if (len >= 2 && len <= 3000) {
					addBtn.setClickable(true);
				} else {
					addBtn.setClickable(false);
				}
			}
		});
	}

	private void addBBS() {
		// If no radio button is checked, the id matches no case and face keeps its previous value,
		// which is 0 on the first submit.
		int f = radioGroupFace.getCheckedRadioButtonId();
		switch (f) {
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

		title = editTitle.getText().toString();
		info = editContent.getText().toString();
		// Connectivity is checked before the empty-field check, so with no network the user sees
		// the network message even if the fields are blank.
		if (NetWorkUtils.isNetworkAvailable(AddLuntan.this.getApplicationContext())) {
			// trim() makes a title or body that holds only whitespace count as empty.
			if (title == null || title.trim().equals("") || info == null || info.trim().equals("")) {
				Toast.makeText(AddLuntan.this.getApplicationContext(), "标题内容不能为空", Toast.LENGTH_SHORT).show();
			} else {
				new Thread() {
					public void run() {
						// Starts empty so that a failed request or bad JSON still sends a message,
						// which the handler treats as failure because it is not "ok".
						String message = "";
						try {
							String data = MainService.addBBS(sid, cid, usid, uname, title, info, face, 1);
							JSONObject jsonobj = new JSONObject(data);
							message = jsonobj.getString("remsg");

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							Message msg = new Message();
							Bundle b = new Bundle();// 存放数据
							b.putString("message", message);
							msg.setData(b);
							myHandler.sendMessage(msg);
						}
					}
				}.start();
			}
		} else {
			Toast.makeText(AddLuntan.this.getApplicationContext(), "当前网络不可用", Toast.LENGTH_SHORT).show();
		}
	}

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = msg.getData().getString("message");
			if (message.equals("ok")) {
				Toast.makeText(AddLuntan.this.getApplicationContext(), "发表成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(AddLuntan.this.getApplicationContext(), "发表失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
