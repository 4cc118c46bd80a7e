package com.bravirio.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bravirio.Stub;
import com.bravirio.utils.DownLoadImage;
import com.bravirio.utils.ImageGetFromHttp;
import com.bravirio.utils.ImageFileCache;
import com.bravirio.utils.ImageMemoryCache;
import com.zzr360.jxapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	private static final String PIC = "http://hd.school.example/up/pic/m1.png";
	private static final String MISSING = "http://hd.school.example/up/pic/none.png";

	@Before
	public void setUp() throws Exception {
		Stub.start();
		// Robolectric reports external storage as removed; the file cache needs it mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		forgetMemoryCache();
	}

	/** The memory cache is a static, which Robolectric keeps from test to test. */
	private static void forgetMemoryCache() throws Exception {
		Field cache = ImageMemoryCache.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		cache.set(null, null);
	}

	@After
	public void tearDown() {
		Stub.stop();
	}

	private static Bitmap bitmap(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void bigImageFitsThePictureToTheScreen() throws Exception {
		BigImage big = Robolectric.buildActivity(BigImage.class,
				new Intent().putExtra("imagUrl", PIC)).setup().get();
		ImageView pic = big.findViewById(R.id.pic_main);
		Stub.until(() -> bitmap(pic) != null);
		DisplayMetrics dm = new DisplayMetrics();
		big.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = Math.min(dm.widthPixels / 200f, dm.heightPixels / 120f);
		assertEquals(Math.round(200 * scale), bitmap(pic).getWidth());
		assertEquals(Math.round(120 * scale), bitmap(pic).getHeight());

		BigImage broken = Robolectric.buildActivity(BigImage.class,
				new Intent().putExtra("imagUrl", MISSING)).setup().get();
		Stub.until(() -> "图片损坏了".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ImageView) broken.findViewById(R.id.pic_main)).getDrawable());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding
	public void answerThatIsNoPictureGivesNone() {
		assertNull(ImageGetFromHttp.downloadBitmap("http://hd.school.example/up/file/plan.doc", RuntimeEnvironment.getApplication()));
	}

	private ImageView load(String url, Integer fallback) {
		ImageView v = new ImageView(RuntimeEnvironment.getApplication());
		v.setTag(url);
		(fallback == null ? new DownLoadImage(v, v.getContext()) : new DownLoadImage(v, v.getContext(), fallback))
				.execute(url);
		return v;
	}

	@Test
	public void listPicturesComeFromServerThenCachesAndFallBack() throws Exception {
		ImageView first = load(PIC, null);
		Stub.until(() -> bitmap(first) != null);
		assertEquals(200, bitmap(first).getWidth());
		assertEquals(120, bitmap(first).getHeight());
		File dir = new File(Environment.getExternalStorageDirectory(), "jxapp/ImgCache");
		assertEquals(1, dir.list().length);
		assertEquals(120, new ImageFileCache().getImage(PIC).getHeight());

		// a row reused for another picture meanwhile is left alone
		ImageView reused = new ImageView(first.getContext());
		DownLoadImage task = new DownLoadImage(reused, reused.getContext());
		task.execute(PIC);
		reused.setTag("other");
		Stub.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(reused.getDrawable());
		DownLoadImage failing = new DownLoadImage(reused, reused.getContext());
		failing.execute(MISSING); // nor by the fallback of a download that fails
		Stub.until(() -> failing.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(reused.getDrawable());

		ImageView missing = load(MISSING, null);
		ImageView missingBanner = load(MISSING, R.drawable.gg1);
		Stub.until(() -> missing.getDrawable() != null && missingBanner.getDrawable() != null);
		assertEquals(R.drawable.face3, shadowOf(missing.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.gg1, shadowOf(missingBanner.getDrawable()).getCreatedFromResId());

		Stub.stop();
		forgetMemoryCache();
		ImageView fromFile = load(PIC, null);
		Stub.until(() -> bitmap(fromFile) != null);
		// Setting's "clear cache" empties the file cache; the memory cache still serves
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.deleteCache).performClick();
		assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
		assertEquals(0, dir.list().length);
		ImageView fromMemory = load(PIC, null);
		Stub.until(() -> bitmap(fromMemory) != null);
		assertEquals(120, bitmap(fromMemory).getHeight());

	}
}
