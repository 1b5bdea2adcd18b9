/*
 * Shows a doctor's clinic work-time table and lets the doctor send it to a patient or a group
 * chat. onResume starts a background thread that posts the doctor account and group number to the
 * server. MyHandler passes the raw reply (what 1) to refreshListView on the main thread, which
 * rebuilds the shared worktimeList behind the adapter and keeps the tips and nums arrays that the
 * add screen later receives. The send button asks for confirmation, then UpdatePriceThread posts
 * the send request and reports back through what 3 (success dialog, then finish) or what 4
 * (toast). The account number comes from the "data" preferences, and the patient and group values
 * come from the launching intent.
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.WorktimeListAdapter;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;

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
 * 坐班表列表
 *
 */
public class WorkTimeActivity extends BaseActivity{
	
	/**上下文*/
	private Context context;
	/**返回键*/
	@ViewInject(id=R.id.toback,click="click")
	private ImageView backIV;
	
	/**坐班表列表*/
	@ViewInject(id=R.id.lv_worktime)
	private ListView mListView;
	/**发送信息*/
	@ViewInject(id=R.id.rl_send,click="click")
	 private RelativeLayout sendRL;
	
	/** 提示对话框*/
	private DialogMsgOpt forceDialog;
	/**发送确认对话框*/
	private DialogSelect existDialog;
	/**handler消息*/
	private MyHandler handler ;
	/**SharedPreferences缓存*/
	private SharedPreferences sharedata;
	/**医生账号*/
	private String doctorAccountNo;
	/**添加新坐班表*/
	@ViewInject(id= R.id.save_tv,click = "click")
	private TextView tvAddWorktime;
	
