/*
 * Full-screen viewer for one image whose URL arrives in the "imagUrl" intent extra. A background
 * thread downloads the image through DownloadUtils, scales it up or down to fit the screen, then
 * signals MyHandler with what 1000. The handler shows the bitmap in a DragImageView, or a toast
 * when the bitmap is null. Once the view is laid out, the status bar height is measured and the
 * usable screen size is passed to the view.
 */
package com.bravirio.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bravirio.tools.Chenjin;
import com.bravirio.utils.DownloadUtils;
import com.bravirio.view.DragImageView;
import com.zzr360.jxapp.R;

public class BigImage extends Chenjin {

	private ViewTreeObserver viewTreeObserver;

	private DragImageView dragImageView;

	/**
	 * Display size read in findView; the status bar height is subtracted from the height later,
	 * before it is passed to the view.
	 */
	private int window_width, window_height;// 屏幕宽高

	private int state_height;// 状态栏的高度

	private String imagUrl;

	private Bitmap bitmap;

	private MyHandler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bigimage);
		myHandler = new MyHandler();
		findView();
		init();
	}

	private void findView() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = getWindowManager();
		manager.getDefaultDisplay().getMetrics(dm);
		window_width = dm.widthPixels;
		window_height = dm.heightPixels;
		dragImageView = (DragImageView) findViewById(R.id.pic_main);
		imagUrl = getIntent().getStringExtra("imagUrl");
	}

	private void init() {
		// With a null or empty URL nothing is loaded and the screen stays blank.
		if (imagUrl != null && imagUrl.length() > 0) {
			new Thread() {
				public void run() {
					bitmap = bitmapByUrl(imagUrl, window_width, window_height);
					myHandler.sendEmptyMessage(1000);
				}
			}.start();
		}
	}

	private Bitmap bitmapByUrl(String imageUrl, int width, int height) {
		Bitmap tmpBitmap = null;
		try {
			// Both errors, including running out of memory on a large image, are logged and leave
			// tmpBitmap null.
			tmpBitmap = DownloadUtils.downImgBitmap(this, imageUrl);
		} catch (OutOfMemoryError err) {
			Log.w("DownLoadImage2", "OutOfMemoryError:", err);
		} catch (Exception e) {
			Log.w("DownLoadImage2", "Exception:", e);
		}
		if (tmpBitmap == null) {
			Log.d("BigImage", "tmpBitmap是空");
		} else {
			int w = tmpBitmap.getWidth();
			int h = tmpBitmap.getHeight();
			Matrix matrix = new Matrix();
			float sw = (float) width / w;
			float sh = (float) height / h;
			// Takes the smaller ratio so the whole image fits while keeping its aspect ratio; for
			// example, a 2160x1440 image on a 1080x1920 screen gives sw 0.5 and sh 1.33, so a
			// scale of 0.5 yields 1080x720.
			float scale = (sw < sh ? sw : sh);
			matrix.postScale(scale, scale);
			tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, w, h, matrix, true);
		}
		return tmpBitmap;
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
			switch (msg.what) {
			case 1000:
				if (bitmap == null) {
					Toast.makeText(BigImage.this.getApplication(), "图片损坏了", Toast.LENGTH_SHORT).show();
				} else {
					dragImageView.setImageBitmap(bitmap);
					dragImageView.setmActivity(BigImage.this);
					viewTreeObserver = dragImageView.getViewTreeObserver();
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {

							/**
							 * 此处可能多次回调,用state_height进行控制,只初始化一次
							 */
							if (state_height == 0) {
								// 获取状态栏高度
								Rect frame = new Rect();
								// frame.top of the visible display frame is the status bar height;
								// if it reads 0, this block runs again on the next layout pass.
								getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
								state_height = frame.top;
								dragImageView.setScreen_H(window_height - state_height);// 高度
								dragImageView.setScreen_W(window_width);// 宽度
							}

						}
					});
				}
			default:
				break;
			}
		}
	}
}
