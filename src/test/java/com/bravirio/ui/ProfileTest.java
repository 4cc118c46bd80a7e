package com.bravirio.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravirio.Stub;
import com.bravirio.clip.ClipImageLayout;
import com.bravirio.clip.ClipZoomImageView;
import com.bravirio.tools.MyApp;
import com.zzr360.jxapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		Stub.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (MyApp) RuntimeEnvironment.getApplication();
		app.setPhone("13800000002");
		app.setUsid("1002");
		app.setUname("李小红");
		app.setSidname("实验中学");
		app.setCidname("初一(2)班");
		app.setFaceUrl("http://hd.school.example/up/face/student_1001.png");
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	@Test
	public void settingShowsTheProfileAndSendsAnAlbumPictureToClip() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("学校：实验中学\n\n班级：初一(2)班\n\n姓名：李小红\n\n手机：13800000002",
				((TextView) setting.findViewById(R.id.jjText)).getText().toString());
		ImageView face = setting.findViewById(R.id.facepic);
		Stub.until(() -> face.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());

		setting.findViewById(R.id.faceLayout).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.albums).performClick();
		Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent clip = shadowOf(setting).getNextStartedActivity();
		assertEquals(ClipActivity.class.getName(), clip.getComponent().getClassName());
		assertEquals("content://media/1", clip.getStringExtra("faceUri"));

		// then a photo: the camera writes to photoUri and answers with no data
		setting.findViewById(R.id.faceLayout).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.photograph).performClick();
		Intent take = shadowOf(setting).getNextStartedActivityForResult().intent;
		Uri photoUri = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(setting).receiveResult(take, Activity.RESULT_OK, null);
		assertEquals(String.valueOf(photoUri), shadowOf(setting).getNextStartedActivity().getStringExtra("faceUri"));
		// a camera that answers with its own Uri and no thumbnail
		setting.findViewById(R.id.faceLayout).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.photograph).performClick();
		take = shadowOf(setting).getNextStartedActivityForResult().intent;
		shadowOf(setting).receiveResult(take, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/2")));
		assertEquals("content://media/2", shadowOf(setting).getNextStartedActivity().getStringExtra("faceUri"));
	}

	/** Robolectric's MediaStore gives a blank 100x100 bitmap for any Uri; this one reads the file. */
	@Implements(MediaStore.Images.Media.class)
	public static class ReadingMediaStore {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
			try (InputStream in = cr.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels and JPEG bytes
	@Config(shadows = ReadingMediaStore.class)
	public void clipUploadsASquareJpegAndTakesTheNewFace() throws Exception {
		File png = new File(app.getCacheDir(), "pick.png");
		Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ClipActivity clip = Robolectric.buildActivity(ClipActivity.class,
				new Intent().putExtra("faceUri", Uri.fromFile(png).toString())).setup().get();
		int side = clip.findViewById(R.id.id_clipImageLayout).getWidth()
				- 2 * Math.round(60 * app.getResources().getDisplayMetrics().density);
		clip.findViewById(R.id.id_action_clip).performClick();
		Stub.until(clip::isFinishing);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("http://hd.school.example/up/face/student_1002.png", app.getFaceUrl());
		byte[] jpeg = Files.readAllBytes(Stub.data.resolve("up/face/student_1002.png"));
		assertEquals(0xFFD8FF, ((jpeg[0] & 0xFF) << 16) | ((jpeg[1] & 0xFF) << 8) | (jpeg[2] & 0xFF));
		Bitmap face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(side, face.getWidth());
		assertEquals(side, face.getHeight());
		assertTrue(Color.red(face.getPixel(side / 2, side / 2)) > 200);
	}

	private static void zoom(ClipZoomImageView v, float factor) {
		v.onScale(new ScaleGestureDetector(v.getContext(), v) {
			@Override
			public float getScaleFactor() {
				return factor;
			}

			@Override
			public float getFocusX() {
				return 150;
			}

			@Override
			public float getFocusY() {
				return 200;
			}
		});
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void clipIsTheFrameSquareWhateverTheZoomAndDrag() {
		// a 100x100 picture, white inside a 10 px black border
		Bitmap pic = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		pic.eraseColor(Color.BLACK);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		new Canvas(pic).drawRect(10, 10, 90, 90, white);
		ClipImageLayout layout = new ClipImageLayout(app, null);
		layout.setHorizontalPadding(50);
		layout.setBitmap(pic);
		layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 300, 400);
		ClipZoomImageView image = (ClipZoomImageView) layout.getChildAt(0);

		Bitmap fitted = layout.clip(); // the picture just covers the 200x200 frame
		assertEquals(200, fitted.getWidth());
		assertEquals(200, fitted.getHeight());
		assertEquals(Color.BLACK, fitted.getPixel(5, 5));
		assertEquals(Color.WHITE, fitted.getPixel(100, 100));

		zoom(image, 2);
		Bitmap zoomed = layout.clip(); // the middle half of the picture
		assertEquals(200, zoomed.getWidth());
		assertEquals(Color.WHITE, zoomed.getPixel(5, 5));

		long t = 0; // dragged far right, the picture's left edge stops at the frame
		image.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		image.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1150, 200, 0));
		assertEquals(Color.BLACK, layout.clip().getPixel(5, 100));
		assertEquals(Color.WHITE, layout.clip().getPixel(50, 100));

		zoom(image, 0.1f); // cannot shrink below covering the frame
		Bitmap out = layout.clip();
		assertEquals(Color.BLACK, out.getPixel(5, 5));
		assertEquals(Color.BLACK, out.getPixel(195, 195));
		assertEquals(Color.WHITE, out.getPixel(100, 100));
	}
}