	/**适配器*/
	private WorktimeListAdapter listAdapter;
	/**
	 * Created once in onCreate and handed to the adapter. refreshListView clears and refills this
	 * same instance rather than replacing it, so the adapter keeps seeing the current rows.
	 */
	List<DoctorWorktime> worktimeList;
	
	
	/**患者账号*/
	private String patientAccountNo;
	/**账号类型 医生端群聊专用*/
	private String groupType;
	/**群名称 医生端群聊专用*/
	private String groupName;
	/**群id  医生端群聊专用*/
	private String groupNo;
	
	
	/**
	 * These start empty, so opening the add screen before the first reply arrives passes "[]". A
	 * successful query replaces them when the reply contains the arrays.
	 */
	private JSONArray tipsArr=new JSONArray();
	private JSONArray numsArr=new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worktime);
		context=this;
		handler=new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		
		patientAccountNo=this.getIntent().getStringExtra("patientAccountNo");
		groupType=this.getIntent().getStringExtra("groupType");
		groupName=this.getIntent().getStringExtra("groupName");
		groupNo=this.getIntent().getStringExtra("groupNo");
		
		//医生端群聊使用，不加患者
		if(UtilString.isNotBlank(groupType)&&groupType.equals("doctor")){
			sendRL.setVisibility(View.GONE);
		}else{
			//有患者账号时才显示发送按钮
			if(UtilString.isNotBlank(patientAccountNo)){
				sendRL.setVisibility(View.VISIBLE);
			}else{
				sendRL.setVisibility(View.GONE);
			}
		}
		
		worktimeList=new ArrayList<>();
		listAdapter=new WorktimeListAdapter(this, worktimeList);
		mListView.setAdapter(listAdapter);
	}
	
	@Override
	protected void onResume() {
		// Loading in onResume rather than onCreate means the list is fetched again each time the
		// screen returns to the foreground, including after WorkTimeAddActivity closes.
		super.onResume();
		//查询坐班表接口
		new GetWorktimeSettingThread().start();
	}
	
	/**控件点击事件*/
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.save_tv:
			//加坐班表
			Intent intent=new Intent();
			intent.setClass(context, WorkTimeAddActivity.class);
			// The arrays are passed as JSON text under the keys tipsStr and numsStr.
			intent.putExtra("tipsStr", tipsArr.toString());
			intent.putExtra("numsStr", numsArr.toString());
			startActivity(intent);
			break;
		case R.id.rl_send:
			//发送门诊信息
			sendToPatient();
			break;
		}
	}
	
	
	/**发送消息*/
	private void sendToPatient(){
		// Confirmation is offered only when the last loaded list has rows. An empty or
		// not-yet-loaded list shows a dialog asking the doctor to set times first, and nothing is
		// sent.
		if(worktimeList!=null&&worktimeList.size()>0){
			//存在门诊信息，提示是否给患者发送信息
			this.existDialog = new DialogSelect(context, "您确定发送门诊信息吗？",
					"", "确定", "取消", new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								send();
								break;
							}
						}
					});
			existDialog.show();
		}else{
			//无坐班表信息，不能发送
			this.forceDialog=new DialogMsgOpt(context, "请先设置坐诊时间", "确定", 
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								break;
							}
						}
					});
			forceDialog.show();
		}
	}
	
	/**发送*/
	private void send(){
		new UpdatePriceThread().start();
	}
	
	/**
	 * 发送成功后,弹出窗口
	 */
	private void afterSendSuccess() {
		// Confirming this dialog also closes the activity.
		this.forceDialog=new DialogMsgOpt(context, "发送成功", "确定", 
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							finish();
							break;
						}
					}
				});
		forceDialog.show();
	}
	

	
	/**门诊信息查询*/
	private class GetWorktimeSettingThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> param1 = new HashMap<String, String>();
				param1.put("doctorAccountNo", doctorAccountNo);
				// A null group number is sent as an empty string, so the parameter is always
				// present.
				if(groupNo!=null){
					param1.put("groupNo", groupNo);
				}else{
					param1.put("groupNo", "");
				}
				
				String resultString = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.doctorapp.example/gateway/getDoctorWorkTimeSetting.action",
						param1);
				Log.e("请求返回", resultString);
				
				// The reply travels in the message Bundle under resultJsonStr, which MyHandler
				// reads on the main thread.
				Message msg=handler.obtainMessage(1);
				Bundle bundle=new Bundle();
				bundle.putString("resultJsonStr", resultString);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg=handler.obtainMessage(2);
				Bundle bundle=new Bundle();
				bundle.putString("errorMsg", "网络异常,请稍后再试");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			
		}
	}
	
	/**
	 * Runs on the main thread from MyHandler. It returns silently on empty input, a missing
	 * errorCode or a JSONException, and a non-ACK code toasts the server's message. Example: an
	 * ACK reply with two hospitals yields two rows that carry the same tips and nums strings, and
	 * the send button turns green. Zero hospitals leaves the list empty and the button gray.
	 */
	private void refreshListView(String param) {
		if (TextUtils.isEmpty(param)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(param);
			if (!jsonObject.has("errorCode")) {
				return;
			}
			if ("ACK".equals(jsonObject.getString("errorCode"))) {
				// 提示信息
				if(jsonObject.has("tips")){
					// An array missing from the reply keeps its previous value, so a reply without
					// tips leaves the last known tips in place.
					tipsArr=jsonObject.getJSONArray("tips");
				}
				if(jsonObject.has("nums")){
					numsArr=jsonObject.getJSONArray("nums");
				}
				//数据
				JSONArray jsonArray=jsonObject.getJSONArray("hospitals");
				// Cleared before refilling so that repeated resumes don't append duplicate rows.
				worktimeList.clear();
				if (jsonArray != null && jsonArray.length() > 0) {
					// Every row gets the same shared tips and nums strings.
					String numsStr=numsArr.toString();
					String tipsStr=tipsArr.toString();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject js=jsonArray.getJSONObject(i);
						// A new Gson is built for each row, and it fills DoctorWorktime from the
						// matching JSON keys.
						DoctorWorktime worktime=new Gson().fromJson(js.toString(), DoctorWorktime.class);
						worktime.setNums(numsStr);
						worktime.setTips(tipsStr);
						worktimeList.add(worktime);
					}
					sendRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
				}else{
					sendRL.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
				}
				listAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**发送门诊信息*/
	private class UpdatePriceThread extends Thread{
		@Override
		public void run() {
			String message = "";
			try {
				String resultString="";
				
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", doctorAccountNo);
				
				// A non-blank group number sends to the group (type, number, name). Otherwise the
				// patient account is the target.
				if(UtilString.isNotBlank(groupNo)){
					param.put("groupType", groupType);
					param.put("groupNo", groupNo);
					param.put("groupName", groupName);
				}else{
					param.put("patientAccountNo",patientAccountNo );
				}
				
				resultString = WebRequestUtils
						.getInstance(getApplicationContext()).synPost(
								"https://m.doctorapp.example/gateway/sendDoctorWorktime.action",
								param);
				// message stays empty when the reply is null, has no errorCode, or fails without a
				// message field, so what 4 then shows an empty toast.
				if (resultString != null) {
					Log.e("收到添加患者返回值", resultString);
					JSONObject jsonobject = new JSONObject(resultString);
					if (jsonobject.has("errorCode")) {
						if (jsonobject.getString("errorCode") != null
								&& jsonobject.getString("errorCode").equals(
										"ACK")) {// 成功
							// Success returns early and skips the failure message below.
							handler.sendEmptyMessage(3);
							return;
						} else {// 失败
							if (jsonobject.has("message"))
								message = jsonobject.getString("message");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, whether from the network or from parsing, replaces a server
				// message with a fixed network-error text.
				message = "网络异常，请稍后重试。";
			}
			//提示信息
			Message msg = handler.obtainMessage(4);
			msg.obj = message;
			msg.sendToTarget();

			super.run();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any dialogs still open before the activity's window goes away.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Static, with a WeakReference, so that pending messages from the worker threads don't keep a
	 * finished activity alive. Messages that arrive after the activity has been collected are
	 * dropped.
	 */
	static class MyHandler extends Handler{

		WeakReference<WorkTimeActivity> mActivity;
		MyHandler(WorkTimeActivity activity){
			mActivity=new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			WorkTimeActivity theActivity=mActivity.get();
			if(theActivity==null){
				return;
			}
			// The loading dialog is hidden for every message before dispatching on what.
			theActivity.hideLoadingDialog();
			switch(msg.what){
			case 1:
				//正常处理
				theActivity.refreshListView(msg.getData().getString("resultJsonStr"));
				break;
			case 3:
				//发送成功
				theActivity.afterSendSuccess();
				break;
			case 4:
				//发送失败
				Toast.makeText(theActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	}
}
