/*
 * Hosts an image-cropping view pair. setBitmap rebuilds two full-size children, a zoomable image
 * view under a border view, gives both the same horizontal padding and loads the bitmap. clip()
 * forwards to the image view, so setBitmap must have run first, because that view is created only
 * there.
 */
package com.bravirio.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout
{
	private ClipZoomImageView mZoomImageView;
	private ClipImageBorderView mClipImageView;
	/**
	 * 这里直接写死了大小， 应该由外面传进来
	 */
	private int mHorizontalPadding = 60;
	private Context mContext;

	public ClipImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;

		// Converts the 60 default from dp to pixels once, e.g. 120 px at density 2.0.
		// setHorizontalPadding stores its argument as given, and it reaches the children only on
		// the next setBitmap.
		mHorizontalPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mHorizontalPadding, getResources()
						.getDisplayMetrics());
	}

	/**
	 * 对外公布设置边距的方法
	 */
	public void setHorizontalPadding(int mHorizontalPadding)
	{
		this.mHorizontalPadding = mHorizontalPadding;
	}
	
	public Bitmap clip(){
		return mZoomImageView.clip(); 
	}
	
	public void setBitmap(Bitmap b){
		this.removeAllViews();
		mZoomImageView=new ClipZoomImageView(mContext);
		mClipImageView=new ClipImageBorderView(mContext);
		ViewGroup.LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(mZoomImageView, lp);
		this.addView(mClipImageView, lp);
	    mZoomImageView.setHorizontalPadding(mHorizontalPadding);
	    mClipImageView.setHorizontalPadding(mHorizontalPadding);
		mZoomImageView.setImageBitmap(b);
	}
	
}
