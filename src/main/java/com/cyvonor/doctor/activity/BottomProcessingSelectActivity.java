/*
 * Lets the user pick a decoction-processing choice and, when the first choice is active, a
 * per-packet usage amount, then returns both to the caller. onCreate reads the "processing" and
 * "usage" extras and matches them against two fixed lists to pick the initial highlights. Each
 * option is a tagged TextView in a rebuilt flow layout. Taps go to onClick, which updates the
 * fields and redraws the group. Save returns both values with optSuccess "Y"; cancel returns only
 * optSuccess "N".
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyFlowLayout;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomProcessingSelectActivity extends BaseActivity implements View.OnClickListener{
	
	private Context context;
	//取消
	@ViewInject(id=R.id.tv_cancel,click="click")
	private TextView cancelTV;
	//保存按钮点击
	@ViewInject(id=R.id.tv_save,click="click")
	private TextView saveTV;
	
	private Intent intent;
	private String password1;
	private String password;
	
	//使用说明
	@ViewInject(id=R.id.rl_common_diagnose)
	private RelativeLayout comDiagnoseRL;
	@ViewInject(id=R.id.fl_diagnose)
	private MyFlowLayout diagnoseFL;
	
	@ViewInject(id=R.id.rl_processing)
	private RelativeLayout processingRL;
	@ViewInject(id=R.id.fl_processing)
	private MyFlowLayout processingFL;
	//用量选择区域，仅代煎时显示
	@ViewInject(id=R.id.ll_usage)
	private LinearLayout usageLL;
	
	private String processing;
	
	private String usage;
	
	private String accountNo;
	
	private LayoutInflater inflater;
	
	/**
	 * Index order matters: onClick and onCreate treat index 0 as the only choice that shows the
	 * usage area.
	 */
	private List<String> processingList=new ArrayList<String>();
	
	/**
	 * Index 0 is the default wording and is never returned as a usage; onClick blanks usage when
	 * it is picked.
	 */
	private List<String> comList=new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context=this;
		initTopStatusBar=false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_processing_select);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		inflater=LayoutInflater.from(this);
		SharedPreferences sp = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sp.getString( "loginname", "");
		intent=getIntent();
		processing=intent.getStringExtra("processing");
		usage=intent.getStringExtra("usage");
		processingList.add("推荐代煎");
		processingList.add("推荐自煎");
		processingList.add("皆可");
		// Falls back to index 2 when the extra is blank or matches none of the three entries
		// exactly.
		int defaultIndex=2;
		if(UtilString.isNotBlank(processing)){
			for(int i=0;i<processingList.size();i++){
				if(processingList.get(i).equals(processing)){
					defaultIndex=i;
					break;
				}
			}
		}
		initProcessingFlowlayoutData(defaultIndex);
		if(defaultIndex==0){
			usageLL.setVisibility(View.VISIBLE);
		}
		comList.add("默认14岁以下 80ml/包，14岁以上 180ml/包");
		comList.add("50ml/包");
		comList.add("80ml/包");
		comList.add("100ml/包");
		comList.add("150ml/包");
		comList.add("180ml/包");
		comList.add("200ml/包");
		// An unknown or blank usage highlights index 0, while the usage field keeps the incoming
		// string until a tap replaces it.
		int defaultIndex1=0;
		if(UtilString.isNotBlank(usage)){
			for(int i=0;i<comList.size();i++){
				if(comList.get(i).equals(usage)){
					defaultIndex1=i;
					break;
				}
			}
			
		}
		initCommonFlowlayoutData(defaultIndex1);
	}

	/**
	 * Bound through the ViewInject click attribute rather than onClick, which only handles the
	 * option tags.
	 */
	public void click(View view){
		int id=view.getId();
		switch(id){
			case R.id.tv_cancel:
				closeWindow("N");
				break;
			case R.id.tv_save:
				Intent intent=new Intent();
				intent.putExtra("processing", processing);
				intent.putExtra("usage", usage);
				intent.putExtra("optSuccess", "Y");
				setResult(RESULT_OK,intent);
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Cancel path: no processing or usage extras are put, so the caller sees only optSuccess.
	 */
	private void closeWindow(String optSuccess){
		
		Intent intent=new Intent();
		intent.putExtra("optSuccess", optSuccess);
		setResult(RESULT_OK,intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v==null){
			return;
		}
		try{
			if(v instanceof TextView){
				// Tags have the form "type,index", for example "usage,3" for the fourth usage
				// entry; a tag without a comma throws, and the catch below swallows it.
				String tag=(String)v.getTag();
				if(UtilString.isNotBlank(tag)){
					String[] tagArrays=tag.split(",");
					String type=tagArrays[0];
					String index=tagArrays[1];
					if(type.equals("usage")){
						usage=comList.get(Integer.valueOf(index));
						initCommonFlowlayoutData(Integer.valueOf(index));
						//选择默认用量时不传具体用量
						if(index.equals("0")){
							usage="";
						}
					}else{
						// Any type other than "usage" is treated as a processing tap.
						processing=processingList.get(Integer.valueOf(index));
						initProcessingFlowlayoutData(Integer.valueOf(index));
						if(index.equals("0")){
							usageLL.setVisibility(View.VISIBLE);
						}else{
							// Leaving index 0 hides the usage area and clears usage, so a saved
							// non-index-0 choice never carries a usage.
							usageLL.setVisibility(View.GONE);
							usage="";
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the whole flow layout instead of recolouring, so each call drops the old one from
	 * processingRL and adds a fresh one with only defaultIndex in blue.
	 */
	private void initProcessingFlowlayoutData(int defaultIndex) {
		if(processingFL!=null){
			processingRL.removeView(processingFL);
		}
		processingFL=ScreenUtil.createMyFlowLayout(context);
		
		String color="gray";
		for(int i=0;i<processingList.size();i++){
			color="gray";
			if(i==defaultIndex){
				color="blue";
			}
			TextView tv_tag=ScreenUtil.createTextView(context, processingList.get(i), 14, color);
			tv_tag.setTag("prrocessing,"+i);
			tv_tag.setOnClickListener(this);
			processingFL.addView(tv_tag);
		}
		processingRL.addView(processingFL);
	}
	/**
	 * Same rebuild as the processing group, on comDiagnoseRL, with tags built from the "usage"
	 * prefix.
	 */
	private void initCommonFlowlayoutData(int defaultIndex1) {
		if(diagnoseFL!=null){
			comDiagnoseRL.removeView(diagnoseFL);
		}
		diagnoseFL=ScreenUtil.createMyFlowLayout(context);
		
		String color="gray";
		for(int i=0;i<comList.size();i++){
			color="gray";
			if(i==defaultIndex1){
				color="blue";
			}
			TextView tv_tag=ScreenUtil.createTextView(context, comList.get(i), 14, color);
			tv_tag.setTag("usage,"+i);
			tv_tag.setOnClickListener(this);
			diagnoseFL.addView(tv_tag);
		}
		comDiagnoseRL.addView(diagnoseFL);
	}
	
	@Override
	public void finish() {
		super.finish();
	}

}
