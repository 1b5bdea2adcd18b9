/*
 * Shows a picker for one drug with two groups of tappable options, processing methods and
 * replacement drugs, each taken from a string-list extra. Each group is drawn as a flow layout of
 * text views whose tags record the group and the index. onClick toggles the tapped option and
 * rebuilds that group, so at most one option per group is highlighted. Save returns the current
 * processing and replaceDrug choices, and cancel returns only "optSuccess" = "N".
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyFlowLayout;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomZyOptReplaceSelectActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(id=R.id.tv_title)
	private TextView titleTV;
	@ViewInject(id=R.id.ll_processing)
	private LinearLayout processingLL;	// 加工方法的容器
	@ViewInject(id=R.id.rl_processing)
	private RelativeLayout processingRL;	// 加工方法的容器的外层容器
	@ViewInject(id=R.id.fl_processing)
	private MyFlowLayout processingFL;
	@ViewInject(id=R.id.tv_replace_drug)
	private TextView replaceTitleTV;
	@ViewInject(id=R.id.ll_replace_drugs)
	private LinearLayout drugsLL;	// 可替换药材的容器
	@ViewInject(id=R.id.rl_replace_drugs)
	private RelativeLayout drugsRL;	// 可替换药材的容器的外层容器
	@ViewInject(id=R.id.fl_replace_drugs)
	private MyFlowLayout drugsFL;

	@ViewInject(click="click", id=R.id.tv_cancel)
	private TextView cancelTV;
	@ViewInject(click="click", id=R.id.tv_save)
	private TextView saveTV;

	private LayoutInflater inflater;
	private Context context;
	private Intent intent;

	/**
	 * Current choices returned on save: processing starts from the "processing" extra, replaceDrug
	 * stays null until a replacement drug is tapped, and untapping either sets it to "".
	 */
	private String processing;
	private String replaceDrug;
	/**
	 * An option counts as chosen when its selected value is "Y"; the rebuild methods reset every
	 * other option to "".
	 */
	private List<OptionVO> processingList = new ArrayList<OptionVO>();
	private List<OptionVO> drugsList = new ArrayList<OptionVO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_zy_opt_replace_select);

		getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);

		intent = getIntent();
		processing = intent.getStringExtra("processing");
		String drugName = intent.getStringExtra("drugName");

		titleTV.setText(drugName!=null?drugName:"");
		List<String> options = intent.getStringArrayListExtra("optList");
		if(options!=null && options.size()>0){
			for(String val : options){
				processingList.add(new OptionVO(val, ""));
			}
		}
		List<String> drugs = intent.getStringArrayListExtra("drugsList");
		if(drugs!=null && drugs.size()>0){
			for(String val : drugs){
				drugsList.add(new OptionVO(val, ""));
			}
		}

		// 加工方法
		if(processingList.size()>0){
			// Finds the first option whose name equals the incoming processing value; when none
			// matches, -1 draws every option unselected.
			int selectedIndex = -1;
			if(UtilString.isNotBlank(processing)){
				for(int i=0; i<processingList.size(); i++){
					if(processingList.get(i).getName().equals(processing)){
						selectedIndex = i;
						break;
					}
				}
			}
			// Passing the index of a still-unselected option marks it "Y", so the incoming choice
			// is highlighted on open.
			initProcessingFlowlayoutData(selectedIndex);
			processingLL.setVisibility(View.VISIBLE);
		} else{
			processingLL.setVisibility(View.GONE);
		}
		if(drugsList!=null && drugsList.size()>0){
			// Starts with no replacement drug highlighted.
			initCommonFlowlayoutData(-1);
			replaceTitleTV.setText("可替换药材");
		}else{
			replaceTitleTV.setText("没有可替换药材");
		}
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				closeWindow("N");
				break;
			case R.id.tv_save:
				// Both values go back even if untouched; an untouched replaceDrug is sent as null.
				Intent i = new Intent();
				i.putExtra("processing", this.processing);
				i.putExtra("replaceDrug", this.replaceDrug);
				i.putExtra("optSuccess", "Y");
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
		}
	}

	private void closeWindow(String stateflag) {
		Intent i = new Intent();
		i.putExtra("optSuccess", stateflag);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	// 点击选项卡后修改选择项的背景
	@Override
	public void onClick(View v) {
		// Tags have the form "<group>,<index>"; only the "replaceDrug" prefix is tested, so any
		// other prefix is handled as a processing option.
		if (v == null) {
			return;
		}
		try {
			if (v instanceof TextView) {
				String tag = (String) v.getTag();
				if(UtilString.isNotBlank(tag)){
					String[] arr = tag.split(",");
					String flag = arr[0];
					String indexStr = arr[1];
					if(flag.equals("replaceDrug")){
						// 点击可替换药材
						OptionVO optUse = drugsList.get(Integer.valueOf(indexStr));
						// Reads the selected state before the rebuild flips it: a blank state
						// means this tap selects, so the name is stored, and a set state means
						// this tap deselects it.
						if (UtilString.isBlank(optUse.getSelected())) {
							replaceDrug = optUse.getName();
						} else {
							replaceDrug = "";
						}
						initCommonFlowlayoutData(Integer.valueOf(indexStr));
					} else{
						// 点击加工方法值
						OptionVO optModify = processingList.get(Integer.valueOf(indexStr));
						if (UtilString.isBlank(optModify.getSelected())) {
							processing = optModify.getName();
						} else {
							processing = "";
						}
						initProcessingFlowlayoutData(Integer.valueOf(indexStr));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 生成加工方法的FlowLayout
	private void initProcessingFlowlayoutData(int clickIndex){
		// Replaces the whole flow layout on each call instead of recolouring views, which drops
		// the old click targets along with the old highlight.
		if (processingFL != null) {
			processingRL.removeView(processingFL);
		}
		processingFL = ScreenUtil.createMyFlowLayout(context);
		for (int i = 0; i < processingList.size(); i++) {
			String txtColor = "gray";
			OptionVO opt = processingList.get(i);
			// For example, tapping index 2 while it is blank marks it "Y" in blue; tapping it
			// again clears it to gray, and every other index is cleared either way.
			if(i == clickIndex){
				if (UtilString.isBlank(opt.getSelected())) {
					opt.setSelected("Y");
					txtColor = "blue";
				} else {
					opt.setSelected("");
					txtColor = "gray";
				}
			} else {
				opt.setSelected("");
			}
			TextView tv = ScreenUtil.createTextView(context, opt.getName(), 14, txtColor);
			tv.setTag("prrocessing," + i);
			tv.setOnClickListener(this);
			processingFL.addView(tv);
		}
		processingRL.addView(processingFL);
	}

	// 生成可替换药材的FlowLayout
	private void initCommonFlowlayoutData(int clickIndex){
		// Same rebuild as the processing group, but the tags carry the "replaceDrug" prefix that
		// onClick checks for.
		if (drugsFL != null) {
			drugsRL.removeView(drugsFL);
		}
		drugsFL = ScreenUtil.createMyFlowLayout(context);
		for (int i = 0; i < drugsList.size(); i++) {
			String txtColor = "gray";
			OptionVO opt = drugsList.get(i);
			if(i == clickIndex){
				if (UtilString.isBlank(opt.getSelected())) {
					opt.setSelected("Y");
					txtColor = "blue";
				} else {
					opt.setSelected("");
					txtColor = "gray";
				}
			} else {
				opt.setSelected("");
			}
			TextView tv = ScreenUtil.createTextView(context, opt.getName(), 14, txtColor);
			tv.setTag("replaceDrug," + i);
			tv.setOnClickListener(this);
			drugsFL.addView(tv);
		}
		drugsRL.addView(drugsFL);
	}

	@Override
	public void finish() {
		super.finish();
	}
}
