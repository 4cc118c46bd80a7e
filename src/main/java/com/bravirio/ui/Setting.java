/*
 * Shows the signed-in user's profile and lets them change their face picture or clear the image
 * cache. The details come from the application object once in init; onStart shows or hides the v6
 * title bar and, when a face address is known, downloads the picture on a worker thread and posts
 * message 1000 so MyHandler shows it on the main thread. Tapping the face opens a popup to take a
 * photo or pick one from the gallery. onActivityResult turns either result into a content URI and
 * passes it as text to ClipActivity with request code IMAGE_COMPLETE.
 */
package com.bravirio.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.diary.widget.CircularImage;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.DownloadUtils;
import com.bravirio.utils.ImageFileCache;
import com.zzr360.jxapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Setting extends Chenjin {
	private TextView titleView, leftbtn, rightbtn, deleteCache;
	private TextView jjText;
	private View titleView_V6;
	private View faceLayout;
	private CircularImage facepic;
	private PopupWindow popWindow;
	private TextView photograph, albums;
	private LinearLayout cancel;

	/**
	 * photoUri is the gallery entry made before the camera starts; faceUri is the picture sent on
	 * for cropping.
	 */
	private Uri photoUri, faceUri;
	private LayoutInflater layoutInflater;

	private MyHandler myHandler;
	/**
	 * Written by the download thread and read by MyHandler after message 1000.
	 */
	private Bitmap faceBitmap;

	private String path;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the results apart by them.
	 */
	public static final int PHOTOZOOM = 0; // 相册
	public static final int PHOTOTAKE = 1; // 拍照
	public static final int CROPREQCODE = 3;
	public static final int IMAGE_COMPLETE = 2; // 剪切页面

	private boolean isShowV6;
	private String faceUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and setContentView, since a window feature must be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.setting);

		myHandler = new MyHandler();

		findView();
		init();
	}

	private void findView() {
		titleView_V6 = this.findViewById(R.id.titleview_V6);
		titleView = (TextView) this.findViewById(R.id.title_text);
		leftbtn = (TextView) this.findViewById(R.id.left_btn);
		rightbtn = (TextView) this.findViewById(R.id.right_btn);

		faceLayout = this.findViewById(R.id.faceLayout);
		facepic = (CircularImage) this.findViewById(R.id.facepic);
		deleteCache = (TextView) this.findViewById(R.id.deleteCache);

		jjText = (TextView) this.findViewById(R.id.jjText);
	}

	private void init() {
		MyApp myApp = (MyApp) this.getApplicationContext();
		isShowV6 = myApp.isShowV6();
		faceUrl = myApp.getFaceUrl();
		StringBuilder strBuilder = new StringBuilder("");
		strBuilder.append("学校：").append(myApp.getSidname()).append("\n\n")
				.append("班级：").append(myApp.getCidname()).append("\n\n")
				.append("姓名：").append(myApp.getUname()).append("\n\n")
				.append("手机：").append(myApp.getPhone());

		titleView.setText("设置界面");
		leftbtn.setText("返回");
		rightbtn.setVisibility(View.INVISIBLE);

		leftbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Setting.this.finish();
			}
		});

		faceLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});

		deleteCache.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageFileCache cache = new ImageFileCache();
				// Clears the image cache on the main thread, then confirms with a toast.
				cache.removeAllFileCache();
				Toast.makeText(Setting.this, "清理完成", Toast.LENGTH_SHORT).show();
			}

		});

		jjText.setText(strBuilder.toString());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isShowV6) {
			titleView_V6.setVisibility(View.VISIBLE);
		} else {
			titleView_V6.setVisibility(View.GONE);
		}

		// Runs at each start, so the picture is requested again whenever the screen returns;
		// without an address the bundled default face is shown.
		if (faceUrl != null && faceUrl.length() > 0) {
			new Thread() {
				@Override
				public void run() {
					faceBitmap = DownloadUtils.downImgBitmap(Setting.this,
							faceUrl);
					// Sent even when the download returns null; the handler then keeps the current
					// image.
					myHandler.sendEmptyMessage(1000);
				}
			}.start();
		} else {
			facepic.setImageResource(R.drawable.face2);
		}
	}

	private void showPopupWindow(View view) {
		// The popup and its click handlers are built on the first tap and reused on later taps.
		if (popWindow == null) {
			View popWinView = layoutInflater.inflate(
					R.layout.pop_select_photo, null);
			popWindow = new PopupWindow(popWinView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, true);
			initPop(popWinView);
		}

		popWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		// A background drawable together with outside touch lets a tap outside the popup close it.
		popWindow.setBackgroundDrawable(new ColorDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	public void initPop(View view) {
		photograph = (TextView) view.findViewById(R.id.photograph);
		albums = (TextView) view.findViewById(R.id.albums);
		cancel = (LinearLayout) view.findViewById(R.id.cancel);

		photograph.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				popWindow.dismiss();

				Intent getImageByCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				// 照片的命名，以当前时间数字串为名称
				SimpleDateFormat timeStampFormat = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				// Names the entry after the current time, down to the second, with underscores
				// between fields.
				String filename = timeStampFormat.format(new Date());
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, filename);
				// An empty gallery entry is created first and passed as EXTRA_OUTPUT so the camera
				// writes the full picture there; onActivityResult falls back to it.
				photoUri = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

				startActivityForResult(getImageByCamera, PHOTOTAKE);
			}
		});

		albums.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popWindow.dismiss();

				Intent openAlbumIntent = new Intent();
				openAlbumIntent.setType("image/*");
				openAlbumIntent.setAction(Intent.ACTION_GET_CONTENT);

				startActivityForResult(openAlbumIntent, PHOTOZOOM);
			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popWindow.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, including the call to the superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTOZOOM:
				// A gallery pick must return a URI in data; without one a toast is shown and
				// nothing is cropped.
				if (data == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				} else {
					faceUri = data.getData();
					if (faceUri == null) {
						Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG)
								.show();
						return;
					}

				}
				Intent intent = new Intent(this, ClipActivity.class);
				// ClipActivity gets the URI in its string form, not as a Uri.
				intent.putExtra("faceUri", String.valueOf(faceUri));
				startActivityForResult(intent, IMAGE_COMPLETE);
				break;
			case PHOTOTAKE:
				faceUri = null;
				if (data != null) {
					faceUri = data.getData();
					Bundle bundle = data.getExtras();
					// Without a thumbnail the camera's own URI is cropped.
					Bitmap bitmap = bundle == null ? null : (Bitmap) bundle.get("data");
					// When the camera returns both a URI and a thumbnail, the thumbnail is saved
					// as a new gallery image and that image's URI is cropped instead; the bitmap
					// is then recycled.
					if (faceUri != null && bitmap != null) {
						faceUri = Uri.parse(MediaStore.Images.Media
								.insertImage(getContentResolver(), bitmap,
										null, null));
						bitmap.recycle();
					}
				}
				// If the camera returned nothing usable, the entry made before launch, which the
				// camera was told to write into, is used.
				if (faceUri == null && photoUri != null)
					faceUri = photoUri;

				intent = new Intent(this, ClipActivity.class);
				intent.putExtra("faceUri", String.valueOf(faceUri));
				startActivityForResult(intent, IMAGE_COMPLETE);
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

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
			if (msg.what == 1000) {
				// A failed download leaves whatever image the view already shows.
				if (faceBitmap != null) {
					facepic.setImageBitmap(faceBitmap);
				}
			}
		}
	}
}
