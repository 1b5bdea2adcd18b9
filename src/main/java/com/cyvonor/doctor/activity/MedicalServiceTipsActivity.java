/*
 * Fetches grouped explanatory tips from the gateway on a background thread and shows them as one
 * list of section headers, each followed by its tip rows. The thread posts message 1 with the
 * response, or 3 when the response is null or the request throws. MyHandler only acts on 1. A 3
 * just hides the loading dialog, since that runs before the switch, and shows no toast.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalServiceTipsActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	
	private ListView rewardsLV;       //说明列表

	private Context context;
	private MyHandler handler;
	

	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private TipsAdapter adapter;

	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_service_tips);
		context = this;
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo=sharedata.getString("loginname", "");
		
		adapter = new TipsAdapter(context, expressList);
		rewardsLV = findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);
		
		(new loadServiceSettingThread()).start();
		
	}
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Despite its name this requests the tips endpoint; it uses the same message codes as the
	 * settings screen.
	 */
	private class loadServiceSettingThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);

				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.service.example/gateway/getMedicalServiceTips.action";
				String resultJsonStr = instance.synPost(url, params);

				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(3);
					msg.getData().putString("errorMsg", "获取数据失败");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();

				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "获取数据失败");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	
	/**
	 * Rebuilds expressList from "data": each section adds a group row with its title, then one row
	 * per tip with that tip's title and keyword. For example, one section titled T with a single
	 * tip {title x, keyword k} gives two rows, T and x. A missing errorCode, errorMsg, title, tips
	 * or keyword throws, which the catch turns into an empty list and a generic toast.
	 */
	private void afterGetItemsSuccess(String json){
		if(TextUtils.isEmpty(json))
			return;

		try {
			JSONObject obj = new JSONObject(json);
			String errorCode = obj.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				Toast.makeText(this, obj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}

			expressList.clear();
			
			JSONArray sections = obj.getJSONArray("data");
			for (int s = 0; s < sections.length(); s++) {
				JSONObject section = sections.getJSONObject(s);
				ExpressInfo expressInfo = new ExpressInfo();
				expressInfo.setContent(section.getString("title"));
				expressInfo.setGroup(true);
				expressList.add(expressInfo);
				
				JSONArray tips = section.getJSONArray("tips");
				if(tips!=null&&tips.length()>0){
					for(int i = 0; i<tips.length();i++){
						JSONObject drugJson = tips.getJSONObject(i);
						String tip = drugJson.getString("title");
						String keyword = drugJson.getString("keyword");
						
						ExpressInfo expressInfo2 = new ExpressInfo();
						
						expressInfo2.setContent(tip==null?"":tip);
						expressInfo2.setGroup(false);
						expressInfo2.setKeyword(keyword);
						expressList.add(expressInfo2);
					}
				}
			}
			adapter.notifyDataSetChanged();

			resetListViewHeightLayout(rewardsLV, adapter);

		} catch (JSONException e) {
			e.printStackTrace();
			// Clears and redraws so a partly parsed response is not left on screen.
			expressList.clear();
			adapter.notifyDataSetChanged();
			resetListViewHeightLayout(rewardsLV, adapter);
			Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
		}
	}

	static class MyHandler extends Handler {
		WeakReference<MedicalServiceTipsActivity> mActivity;

		MyHandler(MedicalServiceTipsActivity activity) {
			mActivity = new WeakReference<MedicalServiceTipsActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MedicalServiceTipsActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			theActivity.hideLoadingDialog();

			switch (msg.what) {
			case 1: {
				String jsonData = msg.getData().getString("resultJsonStr");

				theActivity.afterGetItemsSuccess(jsonData);

			}
				break;
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
