/*
 * Image view for picking a square crop. The image is drawn through mScaleMatrix: fit() first
 * scales it to just cover the centered frame, then pinch scales it between that fit scale and four
 * times it, and one finger drags it. After each change, checkBorder shifts the image so no edge
 * enters the frame. A size change, a new drawable or new padding clears mFitted so the image is
 * refitted, and touches are ignored until then.
 */
package com.bravirio.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片，图片始终盖满中间的正方形裁剪框；clip() 取出框内的部分。
 */
public class ClipZoomImageView extends ImageView implements
		ScaleGestureDetector.OnScaleGestureListener
{
	private static final float MAX_ZOOM = 4.0f;

	private int mHorizontalPadding;
	private final Matrix mScaleMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * 刚好盖满裁剪框的缩放比例，也是最小比例
	 */
	private float mInitScale = 1.0f;
	/**
	 * 当前图片和尺寸是否已适配过
	 */
	private boolean mFitted;
	private float mLastX, mLastY;
	private int mLastPointerCount;

	public ClipZoomImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	/**
	 * 裁剪框：边长 = width - 2 * horizontalPadding，水平、竖直都居中。
	 * 裁剪框和适配、clip() 都用这里算出的区域。
	 */
	static Rect frame(int width, int height, int horizontalPadding)
	{
		// Example: width 1080 and padding 40 give side 1000; with height 1600 the vertical padding
		// is 300, so the frame is (40,300)-(1040,1300). A height below the side makes the top
		// negative.
		int side = width - 2 * horizontalPadding;
		int verticalPadding = (height - side) / 2;
		return new Rect(horizontalPadding, verticalPadding, horizontalPadding + side,
				verticalPadding + side);
	}

	private Rect frame()
	{
		return frame(getWidth(), getHeight(), mHorizontalPadding);
	}

	public void setHorizontalPadding(int mHorizontalPadding)
	{
		this.mHorizontalPadding = mHorizontalPadding;
		mFitted = false;
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		mFitted = false;
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Only marks the fit as stale; the refit happens in onLayout, once the new size is in
		// place.
		mFitted = false;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (!mFitted)
			fit();
	}

	/**
	 * 把图片缩放到刚好盖满裁剪框，并放在控件中央。没有图片或还没有尺寸时什么也不做。
	 */
	private void fit()
	{
		Drawable d = getDrawable();
		int width = getWidth();
		int height = getHeight();
		if (d == null || width == 0 || height == 0)
			return;
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0)
			return;
		Rect frame = frame();
		// max, not min, so the image's shorter side fills the frame and the other overflows.
		// Example: a 500x250 image and a 1000 frame give max(2, 4) = 4, so the image becomes
		// 2000x1000.
		mInitScale = Math.max((float) frame.width() / dw, (float) frame.height() / dh);
		mScaleMatrix.reset();
		// Centering first and then scaling about the view's center keeps the scaled image
		// centered.
		mScaleMatrix.postTranslate((width - dw) / 2f, (height - dh) / 2f);
		mScaleMatrix.postScale(mInitScale, mInitScale, width / 2f, height / 2f);
		setImageMatrix(mScaleMatrix);
		mFitted = true;
	}

	private float getScale()
	{
		mScaleMatrix.getValues(mMatrixValues);
		// Reading MSCALE_X alone is enough because only uniform scales and translations are ever
		// applied.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float scale = getScale();
		float target = scale * detector.getScaleFactor();
		// Clamp the target, then derive the factor that reaches it. Example: at scale 2 with init
		// 1, a gesture factor of 3 asks for 6, is clamped to 4, and applies a factor of 2.
		target = Math.max(mInitScale, Math.min(mInitScale * MAX_ZOOM, target));
		float factor = target / scale;
		mScaleMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		checkBorder();
		setImageMatrix(mScaleMatrix);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false here means a gesture that starts before the fit receives no further
		// events.
		if (!mFitted)
			return false;
		mScaleGestureDetector.onTouchEvent(event);

		int action = event.getActionMasked();
		int pointerCount = event.getPointerCount();
		float x = event.getX();
		float y = event.getY();
		// 手指数变化时重新记起点，防止跳动
		if (action == MotionEvent.ACTION_DOWN || pointerCount != mLastPointerCount)
		{
			mLastX = x;
			mLastY = y;
		}
		mLastPointerCount = pointerCount;

		// getX/getY give only the first pointer, so dragging is limited to one finger and skipped
		// while a pinch is running.
		if (action == MotionEvent.ACTION_MOVE && pointerCount == 1
				&& !mScaleGestureDetector.isInProgress())
		{
			mScaleMatrix.postTranslate(x - mLastX, y - mLastY);
			checkBorder();
			setImageMatrix(mScaleMatrix);
		}
		mLastX = x;
		mLastY = y;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			mLastPointerCount = 0;
		return true;
	}

	/**
	 * 平移修正，让图片始终盖住裁剪框，框内不留空白
	 */
	private void checkBorder()
	{
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mScaleMatrix.mapRect(rect);
		Rect frame = frame();
		float dx = 0, dy = 0;
		// Only one side per axis needs correcting, because a scale of at least mInitScale keeps
		// the image at least as large as the frame. Example: an image left of 50 against a frame
		// left of 40 gives dx = -10.
		if (rect.left > frame.left)
			dx = frame.left - rect.left;
		else if (rect.right < frame.right)
			dx = frame.right - rect.right;
		if (rect.top > frame.top)
			dy = frame.top - rect.top;
		else if (rect.bottom < frame.bottom)
			dy = frame.bottom - rect.bottom;
		mScaleMatrix.postTranslate(dx, dy);
	}

	/**
	 * 把控件画到位图上，取出裁剪框内 side x side 的部分
	 */
	public Bitmap clip()
	{
		// Draws the whole view at its current matrix, then copies the frame region, so the result
		// is in view pixels, not the source image's resolution.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		Rect frame = frame();
		return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
	}
}
