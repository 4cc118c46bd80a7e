/*
 * Overlay drawn over ClipZoomImageView. It computes the same square with ClipZoomImageView.frame
 * from its own size and padding, shades the areas around it and strokes its outline. Both views
 * need the same size and padding for the outline to match what clip() cuts out.
 */
package com.bravirio.clip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

/**
 * 裁剪框：中间一个正方形白框，框外用半透明黑色遮住。
 */
public class ClipImageBorderView extends View
{
	/**
	 * 框左右两边到控件边缘的距离(px)
	 */
	private int mHorizontalPadding;
	private int mBorderWidth;
	private Paint mPaint;

	public ClipImageBorderView(Context context)
	{
		super(context);
		// The 1dp border width is converted to pixels for this screen's density.
		mBorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics());
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	public void setHorizontalPadding(int mHorizontalPadding)
	{
		this.mHorizontalPadding = mHorizontalPadding;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		Rect frame = ClipZoomImageView.frame(width, height, mHorizontalPadding);

		// 框外四块阴影：左、右、上、下
		mPaint.setColor(0xAA000000);
		mPaint.setStyle(Paint.Style.FILL);
		// The left and right strips run the full height, while the top and bottom strips span only
		// the frame's width, so no area is shaded twice.
		canvas.drawRect(0, 0, frame.left, height, mPaint);
		canvas.drawRect(frame.right, 0, width, height, mPaint);
		canvas.drawRect(frame.left, 0, frame.right, frame.top, mPaint);
		canvas.drawRect(frame.left, frame.bottom, frame.right, height, mPaint);

		// 白色边框
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderWidth);
		canvas.drawRect(frame, mPaint);
	}
}
