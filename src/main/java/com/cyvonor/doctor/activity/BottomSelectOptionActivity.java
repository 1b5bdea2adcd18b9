/*
 * Shows a full-screen bottom popup with a title, a tip line and the two choices "有" and "无" as
 * tappable text views in a flow layout. Tapping a choice records it in processing and rebuilds the
 * layout so that only that choice is blue. Cancel returns optSuccess "N". Save returns optSuccess
 * "Y" plus the current choice under "processing". Both set RESULT_OK, so callers must tell them
 * apart by optSuccess. processingList must be filled before initProcessingFlowlayoutData runs,
 * because the highlight index and the tap handler both index into it.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyFlowLayout;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 底部弹出的"有/无"单项选择窗口
 */
public class BottomSelectOptionActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	@ViewInject(click = "click", id = R.id.tv_cancel) private TextView cancelTV;
	@ViewInject(click = "click", id = R.id.tv_save) private TextView saveTV;
	@ViewInject(id = R.id.tv_title) private TextView titleTV;
	@ViewInject(id = R.id.tv_tips) private TextView tipsTV;
	@ViewInject(id = R.id.fl_processing) private MyFlowLayout processingFL;
	@ViewInject(id = R.id.rl_processing) private RelativeLayout processingRL;
	private LayoutInflater inflater;
	private Intent intent;
	private String processing;
	
	/**
	 * Option labels in display order; the index carried in each option view's tag points into this
	 * list.
	 */
	private List<String> processingList = new ArrayList<>();
	private List<String> comList = new ArrayList<>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		this.initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_option_select);
		// Stretches the window to the whole screen so the popup layout covers the activity
		// underneath.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		inflater = LayoutInflater.from(this);
		intent = getIntent();
		
		processing = intent.getStringExtra("processing");
		String title = intent.getStringExtra("title");
		String tips = intent.getStringExtra("tips");
		
		// Missing extras become empty strings, so a launch without a title or tips shows blank
		// text.
		if(title == null)title="";
		if(tips == null)tips="";
		titleTV.setText(title);
		tipsTV.setText(tips);
		
		// Defaults to index 1 (the second option) when no "processing" extra is passed or it
		// matches neither option; processing is then set to the highlighted option so that saving
		// at once returns it.
		int idx = 1;
		processingList.add("有");
		processingList.add("无");
		if(UtilString.isNotBlank(processing)) {
			for(int i = 0 ; i < processingList.size() ; i++) {
				if(processingList.get(i).equals(processing)) {
					idx = i;
					break;
				}
			}
		}
		processing = processingList.get(idx);
		initProcessingFlowlayoutData(idx);
	}
	
	/**
	 * Bound through the ViewInject click attribute to the cancel and save views only; taps on the
	 * options go to onClick instead.
	 */
	public void click(View v) {
		switch(v.getId()) {
		case R.id.tv_cancel: 				//取消
			closeWindow("N");
			break;
		case R.id.tv_save: 					//完成
			Intent intent = new Intent();
			// Returns the last option tapped, or the highlighted option if nothing was tapped.
			intent.putExtra("processing", processing);
			intent.putExtra("optSuccess", "Y");
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	private void closeWindow(String optSuccess) {
		Intent intent = new Intent();
		intent.putExtra("optSuccess", optSuccess);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if(v == null)return ;
		try {
			if(v instanceof TextView) {
				TextView option = (TextView)v;
				String tag = (String)option.getTag();
				if(UtilString.isNotBlank(tag)) {
					// Tags have the form "prrocessing,<index>" and only the index part is used:
					// "prrocessing,1" gives index 1, which is "无". A tag without a numeric second
					// part throws, and the catch below swallows it, leaving the choice unchanged.
					String[] tagsArr = tag.split(",");
					String type = tagsArr[0];
					String idx = tagsArr[1];
					processing = processingList.get(Integer.valueOf(idx));
					initProcessingFlowlayoutData(Integer.valueOf(idx));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void initProcessingFlowlayoutData(int defaultIdx) {
		// The first call removes the flow layout injected from the XML; later calls remove the one
		// built last time, so repeated taps never stack layouts inside processingRL.
		if(processingFL != null)processingRL.removeView(processingFL);
		int width =  ScreenUtil.dip2px(context, 60);
		processingFL = ScreenUtil.createMyFlowLayout(context);
		for (int i = 0; i < processingList.size(); i++) {
			String color = "gray";
			// The colour is passed by name to ScreenUtil.createTextView; only the option at
			// defaultIdx is blue.
			if(i == defaultIdx)color="blue";
			TextView tv =  ScreenUtil.createTextView(context, processingList.get(i), 14, color, width, 0);
			tv.setTag("prrocessing," + i);
			tv.setOnClickListener(this);
			processingFL.addView(tv);
		}
		processingRL.addView(processingFL);
	}
	
	
	@Override
	public void finish() {
		super.finish();
	}
	
	
}
