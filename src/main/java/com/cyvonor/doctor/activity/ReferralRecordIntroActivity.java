/*
 * Intro page shown before a doctor starts a referral. It loads the tips from the server, shows the
 * description and the tip list, and its save button opens ReferralRecordAddActivity. onCreate
 * reads the login name and the target extras, binds TipsAdapter to expressList, and starts
 * GetReferralRecordTipsThread. MyHandler brings the reply to the main thread: code 5 refills
 * expressList in afterGetItemsSuccess, and code 3 shows an error toast. gotoSubmit passes the
 * three intent extras on unchanged and closes this page.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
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

/**
 * 医生发起转诊之前的说明页面
 *
 */
public class ReferralRecordIntroActivity extends BaseActivity{

    @ViewInject(click ="click",id=R.id.save_tv)
    private TextView sendTV;
    @ViewInject(click ="click",id=R.id.toback)
    private TitleImageView toBack;
    @ViewInject(id=R.id.lv_tips)
    private ListView mListView;
    @ViewInject(id=R.id.tv_description)
    private TextView descTV;
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	/**
	 * These three intent extras are only carried through to ReferralRecordAddActivity.
	 */
	private String toAccountNo;
	private String toDoctorName;
	private String recordType;
	/**
	 * The adapter shares this list, so it is refilled in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	private TipsAdapter adapter;
	private Context context;
	private DialogSelect existDialog;
	private ReferralRecordIntroActivity.MyHandler handler;
	private String description;
	private DialogMsgOpt forceDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_record_intro);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo=sharedata.getString("loginname","");
        Intent intent = getIntent();
        toAccountNo = intent.getStringExtra("toAccountNo");
        toDoctorName = intent.getStringExtra("toDoctorName");
        recordType = intent.getStringExtra("recordType");
        // The adapter is bound before the request starts, so the list stays empty until the tips
        // arrive.
        adapter = new TipsAdapter(context, expressList);
        mListView.setAdapter(adapter);
        new GetReferralRecordTipsThread().start();
	}
	
    public void click(View v) {
    	switch (v.getId()) {
		case R.id.save_tv:
			gotoSubmit();
			break;
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
    }
    
    /**
     * Finishing here means that leaving the add screen returns to the page before this intro, not
     * to the intro itself.
     */
    private void gotoSubmit(){
		Intent intent = new Intent();
		intent.setClass(this, ReferralRecordAddActivity.class);
		intent.putExtra("toAccountNo", toAccountNo);
		intent.putExtra("toDoctorName", toDoctorName);
		intent.putExtra("recordType", recordType);
		startActivity(intent);
		finish();
    }
	
	
	/**
	 * 解析从服务端获取到的转诊说明
	 * @param resultJsonStr
	 */
	private void afterGetItemsSuccess(String resultJsonStr) {
		// Runs on the main thread through handler message 5. An empty reply is ignored.
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		Log.e("===", resultJsonStr);
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			String errorCode = json.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")){
				Toast.makeText(this, json.getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
			}else{
				if(json.has("description")){
					descTV.setText(json.getString("description"));
				}else{
					descTV.setText("");
				}
				
				// Cleared before refilling so that a repeated load does not duplicate rows. A
				// missing tips key throws and skips the rest of this block.
				expressList.clear();
				JSONArray jsonObject = json.getJSONArray("tips");
				if(jsonObject != null && jsonObject.length() > 0){
					
					// The "说明:" header row is added only when there is at least one tip. For
					// example, two tips give three rows: the header plus two items.
					ExpressInfo exp = new ExpressInfo();
					exp.setContent("说明:");
					exp.setGroup(true);
					expressList.add(exp);
					
					for(int i = 0 ;i < jsonObject.length();i++){
						JSONObject obj = jsonObject.getJSONObject(i);
						// Each tip needs title, keyword and keyword2. A missing key throws and
						// stops the parse partway through the list.
						String content = obj.getString("title");
						String groupTitle = obj.getString("keyword");
						String color = obj.getString("keyword2");
						exp = new ExpressInfo();
						if(content == null){
							exp.setContent("");
						}else{
							exp.setContent(content);
						}
						exp.setGroup(false);
						exp.setKeyword(groupTitle);
						exp.setKeyword2(color);
						expressList.add(exp);
					}
					
				}
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Dismisses both dialogs so that neither is left attached to a destroyed window.
     */
    @Override
	protected void onDestroy() {
		if (existDialog != null)
			existDialog.dismiss();
		if (forceDialog != null){
			forceDialog.dismiss();
    	}
		super.onDestroy();
	}

    
    /**
	 * 获取转诊说明
	 */
	private class GetReferralRecordTipsThread extends Thread {
		/**
		 * Sends only the login name. A non-null reply goes out as message 5, while a null reply or
		 * an exception becomes the message 3 error toast.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountNo", doctorAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.referral-portal.example/gateway/getReverralRecordTips.action", paramsMap);
				if(resultJsonStr != null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取数据失败");
			handler.sendMessage(msg);
			// The thread was built without a Runnable, so this call does nothing.
			super.run();
		}
	}
	/**
	 * 接收Activity发送过来的信息
	 */
	static class MyHandler extends Handler {
		/**
		 * Weak reference, so a late reply cannot keep a finished page alive. Messages that arrive
		 * after it is collected are dropped.
		 */
		WeakReference<ReferralRecordIntroActivity> mActivity;

		MyHandler(ReferralRecordIntroActivity activity) {
			mActivity = new WeakReference<ReferralRecordIntroActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			
			ReferralRecordIntroActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// 去除进度框
			if (activity != null) {
				// The loading dialog is hidden whichever message arrives.
				activity.hideLoadingDialog();
			}

			switch (msg.what) {
			case 3:
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				activity.afterGetItemsSuccess(resultJsonStr);
				break;
			default:
				break;
			}
		}
	}
}
