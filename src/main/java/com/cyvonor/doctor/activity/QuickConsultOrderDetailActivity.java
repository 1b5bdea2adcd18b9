/*
 * Shows one quick-consult order to a doctor and lets the doctor accept it, reply to the patient,
 * or open related records. The order number comes from the launching intent, and then a background
 * thread fetches the order and fills this activity's fields. MyHandler brings each result back to
 * the main thread and dispatches on the message code: 1 accept result, 2 render, 3 load failure, 4
 * error toast, 5 picture preview. The worker threads write the shared fields, and initView reads
 * them only after message 2, so rendering depends on a load having finished.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.model.NomalConversation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickConsultOrderDetailActivity extends BaseActivity {
	private String orderNo;
	private String patientAccountNo;
	private String diagnosis;
	private String handleDoctorNo;
	private String doctorId;
	private String doctorAccountNo;
	private String status;
	private String statusName;
	private String relatedOrderNo;
	private String fullname;
	private String sex;
	private String age;
	private String marriage;
	private String ageInfo;
	private String medicalRecordId;
	private String mobile;
	
	private String chiefComplain;
	private String anamnesis;
	private String medicalHistory;
	private String funcStatus;
	
	private String quickConsultEndDate;
	
	/**
	 * Order price in yuan, shown with one decimal place; it stays null if the order JSON has no
	 * "price".
	 */
	private Double price;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
	private Context context;
	private FinalDb finalDb;
	private SharedPreferences sharedata;
	/**
	 * Server flag; 0 (the default) greys out and blocks the accept/reply button and hides the
	 * auxiliary section.
	 */
	private Integer avail = 0;
	/**
	 * Order kind: 2 is handled as a phone consult, and any other value as picture-and-text; it
	 * defaults to 1 when the server omits it.
	 */
	private Integer quickConsultType=1;
	/**
	 * Minutes left before the order's end time. It stays null until an end date is parsed, and
	 * null or a value of 0 or less is treated as expired.
	 */
	private Integer remainMinutes = null;
	/**
	 * 患者上传图片路径
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	
	private MyHandler handler;
	private Intent intent;
	/**
	 * Set when the order number was found in a notification extra or a deep-link URI rather than
	 * in the plain "orderNo" extra.
	 */
	private boolean fromNotifyMsgClicked = false;
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.rl_agree)
	private RelativeLayout agreeRL;
	@ViewInject(id = R.id.rl_status)
	private RelativeLayout statusRL;
	@ViewInject(click = "click", id = R.id.rl_reject)
	private RelativeLayout rejectRL;
	@ViewInject(id = R.id.tv_status)
	private TextView statusTV;
	@ViewInject(id = R.id.tv_reject)
	private TextView rejectTV;
	@ViewInject(id = R.id.tv_agree)
	private TextView agreeTV;
	@ViewInject(id = R.id.tv_patient_name)
	private TextView fullnameTV;
	@ViewInject(id = R.id.tv_patient_info)
	private TextView patientInfoTV;
	@ViewInject(id = R.id.tv_anamnesis)
	private TextView anamnesisTV;
	@ViewInject(id = R.id.tv_medicalHistory)
	private TextView medicalHistoryTV;
	@ViewInject(id = R.id.tv_chiefComplain)
	private TextView chiefComplainTV;
	@ViewInject(id = R.id.ll_fuzhu)
	private LinearLayout fuzhuLL;
	@ViewInject(id = R.id.tv_other)
	private TextView otherTV;
	@ViewInject(id = R.id.tv_order_type)
	private TextView orderTypeTV;
	@ViewInject(click = "click", id = R.id.tv_record)
	private TextView patientRecordTV;
	@ViewInject(click = "click", id = R.id.tv_chat_pics)
	private TextView chatPicsTV;
	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomRL;
	
	@ViewInject(id = R.id.rl_pic)
	private LinearLayout picsRL;
	@ViewInject(id = R.id.tv_pics)
	private TextView picsTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is assigned before super.onCreate so that it is already set if the base class
		// calls back into this activity.
		this.context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_consult_detail);
		handler = new QuickConsultOrderDetailActivity.MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// Opens the local database by name and version with an upgrade listener; the
		// patient-record click reads from it.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,
				4, new FinalDbUpdateListener());
		intent = getIntent();
		// 从消息提醒里点击进来，需要手动读取orderNo
		try {
			// Order number lookup order: Meizu devices read the "messageObjectId" extra, other
			// devices copy every extra into a string map and take "orderNo"; if neither gave a
			// value, the URI query parameter "orderNo" is tried.
			if (SystemUtils.isMeiZu()) {
				orderNo = getIntent().getStringExtra("messageObjectId");
				if (!UtilString.isBlank(orderNo)) {
					fromNotifyMsgClicked = true;
				}
			} else {
				Bundle extraBundle = getIntent().getExtras();
				if (extraBundle != null) {
					Set<String> keys = extraBundle.keySet();
					// 获取所有参数
					HashMap<String, String> paramsMap = new HashMap<String, String>();
					if (keys != null) {
						for (String key : keys) {
							// Bundle.getString returns null for extras that are not strings, so
							// only string-valued extras carry usable values here.
							paramsMap.put(key, extraBundle.getString(key));
						}
						orderNo = paramsMap.get("orderNo");
						if (!UtilString.isBlank(orderNo)) {
							fromNotifyMsgClicked = true;
						}
					}
				}
			}
			if (!fromNotifyMsgClicked) {
				Uri data = getIntent().getData();
				if (data != null) {
					String receivedVersionType = data.getQueryParameter("orderNo");
					if (!UtilString.isBlank(receivedVersionType)) {
						orderNo = receivedVersionType;
						fromNotifyMsgClicked = true;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Last fallback when nothing above found an order number, for example when the activity is
		// started in-app with a plain extra.
		if(UtilString.isBlank(orderNo)){
			orderNo = intent.getStringExtra("orderNo");
		}
		// The loading dialog stays up until MyHandler receives a message, because it hides the
		// dialog for every message code.
		showLoadingDialog();
		loadInquiryOrder();
	}

	/**
	 * 视图初始化
	 */
	private void initView() {
		// Runs on the main thread after message 2, when loadInquiryOrderThread has filled every
		// field it reads.
		hideLoadingDialog();
		String patientInfo = "";
		// Joins only the present parts with commas; for example sex "男", ageInfo "30岁" and
		// marriage "已婚" give "男,30岁,已婚". If sex is empty, the text starts with a comma.
		if(!TextUtils.isEmpty(sex)){
			patientInfo = patientInfo + sex;
		}
		if(!TextUtils.isEmpty(ageInfo)){
			patientInfo = patientInfo + "," + ageInfo;
		}
		if(!TextUtils.isEmpty(marriage)){
			patientInfo = patientInfo + "," + marriage;
		}
		if(TextUtils.isEmpty(anamnesis)){
			anamnesis = "无";
		}
		if(TextUtils.isEmpty(medicalHistory)){
			medicalHistory = "无";
		}
		if(TextUtils.isEmpty(chiefComplain)){
			chiefComplain = "无";
		}
		String orderType = "";
		if(quickConsultType==2){
			orderType = "极速电话";
		}else{
			orderType = "极速图文";
		}
		// For example, type 2 with price 30.0 shows "极速电话 30.0元", depending on how NumberUtils
		// formats one decimal place.
		orderType = orderType+" "+NumberUtils.numberFormat(price,1) + "元";
		orderTypeTV.setText(orderType);
		// When no doctor has taken the order yet, the name is masked to its first character plus
		// "**"; for example "张三" becomes "张**".
		if (doctorId == null) {
			//还没接诊
			if (fullname.length() > 1) {
				fullname = fullname.substring(0, 1);
			}
			fullname = fullname + "**";
		} 
		fullnameTV.setText(fullname);
		patientInfoTV.setText(patientInfo);
		anamnesisTV.setText(anamnesis);
		medicalHistoryTV.setText(medicalHistory);
		chiefComplainTV.setText(chiefComplain);
		otherTV.setText(funcStatus == null ? "无":funcStatus);
		// A paid order with time left shows "reply" and the status if a doctor is set, or a
		// countdown if it is still unaccepted. A paid order with no time left shows "已过期".
		// Cancelled and consumed orders show only the status name.
		if(status.equals("paid")){
			bottomRL.setVisibility(View.VISIBLE);
			statusRL.setVisibility(View.GONE);
			if(remainMinutes!=null && remainMinutes>0){
				if(UtilString.isNotBlank(doctorId)){
					agreeTV.setText("回复患者");
					rejectTV.setText(statusName);
					if(avail==0){
						agreeRL.setVisibility(View.GONE);
					}
				}else{
					rejectTV.setText("待接诊还剩"+parseCountDown(quickConsultEndDate));
					rejectRL.setVisibility(View.VISIBLE);
				}
					
			}else{
				agreeTV.setText("已过期");
				rejectRL.setVisibility(View.GONE);
			}
		}else if(status.equals("cancel")){
			rejectRL.setVisibility(View.GONE);
			agreeTV.setText(statusName);
		}else if(status.equals("consume")){
			rejectRL.setVisibility(View.GONE);
			agreeTV.setText(statusName);
		}
		
		// Thumbnails are rebuilt from scratch on each render, so a reload after accepting does not
		// duplicate images.
		this.picsRL.removeAllViews();
		if(filePaths!=null && filePaths.size()>0){
			for(String picName:filePaths){
				ImageView imageView = ScreenUtil.createImageView(context,picName);
				// The tag carries the path to the click handler, which forwards it through message
				// 5 to open the preview at that image.
				imageView.setTag(picName);
				imageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Message msg = handler.obtainMessage(5);
			        	Bundle data = msg.getData();
			        	data.putString("picPath",v.getTag().toString());
						handler.sendMessage(msg);

					}
				});
				picsRL.addView(imageView);
			}
			picsRL.setVisibility(View.VISIBLE);
			this.picsTV.setVisibility(View.GONE);
			
		}else{
			picsRL.setVisibility(View.GONE);
			this.picsTV.setVisibility(View.VISIBLE);
		}
		
		if(avail==0){
			fuzhuLL.setVisibility(View.GONE);
			agreeRL.setBackgroundColor(context.getResources().getColor(R.color.button_disable_color));
			agreeTV.setTextColor(context.getResources().getColor(R.color.white));
			
		}else{
			fuzhuLL.setVisibility(View.VISIBLE);
			agreeRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
			agreeTV.setTextColor(context.getResources().getColor(R.color.white));
		}
	}
	
	/**
	 * Turns the time left until the end date into "m:ss". Days and hours are computed but not
	 * shown; for example, a difference of 125,000 ms gives 0 days, 0 hours, 2 minutes and 5
	 * seconds, which shows as "2:05".
	 */
	private String parseCountDown(String quickConsultEndDate){
		try {
			if(Util.isEmpty(quickConsultEndDate)){
				return "";
			}
			Date endDate = UtilDate.stringToDate(quickConsultEndDate, UtilDate.SOMEDATEANDTIME_EN);
			Date currentDate = new Date();
			long diff=endDate.getTime() - currentDate.getTime();//这样得到的差值是毫秒级别
			long days=diff/(1000 * 60 * 60 * 24);
			long hours=(diff - days * (1000 * 60 * 60 * 24) ) / (1000* 60 * 60);
			long minutes=(diff-days*(1000 * 60 * 60 * 24) - hours* (1000 * 60 * 60))/(1000* 60);
			long seconds=(diff-days*(1000 * 60 * 60 * 24) - hours*(1000 * 60 * 60)-minutes* (1000 * 60))/1000;
			
			String displayStr = minutes+":";
			// Pads seconds below 10 with a leading zero, so 5 seconds shows as "05".
			if(seconds<10){
				displayStr = displayStr+("0"+seconds);
			}else{
				displayStr = displayStr+seconds;
			}
			
			 return displayStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when parsing throws; the countdown then shows as an empty string.
		return "";
	}
	
	
	private void loadError() {
		hideLoadingDialog();
		Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
	}

	private void showError(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Handles the server reply to an accept request (message 1). An empty reply is ignored, and
	 * only errorCode "ACK" counts as success.
	 */
	private void afterAcceptOrderSuccess(String resultJson){
		try {
			if (TextUtils.isEmpty(resultJson)) {
				return;
			}
			JSONObject returnJson = new JSONObject(resultJson);
			String errorCode = returnJson.getString("errorCode");
			// getString throws JSONException when the key is absent, so a reply without errorMsg
			// ends in the catch and shows the failure toast.
			String errorMsg = returnJson.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				// Reloads the order in the background so the screen re-renders with the accepting
				// doctor set. The "result" field is kept as the related order used by gotoReply.
				loadInquiryOrder();
				//自动跳转至聊天或者去极速电话
				this.relatedOrderNo = returnJson.getString("result");
				forceDialog = new DialogMsgOpt(context, "接诊成功，去回复患者。", "确定",
	                    new View.OnClickListener() {
	                        @Override
							public void onClick(View v) {
	                            switch (v.getId()) {
	                                case R.id.rl_confirm_btn:
	                                    forceDialog.dismiss();
	                                    gotoReply();
	                                	break;
	                            }
	                        }
	                    });
				// A screen left before the reply shows no dialog.
				if (!isFinishing()) {
					forceDialog.show();
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply is reported through message 4 so the toast is shown by the handler
			// path that also hides the loading dialog.
			Message msg = handler.obtainMessage(4);
        	Bundle data = msg.getData();
        	data.putString("errorMsg","操作失败");
			handler.sendMessage(msg);
		}
	}
	
	
	private void gotoReply(){
		// Phone consults with a related order open the phone-call order detail. Everything else
		// opens the instant-messaging conversation with the patient, whose id is "c2c_" plus the
		// patient account number.
		if(this.quickConsultType!=null && this.quickConsultType==2 && UtilString.isNotBlank(this.relatedOrderNo)){
			Intent intent = new Intent();
			intent.setClass(context, PhoneCallOrderDetailActivity.class);
			intent.putExtra("orderNo",this.relatedOrderNo);
			context.startActivity(intent);
	
		}else{
			String identifier = "c2c_"+ this.patientAccountNo;
			// The conversation callback only logs failures, so if the lookup fails the doctor sees
			// no navigation and no message.
			V2TIMManager.getConversationManager().getConversation(identifier, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation result) {
                    Log.i("imsdk", "success");
                    NomalConversation conversation = new NomalConversation(result);
					conversation.navToDetail(context);
                }
                @Override
                public void onError(int code, String desc) {
                    Log.i("imsdk","failure, code:" + code + ", desc:" + desc);
                }
            });
		}
	
	}
	
	
	/**
	 * Passes the whole picture list together with the tapped path, so the preview can page through
	 * all of the order's images starting at the tapped one.
	 */
	private void gotoViewPic(String filePath){
		Intent intent = new Intent(context, PictureMultiPreviewActivity.class);
		intent.putStringArrayListExtra("imgUrls", filePaths);
		intent.putExtra("currentUrl",filePath);
		intent.putExtra("cacheFolder","quickConsult");
		context.startActivity(intent);
	}
	
	
	public void goback() {
		 // If the main index activity is not in the task, the app is restarted through the splash
		 // screen with the task cleared. This covers screens opened from a notification with no
		 // app stack behind them.
		 if(!SystemUtils.isExistMainActivity(context, IndexActivity.class)) {
	 		Intent intent = new Intent(this, SplashActivity.class);  
	 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	 		intent.putExtra("fromSplash", true);
	 		startActivity(intent);  
	 		this.finish();
		} else {
			this.finish();
		}
	}
	public void click(View v) {
		Intent intent = null;
		switch (v.getId()) {
		//ActivityBack
		case R.id.toback:
			goback();
			break;
		case R.id.rl_agree:
			this.gotoAgree();
			break;
		case R.id.tv_chat_pics:
			intent = new Intent();
			intent.setClass(context, DoctorPatientPicturesActivity.class);
			intent.putExtra("patientAccountNo",this.patientAccountNo);
			context.startActivity(intent);
			break;
		case R.id.tv_record:
			// Builds the record screen from the locally stored patient for this account, not from
			// the fetched order data.
			Patient patient = DBUtil.getPatient(finalDb, this.patientAccountNo);
			intent = new Intent();
    		intent.putExtra("doctorAccountNo", doctorAccountNo);
    		intent.putExtra("patientAccountNo", patient.getAccountNo());
    		intent.putExtra("userId", patient.getAccountNo());
    		intent.putExtra("guest",patient.getGuest()+"");
    		intent.putExtra("isShow", false);
    		intent.setClass(context, PatientRecordActivity.class);
    		startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * The guards repeat the button state set in initView: nothing happens when the order is
	 * unavailable, missing a status, cancelled, consumed, or out of time.
	 */
	private void gotoAgree() {
		if(avail==0)
			return;
		if(this.status==null || this.status.equals("cancel") || this.status.equals("consume")){
			return;
		}else if(remainMinutes==null || remainMinutes<=0){
			return;
		}
		
		// An order that is paid and already has a doctor skips the accept step and goes straight
		// to the reply.
		if(this.status.equals("paid") && UtilString.isNotBlank(this.doctorId)){
			gotoReply();
			return;
		}
		
        existDialog = new DialogSelect(context, "确定接诊吗？", "", "确定", "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                showLoadingDialog("处理中");
                                // Accepting only starts after confirmation; the loading dialog
                                // shown here is hidden when MyHandler receives the thread's
                                // message.
                                new grabQuickOrderThread().start();
                                break;
                        }
                    }
                }
        );
        existDialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen when a screen started with request code 4 returns RESULT_OK.
		if (resultCode==RESULT_OK && requestCode == 4) {
			 finish();
		}
	}
	
	private void loadInquiryOrder(){
		new loadInquiryOrderThread().start();
	}
	 
	/**
	 * Posts the accept request for this doctor and order, then passes the raw reply to the main
	 * thread as message 1. Any exception becomes message 4 with a network error text.
	 */
	private class grabQuickOrderThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> mapData = new HashMap<String, String>();
				mapData.put("fromAccountType", "doctor");
				mapData.put("fromAccountNo", doctorAccountNo);
				mapData.put("orderNo", orderNo);
				
				String url = "https://api.consult.example/gateway/grabQuickConsultOrder.action";
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
					url, mapData);
				Log.e("请求返回",result);
				Message msg = handler.obtainMessage(1);
	        	Bundle data = msg.getData();
				data.putString("resultJsonStr",result);
				handler.sendMessage(msg);
					
		
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(4);
	        	Bundle data = msg.getData();
	        	data.putString("errorMsg","网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	
	/**
	 * Fetches the order detail and copies it into the activity fields from this background thread,
	 * then signals message 2 to render. Any failure, including a null reply, a non-ACK code or a
	 * missing required key, ends in message 3.
	 */
	private class loadInquiryOrderThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> mapData = new HashMap<String, String>();
				mapData.put("fromAccountNo", doctorAccountNo);
				mapData.put("orderNo", orderNo);
			
				String url = "https://api.consult.example/gateway/getQuickConsultOrderDetail.action";
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
					url, mapData);
				if(result!=null){
					Log.e("收到明细列表",result);
					JSONObject returnJosn = new JSONObject(result);
					String errorCode = returnJosn.getString("errorCode");
					if(errorCode!=null && errorCode.equals("ACK")){
						JSONObject orderJson = returnJosn.getJSONObject("order");
						// These keys are read with getString or getJSONObject, which throw when
						// the key is absent, so each of them is required. Keys checked with has()
						// are optional and keep their earlier values when missing.
						patientAccountNo = orderJson.getString("patientAccountNo");
						fullname = orderJson.getString("fullName");
						sex = orderJson.getString("sex");
						age = orderJson.getString("age");
						marriage = orderJson.getString("marriage");
						status = orderJson.getString("status");
						if(orderJson.has("statusName")){
							statusName = orderJson.getString("statusName");
						}
						if(orderJson.has("relatedOrderNo")){
							relatedOrderNo = orderJson.getString("relatedOrderNo");
						}
						
						if(orderJson.has("ageInfo")){
							ageInfo = orderJson.getString("ageInfo");
						}
						if(orderJson.has("doctorId")){
							doctorId = orderJson.getString("doctorId");
						}
						
						if(orderJson.has("doctorAccountNo")){
							handleDoctorNo = orderJson.getString("doctorAccountNo");
						}
						if(orderJson.has("quickConsultType")){
							quickConsultType = orderJson.getInt("quickConsultType");
						}
						
						if(orderJson.has("price")){
							price = orderJson.getDouble("price");
						}
						
						if(orderJson.has("avail")){
							avail = orderJson.getInt("avail");
						}
						
						quickConsultEndDate = JsonUtil.getJsonStr(orderJson,"quickConsultEndDate");
						// remainMinutes is set only when an end date is present, so without one it
						// keeps its earlier value, which starts as null and then counts as
						// expired.
						if(UtilString.isNotBlank(quickConsultEndDate)){
							Date endDateTime = UtilDate.stringToDate(quickConsultEndDate, UtilDate.SOMEDATEANDTIME_EN);
							remainMinutes = UtilDate.minuteMinusV2(new Date(), endDateTime);
						}
						
						JSONObject medicalRecordJson = orderJson.getJSONObject("medicalRecord");
						chiefComplain = medicalRecordJson.getString("chiefComplain");
						if(medicalRecordJson.has("diagnosis")){
							diagnosis = medicalRecordJson.getString("diagnosis");
						}
						// Cleared before refilling so that a reload replaces the pictures; up to
						// five non-blank paths, pic1 to pic5, are kept in order.
						filePaths.clear();
						String pic1 = medicalRecordJson.getString("pic1");
						
						if(!UtilString.isBlank(pic1)){
							filePaths.add(pic1);
						}
						String pic2 = medicalRecordJson.getString("pic2");
						if(!UtilString.isBlank(pic2)){
							filePaths.add(pic2);
						}
						String pic3 = medicalRecordJson.getString("pic3");
						if(!UtilString.isBlank(pic3)){
							filePaths.add(pic3);
						}
						String pic4 = medicalRecordJson.getString("pic4");
						if(!UtilString.isBlank(pic4)){
							filePaths.add(pic4);
						}
						String pic5 = medicalRecordJson.getString("pic5");
						if(!UtilString.isBlank(pic5)){
							filePaths.add(pic5);
						}
						
						JSONObject actualPatientJson = orderJson.getJSONObject("actualPatient");
						anamnesis = actualPatientJson.getString("anamnesis");
						medicalHistory = actualPatientJson.getString("medicalHistory");
						
						// Builds a three-part text for liver, kidney and pregnancy, joined by "、",
						// with "无" for any absent key. For example, liver 0, renal 1 and no
						// pregnancy key give "肝功能正常、肾功能异常、无".
						funcStatus = "";
						if(actualPatientJson.has("liverFunction")){
							int liverFunction = actualPatientJson.getInt("liverFunction");
							if(liverFunction==1){
								funcStatus = "肝功能异常";
							}else{
								funcStatus = "肝功能正常";
							}
						}else{
							funcStatus = "无";
						}
						
						if(actualPatientJson.has("renalFunction")){
							int renalFunction = actualPatientJson.getInt("renalFunction");
							if(renalFunction==1){
								funcStatus = funcStatus+"、肾功能异常";
							}else{
								funcStatus = funcStatus+"、肾功能正常";
							}
						}else{
							funcStatus = funcStatus+"、无";
						}
						
						if(actualPatientJson.has("inPregnancy")){
							int inPregnancy = actualPatientJson.getInt("inPregnancy");
							if(inPregnancy==1){
								funcStatus = funcStatus+"、备孕中";
							}else{
								funcStatus = funcStatus+"、无备孕";
							}
						}else{
							funcStatus = funcStatus+"、无";
						}
						
						handler.sendEmptyMessage(2);
						// The return skips the failure message below, so a successful load sends
						// only message 2.
						return;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}
	
	@Override  
    protected void onDestroy() {   
		// Dismissing the open dialogs before destruction keeps them from outliving the activity
		// window.
		if(existDialog!=null)
			existDialog.dismiss();
		if(forceDialog!=null)
			forceDialog.dismiss();
        super.onDestroy();  
    }  
	
	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed screen in memory;
	 * messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<QuickConsultOrderDetailActivity> mActivity;

		MyHandler(QuickConsultOrderDetailActivity activity) {
			mActivity = new WeakReference<QuickConsultOrderDetailActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {

			QuickConsultOrderDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null) {
				// The loading dialog is hidden for every message code, which ends the loading
				// state for both the load thread and the accept thread.
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
			case 1:
				 String resultJsonStr = msg.getData().getString("resultJsonStr");
				 theActivity.afterAcceptOrderSuccess(resultJsonStr);
				break;
			case 2:
				theActivity.initView();
			
				break;
			case 3:
				theActivity.loadError();
			
				break;
			case 4:
				String errorMsg = msg.getData().getString("errorMsg");
				theActivity.showError(errorMsg);
				break;
			case 5:
				String filePath = msg.getData().getString("picPath");
				theActivity.gotoViewPic(filePath);
				break;
			}
		}
	}
	
}
