/*
 * Builds the More screen: a title bar with its side buttons hidden, plus three entries that each
 * open the MyWeb activity with a fixed title and a page under the base URL from the wurl string
 * resource. onCreateView inflates the layout, finds the views and wires the listeners. onStart
 * then shows or hides the V6 title strip from the flag read during init.
 */
package com.bravirio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravirio.tools.MyApp;
import com.bravirio.ui.MyWeb;
import com.zzr360.jxapp.R;

public class MoreFragment extends Fragment {
	private boolean isShowV6;
	private View mBaseView;
	private View titleView_V6;
	private TextView titleView;
	private TextView leftBtn;
	private TextView rightBtn;
	private View gywmBtn;
	private View lxwmBtn;
	private View wxzghBtn;
	private String wurl;
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_more, null);
		// findView must run before init, because init sets text and listeners on the views it
		// found.
		findView();
		init();
		return mBaseView;
	}

	@Override
	public void onStart() {
		super.onStart();	
		// isShowV6 comes from the application object in init, which runs during onCreateView,
		// before onStart.
		if(isShowV6){
			titleView_V6.setVisibility(View.VISIBLE);
		}else{
			titleView_V6.setVisibility(View.GONE);
		}
	}

	private void findView() {
		// The title views are searched only inside the title_bar2 container.
		titleView_V6 = mBaseView.findViewById(R.id.title_bar2).findViewById(R.id.titleview_V6);
		titleView = (TextView) mBaseView.findViewById(R.id.title_bar2).findViewById(R.id.title_text);
		leftBtn = (TextView) mBaseView.findViewById(R.id.title_bar2).findViewById(R.id.left_btn);
		rightBtn = (TextView) mBaseView.findViewById(R.id.title_bar2).findViewById(R.id.right_btn);
		gywmBtn = mBaseView.findViewById(R.id.ll_gywm);
		lxwmBtn = mBaseView.findViewById(R.id.ll_lxwm);
		wxzghBtn = mBaseView.findViewById(R.id.ll_wxgzh);
		
	}

	private void init() {
		// wurl is read once here, and each listener appends a fixed path to it, e.g. the base
		// followed by "/m/about.html".
		wurl = getString(R.string.wurl);
		MyApp myApp = (MyApp) (this.getActivity()).getApplicationContext();
		isShowV6 = myApp.isShowV6();

		titleView.setText(getString(R.string.more));
		leftBtn.setVisibility(View.INVISIBLE);
		rightBtn.setVisibility(View.INVISIBLE);
		
		gywmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent and its title and url extras are built fresh on every tap from the
				// wurl captured in init.
				Intent intent = new Intent(mBaseView.getContext(), MyWeb.class);  
				intent.putExtra("title","关于我们");
				intent.putExtra("url",wurl + "/m/about.html");
				MoreFragment.this.startActivity(intent);
			}
		});
		
		lxwmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mBaseView.getContext(), MyWeb.class);  
				intent.putExtra("title","联系我们");
				intent.putExtra("url",wurl + "/m/about2.html");
				MoreFragment.this.startActivity(intent);
			}
		});
		
		wxzghBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mBaseView.getContext(), MyWeb.class);  
				intent.putExtra("title","微信公众号");
				intent.putExtra("url",wurl + "/m/wx.html");
				MoreFragment.this.startActivity(intent);
			}
		});
	}

	
}
