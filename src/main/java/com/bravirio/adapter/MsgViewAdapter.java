/*
 * Binds messages, each a map of objects, to item_msg rows showing student name, send time,
 * content, an optional attachment link and an optional image. Because rows are recycled, each
 * branch resets the attachment height, image height, image and click listener for the current row.
 * A present attachment downloads through DownloadUtils.download2 when tapped. A present image
 * shows a spinning loading drawable while DownLoadImage fetches it, and tapping it opens BigImage.
 * The static dp2px and px2dp helpers convert sizes using the display density.
 */
package com.bravirio.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravirio.ui.BigImage;
import com.bravirio.utils.DownLoadImage;
import com.bravirio.utils.DownloadUtils;
import com.zzr360.jxapp.R;

import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class MsgViewAdapter extends BaseAdapter{
	//传过来的内容
	private List<Map<String,Object>> items;
	
	//图层加载
	private LayoutInflater inflater;
	//上下文
	private Context mContext;
	
	
	/**
	 * Stores the caller's list by reference; addItem and removeItem change that same list.
	 */
	public MsgViewAdapter(Context context,List<Map<String,Object>> items){
		this.items=items;
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext=context;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(final int position, View view, ViewGroup parent) {
		if(view==null){
			view=inflater.inflate(R.layout.item_msg,null);
		}
		
		//消息ID
		int msgid=Integer.valueOf(items.get(position).get("msgid").toString());
		//学生姓名
		TextView stuname=(TextView) view.findViewById(R.id.stuname);
		//推送时间
		TextView stime=(TextView) view.findViewById(R.id.stime);
		//消息内容
		TextView content=(TextView) view.findViewById(R.id.content);
		//图片
		ImageView pic=(ImageView) view.findViewById(R.id.pic);
		//附件
		TextView file=(TextView) view.findViewById(R.id.file);
		
		
		// Each value is converted with toString, so a missing key here throws a
		// NullPointerException.
		stuname.setText(items.get(position).get("stuname").toString());
		stime.setText(items.get(position).get("stime").toString());
		content.setText(items.get(position).get("content").toString());
		
		//判断是否有附件
		if(items.get(position).get("file")==null||items.get(position).get("file").equals("")){
			// With no attachment, the text is cleared and setHeight(0) collapses the view.
			file.setText("");
			file.setHeight(0);
		}else{
			file.setText("附件下载");
			// A recycled row may have been hidden with a height of 0 above.
			file.setMaxHeight(Integer.MAX_VALUE);
			// The listener reads the attachment from the map at tap time, through the captured
			// final position.
			file.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					//附件下载
					DownloadUtils.download2(mContext, items.get(position).get("file").toString());
				}
				
			});
		}
		
		// The tag is set before the branch, so a row with no picture gets "" rather than a URL
		// left over from its previous use.
		pic.setTag(items.get(position).get("pic")==null?"":items.get(position).get("pic").toString());
		//判断是否有图片
		if(items.get(position).get("pic")==null||items.get(position).get("pic").equals("")){
			// No picture gives a 5dp strip with the kong drawable. The empty listener replaces any
			// enlarge action a recycled row still carried.
			pic.getLayoutParams().height=MsgViewAdapter.dp2px(mContext, 5f);
			pic.setImageResource(R.drawable.kong);
			pic.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
				}
				
			});
		}else{
			//旋转动画
			Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tip);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			pic.setImageResource(R.drawable.loading1);
			// The tip animation runs with a linear interpolator, so the loading1 image spins at a
			// steady speed until the download replaces it.
			pic.startAnimation(operatingAnim); 
			
			DownLoadImage task=new DownLoadImage(pic,mContext);
			task.execute(items.get(position).get("pic").toString());
			// For example, at density 2.0 the 60dp image row becomes (int)(60*2+0.5) = 120 px.
			pic.getLayoutParams().height=MsgViewAdapter.dp2px(mContext, 60f);
			pic.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					//跳转大图显示
					Intent intent=new Intent(mContext, BigImage.class);
					// Passes the image URL to BigImage under the key "imagUrl".
					intent.putExtra("imagUrl", items.get(position).get("pic").toString());
					mContext.startActivity(intent);
				}
				
			});
		}
		
		return view;
	}
	
	public void addItem(Map<String,Object> item){
		this.items.add(item);
	}
	
	/**
	 * Removes by index with List.remove(int), which throws when the position is out of range. The
	 * view is not notified.
	 */
	public void removeItem(int position){
		this.items.remove(position);
	}
	
	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dp(Context ctx, float pxValue) {
		// Adding 0.5 before the int cast rounds to the nearest whole number. For example, 121 px
		// at density 2.0 gives 60.5+0.5 = 61 dp.
		float scale = ctx.getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dp2px(Context ctx,float dpValue){
		float scale = ctx.getResources().getDisplayMetrics().density;
	    // For example, 5dp at density 3.0 gives (int)(15.5) = 15 px.
	    return (int) (dpValue * scale + 0.5f);
	}

}
