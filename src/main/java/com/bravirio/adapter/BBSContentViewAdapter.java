/*
 * Binds forum replies, each a map of strings, to rows of the item_luntanxx layout, showing avatar,
 * user name, face icon, post time, text and floor number. getView reuses a recycled row when one
 * is given, then overwrites every shown field from the map at that position. The avatar URL is
 * built from the "sf" and "uid" keys and handed to DownLoadImage to fetch in the background. The
 * adapter reads and appends to the list it was given.
 */
package com.bravirio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravirio.diary.widget.CircularImage;
import com.bravirio.utils.DownLoadImage;
import com.zzr360.jxapp.R;

import java.util.List;
import java.util.Map;

/**
 * 论坛回复列表适配器
 */
public class BBSContentViewAdapter extends BaseAdapter{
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
	 * Stores the caller's list by reference, so addItem and outside changes to that list both
	 * affect what the adapter shows.
	 */
	public BBSContentViewAdapter(Context context,List<Map<String,String>> items){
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
			// Inflates only when no recycled row is passed in.
			view=inflater.inflate(R.layout.item_luntanxx,null);
		}
		
		//圆形图像view
		CircularImage bbspic=(CircularImage) view.findViewById(R.id.bbscontentpic);
		//用户名
		TextView bbsuname=(TextView) view.findViewById(R.id.bbscontentname);
		//血条
		ImageView bbsface=(ImageView) view.findViewById(R.id.bbscontentface);
		//发表时间
		TextView bbstime=(TextView) view.findViewById(R.id.bbscontentsettime);
		//内容
		TextView bbscontent=(TextView) view.findViewById(R.id.bbscontentmain);
		//回复次序
		TextView bbsorder=(TextView) view.findViewById(R.id.bbscontentorder);
		
		//头像
		bbspic.setImageResource(R.drawable.face3);
		String picurl;
		// Integer.valueOf throws if "sf" is missing or not numeric. Only 0 (teacher) and 1
		// (student) start a download; any other value leaves the face3 placeholder. For example,
		// sf "1" with uid "42" gives the nurl string followed by "/up/face/student_42.png".
		switch(Integer.valueOf(items.get(position).get("sf"))){
		case 0:
			picurl=mContext.getString(R.string.nurl)+"/up/face/teacher_"+items.get(position).get("uid")+".png";
			// The tag records which URL this row last asked for.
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
		
		//表情
		int f=Integer.parseInt(("".equals(items.get(position).get("bc"))?"0":items.get(position).get("bc")));
		// An empty "bc" falls back to index 0, and indexes 0 and 1 both show face001. Only 0 to 16
		// are valid; a larger or negative value throws, so bc "3" gives face003.
		int facepic=BBSContentViewAdapter.faceType[f];
		
		bbsuname.setText(items.get(position).get("uname"));
		bbsface.setImageResource(facepic);
		String order =null;
		// Position 0 is the opening post. Every other row shows position+1, so position 2 reads
		// "3楼".
		if(position==0)order="楼主";
		else order=(position+1)+"楼";
		bbsorder.setText(order);
		bbstime.setText(items.get(position).get("stime"));
		bbscontent.setText(items.get(position).get("info"));
		return view;
	}
	
	/**
	 * Appends to the shared list without notifying the view; the list only redraws after
	 * notifyDataSetChanged.
	 */
	public void addItem(Map<String,String> item){
		this.items.add(item);
	}

}
