/*
 * Binds forum thread summaries, each a map of strings, to rows of the item_luntan layout: avatar,
 * title, author, face icon, activity and reply counts, and last reply time. Each bind fetches the
 * avatar through DownLoadImage from a URL built from "sf" and "uid". It also sets a click listener
 * that opens LuntanXx for that thread, passing its "id" and "title". clear and addItem change the
 * same list the caller passed in.
 */
package com.bravirio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravirio.diary.widget.CircularImage;
import com.bravirio.ui.LuntanXx;
import com.bravirio.utils.DownLoadImage;
import com.zzr360.jxapp.R;

import java.util.List;
import java.util.Map;

/**
 * 论坛列表适配器
 */
public class BBSListViewAdapter extends BaseAdapter{
	
	//表情数组 0为默认数组
	private static int[] faceType=new int[]{
			R.drawable.face001,R.drawable.face001,R.drawable.face002,R.drawable.face003,R.drawable.face004,
			R.drawable.face005,R.drawable.face006,R.drawable.face007,R.drawable.face008,R.drawable.face009,
			R.drawable.face010,R.drawable.face011,R.drawable.face012,R.drawable.face013,R.drawable.face014,
			R.drawable.face015,R.drawable.face016};
	
	//传过来的内容
	private List<Map<String,String>> items;
	
	//图层加载
	private LayoutInflater inflater;
	//上下文
	private Context mContext;
	
	/**
	 * Keeps the caller's list itself, not a copy, so clear and addItem change the caller's data.
	 */
	public BBSListViewAdapter(Context context,List<Map<String,String>> items){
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
	
	/**
	 * Empties the shared list but does not notify the view; call notifyDataSetChanged afterwards.
	 */
	public void clear(){
		this.items.clear();
	}

	@SuppressLint("InflateParams") @Override
	public View getView(final int position, View view, ViewGroup parent) {
		if(view==null){
			// Inflation happens only for a fresh row. Recycled rows keep their views and get new
			// values below.
			view=inflater.inflate(R.layout.item_luntan,null);
		}
		
		//圆形图像view
		CircularImage bbspic=(CircularImage) view.findViewById(R.id.bbslistpic);
		//标题textview
		TextView bbstitle=(TextView) view.findViewById(R.id.bbslisttitle);
		//用户名
		TextView bbsname=(TextView) view.findViewById(R.id.bbslistname);
		//血条
		ImageView bbsface=(ImageView) view.findViewById(R.id.bbslistface);
		//回复次数/点击率
		TextView bbsreply=(TextView) view.findViewById(R.id.bbslistreply);
		//最后更新时间
		TextView bbslastupdate=(TextView) view.findViewById(R.id.bbslistlastupdate);
		
		//头像
		bbspic.setImageResource(R.drawable.face3);
		String picurl;
		// A missing or non-numeric "sf" throws. Values other than 0 or 1 skip the download and
		// keep the face3 placeholder.
		switch(Integer.valueOf(items.get(position).get("sf"))){
		case 0:
			picurl=mContext.getString(R.string.nurl)+"/up/face/teacher_"+items.get(position).get("uid")+".png";
			bbspic.setTag(picurl);
			DownLoadImage task1=new DownLoadImage(bbspic,mContext);
			task1.execute(picurl);
			break;
		case 1:
			picurl=mContext.getString(R.string.nurl)+"/up/face/student_"+items.get(position).get("uid")+".png";
			bbspic.setTag(picurl);
			DownLoadImage task2=new DownLoadImage(bbspic,mContext);
			task2.execute(picurl);
			break;
		}
		
		bbstitle.setText(items.get(position).get("title"));
		bbsname.setText(items.get(position).get("uname"));
		//表情
		int f=Integer.parseInt(("".equals(items.get(position).get("bc"))?"0":items.get(position).get("bc")));
		// An empty "bc" maps to 0. Values above 16 index past the array and throw.
		int facepic=BBSListViewAdapter.faceType[f];
		
		bbsface.setImageResource(facepic);
		// For example, click "5" and reply "2" show as "活跃：5 回复：2".
		bbsreply.setText("活跃："+items.get(position).get("click")+" 回复："+items.get(position).get("reply"));
		bbslastupdate.setText(items.get(position).get("rpTime"));
		
		// The listener is replaced on every bind, so a recycled row opens the thread for its
		// current position, not an earlier one.
		view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext, LuntanXx.class);
				intent.putExtra("id", items.get(position).get("id"));
				//获取主贴标题显示
				intent.putExtra("title", items.get(position).get("title"));
				mContext.startActivity(intent);
			}
			
		});
		return view;
	}
	
	/**
	 * Appends without notifying the view; the list needs notifyDataSetChanged to show the new row.
	 */
	public void addItem(Map<String,String> item){
		this.items.add(item);
	}

}
