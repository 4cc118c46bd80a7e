/*
 * Lets the user crop a chosen picture and upload the result as their face image. onCreate loads
 * the image named by the "faceUri" intent extra into ClipImageLayout, and the topic view can swap
 * in another image through the system picker, which onActivityResult passes to setClipBitmap. The
 * confirm button starts a worker thread that clips, JPEG-compresses, Base64-encodes and uploads
 * the image, then stores the reply's "sum" and "pic" in fields. It then posts message 1000 to
 * MyHandler, which runs on the main thread and reads those fields to report success or failure
 * before finishing the activity.
 */
package com.bravirio.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.bravirio.clip.ClipImageLayout;
import com.bravirio.service.MainService;
import com.bravirio.tools.Chenjin;
import com.bravirio.tools.MyApp;
import com.bravirio.utils.DownloadUtils;
import com.zzr360.jxapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipActivity extends Chenjin {

	private ClipImageLayout mClipImageLayout;
	private Button enterBtn;
	/**
	 * Server-relative path of the uploaded picture, taken from the "pic" key and joined to the
	 * nurl string in the handler.
	 */
	private String picPath = "";
	private String usid;

	/**
	 * Written by the upload thread and read by the handler; a value above zero is treated as a
	 * successful upload, and it stays 0 when the reply is null, empty or unparsable.
	 */
	private int sum = 0;

	private ProgressDialog loadingDialog;

	private Bitmap bitmap;
	private MyHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clipimage);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Created on the main thread, so the no-argument Handler binds to the main looper and its
		// messages can touch views.
		myHandler = new MyHandler();
		findView();
		init();

	}

	private void findView() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle("请稍后...");
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		enterBtn = (Button) findViewById(R.id.id_action_clip);
	}

	private Uri faceUri;

	private void init() {
		MyApp myApp = (MyApp) getApplicationContext();
		usid = myApp.getUsid();
		faceUri = Uri.parse(getIntent().getStringExtra("faceUri"));
		if (faceUri == null) {
			Toast.makeText(ClipActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
		} else {
			ContentResolver cr = this.getContentResolver();
			try {
				bitmap = MediaStore.Images.Media.getBitmap(cr, faceUri);
			} catch (IOException e) {
				Log.e("Exception", e.getMessage(), e);
			}
			mClipImageLayout.setBitmap(bitmap);
			enterBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ClipActivity.this.loadingDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// This local bitmap is the freshly clipped copy, not the field; it is
							// recycled after encoding, while the field keeps the source image
							// until onDestroy or setClipBitmap.
							Bitmap bitmap = mClipImageLayout.clip();
							String data = null;
							// 通过base64编码传送图像
							ByteArrayOutputStream bStream = new ByteArrayOutputStream();
							// Quality 30 keeps the upload small at the cost of visible JPEG
							// artefacts.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 30,
									bStream);
							byte[] bytes = bStream.toByteArray();
							// NO_WRAP keeps the encoded string on one line, with no embedded
							// newlines, for the request body.
							String picString = Base64.encodeToString(bytes,
									Base64.NO_WRAP);
							data = MainService.uploadFace(usid, picString);

							bitmap.recycle();

							// Every branch posts message 1000 exactly once, so the dialog is
							// always dismissed and the activity finishes even when the reply is
							// null, empty or malformed JSON.
							if (data != null) {
								try {
									if (data.length() > 0) {
										JSONObject jo;
										try {
											jo = new JSONObject(data);
											sum = jo.getInt("sum");
											picPath = jo.getString("pic");
											MyApp myApp = (MyApp) getApplicationContext();
											// Receives the face URL MyApp holds at this point; the
											// new path is only stored in MyApp when the handler
											// processes message 1000.
											DownloadUtils.downUrlImg(ClipActivity.this,myApp.getFaceUrl());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} finally {
									myHandler.sendEmptyMessage(1000);
								}
							} else {
								myHandler.sendEmptyMessage(1000);
							}
						}
					}).start();
				}
			});
			 findViewById(R.id.topic).setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v)
	                {
	                    Intent photoPickerIntent = new Intent();
	                    photoPickerIntent.setType("image/*");
	                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
	                    // Request code 0 is the value onActivityResult matches to recognise this
	                    // picker result.
	                    startActivityForResult(photoPickerIntent, 0);

	                }
	            });
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Results other than RESULT_OK, such as a cancelled picker, leave the current bitmap in
	    // place.
	    if (resultCode == RESULT_OK)
	    {
	        switch (requestCode)
	        {
	            case 0:
	                if (data == null)
	                {
	                    Toast.makeText(ClipActivity.this, "选择图片文件出错",
	                            Toast.LENGTH_LONG).show();
	                    return;
	                }

	                faceUri = data.getData();
	                if (faceUri == null)
	                {
	                    Toast.makeText(ClipActivity.this, "选择图片文件出错",
	                            Toast.LENGTH_LONG).show();
	                    return;
	                }
	             setClipBitmap(faceUri);

	               

	                break;
	            default:
	                break;
	        }

	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returning false leaves the key unconsumed for every key code; back also finishes the
		// activity first.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null)
			bitmap.recycle();
	}

	
	   /**
     * 绘制用作修剪的图片
     * 
     * @param datauri
     */
    private void setClipBitmap(Uri datauri)
    {
        if (datauri != null) {
            // The previous source bitmap is recycled before being replaced, so ClipImageLayout
            // must receive the new one right after.
            if (bitmap != null)
                bitmap.recycle();
          ContentResolver cr = this.getContentResolver();
          try {
              bitmap = MediaStore.Images.Media.getBitmap(cr, datauri);
          } catch (IOException e) {
              Log.e("Exception", e.getMessage(), e);
              bitmap = null; // the old one is recycled
          }
          mClipImageLayout.setBitmap(bitmap);
        }

    }

	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 子类必须重写此方法,接受数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				ClipActivity.this.loadingDialog.dismiss();
				if (sum > 0) {
					String nurl = getString(R.string.nurl);
					MyApp myApp = (MyApp) getApplicationContext();
					// For example, a picPath of "a.png" becomes the nurl string followed by
					// "/a.png".
					myApp.setFaceUrl(nurl + "/" + picPath);
					Toast.makeText(ClipActivity.this, "设置成功",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ClipActivity.this, "设置失败",
							Toast.LENGTH_LONG).show();
				}
				finish();
				break;
			default:
				break;
			}
		}
	}

}
