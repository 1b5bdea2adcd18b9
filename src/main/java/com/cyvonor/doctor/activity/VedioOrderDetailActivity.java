/*
 * Shows one doctor-side video or voice clinic order and lets the doctor start the call, reschedule
 * it, cancel the time slot or mark the visit finished. onCreate reads the login account and order
 * number, then loadInquiryOrder starts a worker thread that posts to the server, copies the JSON
 * into the activity's fields and sends message 2 to MyHandler, which runs initView on the main
 * thread. The worker threads report back only through MyHandler message codes, so UI work stays on
 * the main thread. Starting a call runs gotoAgree, a permission check, the option screen (request
 * 14), onActivityResult setting vedioModel, the loadChatInfo thread, message 100, and finally
 * VedioCallActivity.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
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

import androidx.core.app.ActivityCompat;

import com.cyvonor.model.OptionVO;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields with click="click" in ViewInject send their taps to click(View), which dispatches on the
 * view id.
 */
public class VedioOrderDetailActivity extends BaseActivity {
	//门诊详情
	@ViewInject(click="click",id=R.id.toback)private ImageView backIV;//返回按钮
	//上
	@ViewInject(id=R.id.tv_patient_name)private TextView fullnameTV;
	@ViewInject(id=R.id.tv_detail)private TextView otherInfoTV;
	@ViewInject(id=R.id.tv_anamnesis)private TextView anamnesisTV;
	@ViewInject(id=R.id.tv_medicalHistory)private TextView medicalHistoryTV;
	@ViewInject(id=R.id.tv_pics)private TextView picsTV;
	@ViewInject(id=R.id.tv_chiefComplain)private TextView chiefComplainTV;
	@ViewInject(id=R.id.tv_other)private TextView otherTV;
	@ViewInject(id=R.id.rl_pic)private LinearLayout picsRL;
	//时间
	@ViewInject(id=R.id.tv_time)private TextView timesTV;
	@ViewInject(id=R.id.tv_change_times,click="click")private TextView changeTimeTV;//改约
	@ViewInject(id=R.id.tv_tips)private TextView tipsInfoTV;
	//状态
	@ViewInject(id=R.id.rl_status)private RelativeLayout statusRL;
	@ViewInject(id=R.id.tv_status)private TextView statusTV;
	@ViewInject(id=R.id.rl_finish_tips)private RelativeLayout finishTipsRL;
	
	//底部
	@ViewInject(id=R.id.ll_bottom_menu)private LinearLayout bottomRL;//按钮容器
	@ViewInject(click="click",id=R.id.rl_agree)private RelativeLayout agreeRL;//接诊按钮
	@ViewInject(id=R.id.tv_start)private TextView startTV;//接诊文字
	@ViewInject(click="click",id=R.id.rl_reject)private RelativeLayout rejectRL;//拒绝按钮
	@ViewInject(id=R.id.tv_reject)private TextView rejectTV;
	@ViewInject(click="click",id=R.id.tv_finish)private TextView finishTV;//完成按钮
	
	//对话框
	private DialogSelect existDialog;//确认框
	private DialogMsgOpt forceDialog;//提醒框
	
	/**
	 * Created in onCreate before the first load starts, because every worker thread posts its
	 * result through it.
	 */
	private VedioOrderDetailActivity.MyHandler handler;//线程处理器
	private Context context;//设备上下文
	private SharedPreferences sharedata;//本地存储对象
	
	/**
	 * Read from the "data" preferences under "loginname", empty when absent; sent as fromAccountNo
	 * in every request.
	 */
	private String accountNo;//登录账户
	private String doctorAccountNo;
	private String medicalRecordId;//问诊信息ID
	private String fullname;//姓名
	private String mobile;//手机号
	private String sex;//性别
	private String age;//年龄
	private String marriage;//婚否
	private String status;//状态
	private String statusName;//状态名称
	private String chiefComplain;//主诉
	private String medicalHistory;//病史
	private String anamnesis;//既往史
	/**
	 * Liver, kidney and pregnancy flags joined with "、"; for example liver 0, no renal key and
	 * pregnancy 1 give "肝功能正常、无、备孕中".
	 */
	private String funcStatus;//状态合并
	/**
	 * Holds up to five picture paths, pic1 to pic5 in that order; cleared and refilled on each
	 * order load.
	 */
	private List<String>filePaths=new ArrayList<String>();//图片列表
	private String orderNo;//订单号
	private String orderName;//订单名称
	private Double totalPrice;//总金额
	private Double needPayPrice;//应付金额
	private String paymentNo;//付款流水
	
	private Intent intent;
	
	/**
	 * Date-time string in the form year-month-day hour:minute:second; initView cuts characters 11
	 * to 15 out of it, the hour and minute, for the time line.
	 */
	private String vedioStartTime;//接诊开始时间
	private String vedioEndTime;//结束时间
	/**
	 * Null when the order JSON has no vedioStatus key; 1 labels the start button "开始接诊", 2 labels
	 * it "继续接诊", and any other value hides the reject button.
	 */
	private Integer vedioStatus;//接诊状态
	private String workDate;//日期
	private String weekName;//星期
	/**
	 * Starts as the intent extra and is replaced by vedioDetailId when the order has video fields;
	 * it is the key for cancelling the slot and for fetching call info.
	 */
	private String detailId;//明细ID
	private String minutes;//时长（分钟）
	private String price;//价格
	private String remindTips;//提醒小字
	private String patientAccountNo;//病人登录账户

	/**
	 * Null until the type choice returns through request 14; 1 for video, 0 for voice, and it is
	 * forwarded to the call screen.
	 */
	private Integer vedioModel;//类型：0、语音；1、视频
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vedio_order_detail);
		//初始化
		handler=new MyHandler(VedioOrderDetailActivity.this);
		sharedata=context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo=sharedata.getString("loginname","");
		intent=getIntent();
		orderNo=intent.getStringExtra("orderNo");
		detailId=intent.getStringExtra("detailId");
		//加载页面
		loadInquiryOrder();
	}
	
	/**
	 * Keeps only a weak reference, so a queued message does not hold a closed activity in memory;
	 * once the activity is collected, messages are dropped. Every handled message first hides the
	 * loading dialog, so each thread that showed it ends it by posting any code.
	 */
	static class MyHandler extends Handler {
		WeakReference<VedioOrderDetailActivity> mActivity;
		MyHandler(VedioOrderDetailActivity activity) {
			mActivity = new WeakReference<VedioOrderDetailActivity>(activity);
		}
		public void handleMessage(Message msg) {
			VedioOrderDetailActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (activity != null) {
				activity.hideLoadingDialog();
			}
			switch (msg.what) {
			case 2:
				activity.initView();
				break;
			case 3:
				activity.loadError();
				break;
			case 4:
				activity.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 5:
				activity.gotoViewPic(msg.getData().getString("picPath"));
				break;
			case 6:
				activity.gotoToPay();
				break;
			case 10:
				activity.afterConsumeSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 100:
				activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 101:
				//提示异常
				activity.showPopupTips(msg.getData().getString("errorMsg"));
				break;
			}
		}
	}
	
	//视频通话请求录音权限
	@Override
	protected void requestCameraPermission(){
		List<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.CAMERA);
		permissions.add(Manifest.permission.RECORD_AUDIO);
		// From API 33 (TIRAMISU) on, only camera and microphone are requested; older versions also
		// ask for external storage read and write. The request code is 100.
		if (Build.VERSION.SDK_INT< Build.VERSION_CODES.TIRAMISU) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		ActivityCompat.requestPermissions(VedioOrderDetailActivity.this, permissions.toArray(new String[permissions.size()]), 100);
	}

	/**
	 * Renders the fields filled by loadInquiryOrderThread; it must run only after message 2, when
	 * status has been set.
	 */
	private void initView(){
		hideLoadingDialog();
		
		// Joins the present parts with "  |  "; sex "男", age "30" and marriage "已婚" give "男  |
		// 30岁  |  已婚". With an empty sex the text starts with the separator.
		StringBuilder infoSB=new StringBuilder();
		if (!TextUtils.isEmpty(sex)){
			infoSB.append(sex);
		}
		if (!TextUtils.isEmpty(age)){
			infoSB.append("  |  ").append(age).append("岁");
		}
		if (!TextUtils.isEmpty(marriage)){
			infoSB.append("  |  ").append(marriage);
		}
		
		//时间
		StringBuilder timeSB=new StringBuilder();
		// The date and time fields are parsed only together with vedioStatus, so the time line is
		// built only when that status exists and stays empty otherwise.
		if(vedioStatus != null){
			timeSB.append(workDate).append(" ").append(weekName).append(" ");
			timeSB.append(vedioStartTime.substring(11,16)).append("~");
			timeSB.append(vedioEndTime.substring(11,16));
		}else{
			timeSB.append("").append("");
		}
		timesTV.setText(timeSB.toString());
		
		//底部提示
		StringBuilder tipsSB=new StringBuilder();
		// Price "50" and minutes "15" give "50元/15分钟", followed by a full-width comma and
		// remindTips when that is not blank.
		tipsSB.append(price).append("元/").append(minutes).append("分钟");
		if(UtilString.isNotBlank(remindTips)){
			tipsSB.append("，").append(remindTips);
		}
		tipsInfoTV.setText(tipsSB.toString());
		
		// Empty history texts are replaced by "无" in the fields themselves; the next load
		// overwrites them again from the server.
		if(TextUtils.isEmpty(anamnesis)){
			anamnesis="无";
		}
		if(TextUtils.isEmpty(medicalHistory)){
			medicalHistory="无";
		}
		if(TextUtils.isEmpty(chiefComplain)){
			chiefComplain="无";
		}

		fullnameTV.setText(fullname);
		otherInfoTV.setText(infoSB.toString());
		anamnesisTV.setText(anamnesis);
		medicalHistoryTV.setText(medicalHistory);
		chiefComplainTV.setText(chiefComplain);
		otherTV.setText(funcStatus!=null?funcStatus:"无");
		
		finishTipsRL.setVisibility(View.GONE);
		statusTV.setText(statusName!=null?statusName:"");
		
		// Status picks the bottom menu: "prepay" shows the menu only; "paid" also shows
		// reschedule, the start button and the finish tips, with reject decided by time; every
		// other status hides the menu.
		if(status.equals("prepay")) {//待支付
			bottomRL.setVisibility(View.VISIBLE);
		}else if(status.equals("paid")) {//已支付
			bottomRL.setVisibility(View.VISIBLE);
			changeTimeTV.setVisibility(View.VISIBLE);
			agreeRL.setVisibility(View.VISIBLE);
			finishTipsRL.setVisibility(View.VISIBLE);
			
			if(vedioStatus != null && (vedioStatus == 1 || vedioStatus == 2)){
				if(vedioStatus == 1){
					startTV.setText("开始接诊");
				}else if (vedioStatus == 2){
					startTV.setText("继续接诊");
				}
				
				Date todayDate = new Date();
				Date vedioStartDate = UtilDate.stringToDate(vedioStartTime,UtilDate.SOMEDATEANDTIME_EN);
				Date vedioEndDate = UtilDate.stringToDate(vedioEndTime,UtilDate.SOMEDATEANDTIME_EN);
				// The three time windows do not overlap. If start ≤ now < end, reject is hidden.
				// If now < start, reject is shown. If now ≥ end, reject is hidden and the start
				// button turns grey, but it stays clickable.
				if(UtilDate.compareDates(todayDate,vedioStartDate)>=0 && UtilDate.compareDates(todayDate,vedioEndDate)<0){//在接诊时间段内
					//爆单按钮隐藏
					rejectRL.setVisibility(View.GONE);
				}else if(UtilDate.compareDates(todayDate,vedioStartDate)<0){//未到开始时间
					//爆单按钮显示
					rejectRL.setVisibility(View.VISIBLE);
				}else if(UtilDate.compareDates(todayDate,vedioEndDate)>=0){//已过视频门诊结束时间
					//爆单按钮隐藏
					rejectRL.setVisibility(View.GONE);
					//接诊按钮背景变灰
					agreeRL.setBackgroundColor(context.getResources().getColor(R.color.gray_bg));
				}
			}else{
				//爆单按钮隐藏
				rejectRL.setVisibility(View.GONE);
			}
		}else if(status.equals("consume")) {//已完成
			bottomRL.setVisibility(View.GONE);
		}else if(status.equals("cancel")) {//已取消
			bottomRL.setVisibility(View.GONE);
		}else {//默认
			bottomRL.setVisibility(View.GONE);
		}
		
		// Cleared first so that a reload after completing, paying or rescheduling does not add a
		// second set of thumbnails.
		picsRL.removeAllViews();
		if(filePaths!=null && filePaths.size()>0) {
			for(String path:filePaths) {
				ImageView picIV=ScreenUtil.createImageView(context, path);
				// The path is stored as the tag so that the listener reads it back from the tapped
				// view; message 5 then opens the full-size preview through the handler.
				picIV.setTag(path);
				picIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Message msg=handler.obtainMessage(5);
						msg.getData().putString("picPath",view.getTag().toString());
						handler.sendMessage(msg);
					}
				});
				picsRL.addView(picIV);
			}
			picsRL.setVisibility(View.VISIBLE);
			picsTV.setVisibility(View.GONE);
		}else {
			picsRL.setVisibility(View.GONE);
			picsTV.setVisibility(View.VISIBLE);
		}
		
		//助理隐藏底部按钮
		if(isAssistant()){
			bottomRL.setVisibility(View.GONE);
		}
	}
	
	//加载失败
	private void loadError(){
		hideLoadingDialog();
		Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Runs off the main thread because synPost blocks until the server answers. Each getString on
	 * a missing key throws JSONException, which lands in the catch and ends in message 3 without
	 * message 2.
	 */
	private class loadInquiryOrderThread extends  Thread{
		@Override
		public void run() {
			try {
				Map<String,String> param=new HashMap<String,String>();
				param.put("fromAccountNo", accountNo);
				param.put("orderNo", orderNo);
				WebRequestUtils util=WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = util.synPost("https://m.clinic.example/gateway/getOrderDetail.action", param);
			
				if(resultJsonStr!=null) {
					Log.e("收到明细列表", resultJsonStr);
					JSONObject jsonObj=new JSONObject(resultJsonStr);
					String errorCode=jsonObj.getString("errorCode");
					if(errorCode!=null && errorCode.equals("ACK")) {
						JSONObject order=jsonObj.getJSONObject("order");
						// The video schedule fields are read only when vedioStatus is present, and
						// remindTips only when its own key exists; otherwise they keep their
						// previous values.
						if(order.has("vedioStatus")){
							vedioStatus = order.getInt("vedioStatus");
							vedioStartTime = order.getString("vedioStartTime");
							vedioEndTime = order.getString("vedioEndTime");
							workDate = order.getString("workDate");
							weekName = order.getString("weekName");
							detailId = order.getString("vedioDetailId");
							minutes = order.getString("minutes");
							price = order.getString("price");
							if(order.has("remindTips")){
								remindTips = order.getString("remindTips");
							}
						}
						fullname=order.getString("fullName");
						sex=order.getString("sex");
						age=order.getString("age");
						marriage=order.getString("marriage");
						status=order.getString("status");
						statusName=order.getString("statusName");
						patientAccountNo=order.getString("patientAccountNo");
						
						JSONObject medical=order.getJSONObject("medicalRecord");
						chiefComplain=medical.getString("chiefComplain");
						// Emptied before refilling so that repeated loads do not collect duplicate
						// paths; blank pic entries are skipped.
						filePaths.clear();
						if(!UtilString.isBlank(medical.getString("pic1"))){
							filePaths.add(medical.getString("pic1"));
						}
						if(!UtilString.isBlank(medical.getString("pic2"))){
							filePaths.add(medical.getString("pic2"));
						}
						if(!UtilString.isBlank(medical.getString("pic3"))){
							filePaths.add(medical.getString("pic3"));
						}
						if(!UtilString.isBlank(medical.getString("pic4"))){
							filePaths.add(medical.getString("pic4"));
						}
						if(!UtilString.isBlank(medical.getString("pic5"))){
							filePaths.add(medical.getString("pic5"));
						}
						JSONObject actualPatient = order.getJSONObject("actualPatient");
						anamnesis = actualPatient.getString("anamnesis");
						medicalHistory = actualPatient.getString("medicalHistory");
						// Each missing key adds "无"; a value of 1 means abnormal or preparing for
						// pregnancy, and any other number means normal or not preparing.
						funcStatus="";
						if(actualPatient.has("liverFunction")){
							if(actualPatient.getInt("liverFunction")==1){
								funcStatus="肝功能异常";
							}else{
								funcStatus="肝功能正常";
							}
						}else{
							funcStatus="无";
						}
						if(actualPatient.has("renalFunction")){
							if(actualPatient.getInt("renalFunction")==1){
								funcStatus+="、肾功能异常";
							}else{
								funcStatus+="、肾功能正常";
							}
						}else{
							funcStatus+="、无";
						}
						if(actualPatient.has("inPregnancy")){
							if(actualPatient.getInt("inPregnancy")==1){
								funcStatus+="、备孕中";
							}else{
								funcStatus+="、无备孕";
							}
						}else{
							funcStatus+="、无";
						}
					}
					// Message 2 is sent only when errorCode is ACK, so initView runs with the
					// fields filled above.
					if(errorCode!=null && errorCode.equals("ACK")) {
						handler.sendEmptyMessage(2);
						return;
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			// Reached on a null response, an errorCode other than ACK or a thrown exception;
			// message 3 shows the load failure toast.
			handler.sendEmptyMessage(3);
			super.run();
		}
	};
	
	//提示框
	private void showPopupTips(String msg){
		// Blank messages show nothing; otherwise a single-button dialog that only closes itself.
		if(UtilString.isBlank(msg))return;
		forceDialog = new DialogMsgOpt(context, msg,"确定",new View.OnClickListener() {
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
	
	//去支付
	private void gotoToPay(){
		// Uses request code 2, so a RESULT_OK return with data reloads the order in
		// onActivityResult.
		Intent intPay=new Intent(this,PrescriptionOrderPayActivity.class);
		intPay.putExtra("orderNo", orderNo);
		intPay.putExtra("totalPrice", totalPrice);
		intPay.putExtra("needPayPrice", needPayPrice);
		intPay.putExtra("orderName", orderName);
		intPay.putExtra("paymentNo", paymentNo);
		startActivityForResult(intPay, 2);
	}
	
	//查看图片
	private void gotoViewPic(String picPath){
		// The same path is passed as both the full and the small image, with isDemo set to "N".
		Intent viewIntent=new Intent(this,PicturePreviewActivity.class);
		viewIntent.putExtra("url", picPath);
		viewIntent.putExtra("smallPath", picPath);
		viewIntent.putExtra("isDemo", "N");
		startActivity(viewIntent);
	}
	
	/**
	 * Posts the completion for orderNo as the doctor. The raw response goes to message 10 and
	 * afterConsumeSuccess; an exception sends message 3, which shows the generic failure toast.
	 */
	private class consumeVedioOrderThread extends  Thread{
		@Override
		public void run() {
			try {
				Map<String,String> param=new HashMap<String,String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", accountNo);
				param.put("orderNo",orderNo);
				WebRequestUtils util=WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = util.synPost("https://m.clinic.example/gateway/consumeVedioOrder.action", param);
				Log.e("请求返回",resultJsonStr);
				Message msg=handler.obtainMessage(10);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			}catch(Exception e) {
				e.printStackTrace();
				Message msg=handler.obtainMessage(3);
				msg.getData().putString("errorMsg","网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	};

	//完成结束问诊
	private void afterConsumeSuccess(String resultJsonStr){
		// A blank response or a reply without errorCode does nothing. On ACK it toasts the
		// server's errorMsg and reloads, so initView redraws with the new status; otherwise
		// errorMsg is shown in a dialog.
		if(UtilString.isBlank(resultJsonStr))return;
		try{
			JSONObject jsonObj=new JSONObject(resultJsonStr);
			if(jsonObj.has("errorCode")){
				String errorCode=jsonObj.getString("errorCode");
				String errorMsg=jsonObj.getString("errorMsg");
				if("ACK".equals(errorCode)){
					Toast.makeText(context, errorMsg,Toast.LENGTH_SHORT).show();
					loadInquiryOrder();
				}else{
					forceDialog=new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							switch(view.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									break;
							}
						}
					});
					forceDialog.show();
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels by detailId, the booked time slot, and not by orderNo; the reply goes to message 4
	 * and afterRejectSuccess.
	 */
	private class cancelOrderThread extends  Thread{
		@Override
		public void run() {
			try {
				Map<String,String> param=new HashMap<String,String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", accountNo);
				param.put("detailId",detailId);
				WebRequestUtils util=WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = util.synPost("https://m.clinic.example/gateway/cancelDoctorVedioWorkTimeDetail.action", param);
				Log.e("请求返回",resultJsonStr);
				Message msg=handler.obtainMessage(4);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			}catch(Exception e) {
				e.printStackTrace();
				Message msg=handler.obtainMessage(3);
				msg.getData().putString("errorMsg","网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	};

	/**
	 * Reads the server text from "message" rather than "errorMsg". On ACK, confirming the dialog
	 * sets RESULT_OK and closes the screen, so the caller can see that the slot was cancelled;
	 * other codes only close the dialog.
	 */
	private void afterRejectSuccess(String resultJsonStr) {
		if(UtilString.isBlank(resultJsonStr))return;
		try{
			JSONObject jsonObj=new JSONObject(resultJsonStr);
			if(jsonObj.has("errorCode")){
				String errorCode=jsonObj.getString("errorCode");
				String message=jsonObj.getString("message");
				if("ACK".equals(errorCode)){
					forceDialog=new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							switch(view.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									//结束当前页面
									VedioOrderDetailActivity.this.setResult(RESULT_OK);
									VedioOrderDetailActivity.this.finish();
									break;
							}
						}
					});
					forceDialog.show();
				}else{
					forceDialog=new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							switch(view.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									break;
							}
						}
					});
					forceDialog.show();
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	//点击事件
	public void click(View view){
		// Dispatch for every view whose ViewInject names click; ids not listed here are ignored.
		switch(view.getId()){
			case R.id.toback:
				finish();
				break;
			case R.id.tv_finish:
				consumeVedioOrder();
				break;
			case R.id.tv_change_times:
				showChangeTime();
				break;
			case R.id.rl_agree:
				gotoAgree();
				break;
			case R.id.rl_reject:
				gotoReject();
				break;
		}
	}

	/**
	 * Request code 3; the reschedule screen must return RESULT_OK with optSuccess "Y" for the
	 * order to reload.
	 */
	private void showChangeTime() {
		Intent changeIntent = new Intent();
		changeIntent.setClass(context,BottomWorktimeDetailActivity.class);
		changeIntent.putExtra("patientAccountNo",patientAccountNo);
		changeIntent.putExtra("orderNo",orderNo);
		startActivityForResult(changeIntent,3);
	}
	
	/**
	 * Asks for confirmation first; the loading dialog shown on confirm is hidden by MyHandler when
	 * message 10 or 3 arrives.
	 */
	private void consumeVedioOrder(){
		existDialog = new DialogSelect(context,"确定已完成本次视频门诊吗？","","确定","取消",new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("处理中");
						Thread thread=new consumeVedioOrderThread();
						thread.start();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
				}
			}
		});
		existDialog.show();
	}
	
	//接诊
	private void gotoAgree(){
		// Blocks only before the start time; at or after the end time it goes on to the call like
		// inside the window. Missing permissions lead to a permission prompt instead of the
		// call-type choice.
		Date todayDate = new Date();
		Date vedioStartDate = UtilDate.stringToDate(vedioStartTime,UtilDate.SOMEDATEANDTIME_EN);
		Date vedioEndDate = UtilDate.stringToDate(vedioEndTime,UtilDate.SOMEDATEANDTIME_EN);
		if(UtilDate.compareDates(todayDate,vedioStartDate)<0){//未到开始时间
			forceDialog = new DialogMsgOpt(context, "未到视频门诊开始时间","确定",new View.OnClickListener() {
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							break;
					}
				}
			});
			forceDialog.show();
			return;
		}
		if(UtilDate.compareDates(todayDate,vedioEndDate)>=0){
			//已过结束时间
		}
		// API 33 and above check only camera and microphone; older versions also require storage
		// write, matching requestCameraPermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
				showVedioPermission("视频问诊");
			}else{
				showVedioTypeSelect();
			}
		}else{
			//检查权限
			if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				//缺少权限，申请相机权限
				showCameraPermissionByBand("视频问诊");
			}else{
				showVedioTypeSelect();
			}
		}
	}

	/**
	 * Same confirm-then-thread pattern as consumeVedioOrder, here cancelling the slot through
	 * cancelOrderThread.
	 */
	private void gotoReject(){
		existDialog = new DialogSelect(context,"确定取消视频门诊预约吗？","","确定","取消",new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("处理中");
						Thread thread=new cancelOrderThread();
						thread.start();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
				}
			}
		});
		existDialog.show();
	}
	
	//重新加载订单
	private void loadInquiryOrder(){
		// Without an order number no request is made and only a toast appears.
		if(Util.isEmpty(orderNo)){
			Toast.makeText(context, "订单不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		Thread thread=new loadInquiryOrderThread();
		thread.start();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing open dialogs here keeps them from staying attached to the window of a
		// destroyed activity.
		if(existDialog!=null)existDialog.dismiss();
		if(forceDialog!=null)forceDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Requests the call room for this order and slot as caller toward the patient account. A null
	 * response or an exception sends message 101 with "获取通话信息失败", shown as a popup.
	 */
	private class loadChatInfo extends Thread{
		@Override
		public void run() {
			super.run();
			try{
				Map<String,String> param=new HashMap<String,String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", accountNo);
				param.put("toAccountType", "patient");
				param.put("toAccountNo", patientAccountNo);
				param.put("optType", "caller");
				param.put("opt", "shengwang");
				param.put("orderNo",orderNo);
				param.put("detailId", detailId);
				// Sends the selected mode as text, "1" for video or "0" for voice.
				param.put("vedioModel", ""+String.valueOf(vedioModel));
				WebRequestUtils util = WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = util.synPost("https://m.clinic.example/gateway/getDoctorVedioWorkTimeChatInfo.action", param);
				if(resultJsonStr!=null){
					Message msg=handler.obtainMessage(100);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			Message msg=handler.obtainMessage(101);
			msg.getData().putString("errorMsg", "获取通话信息失败");
			handler.sendMessage(msg);
		}
	}

	/**
	 * A non-ACK errorCode shows errorMsg in a popup and stops. On ACK the room data is passed to
	 * VedioCallActivity; chatId is read as a long but passed on as an int roomId through intValue.
	 */
	private void afterLoadChatInfoSuccess(String resultJsonStr){
		try{
			if(TextUtils.isEmpty(resultJsonStr))return;
			JSONObject jsonObj = new JSONObject(resultJsonStr);
			String errorCode = jsonObj.getString("errorCode");
			String errorMsg = jsonObj.getString("errorMsg");
			if(Util.isEmpty(errorCode) || !errorCode.equals("ACK")){
				//提醒失败
				showPopupTips(errorMsg);
				return;
			}
			Long chatId = jsonObj.getLong("chatId");
			String startTime = jsonObj.getString("startTime");
			String endTime = jsonObj.getString("endTime");
			String userSign = jsonObj.getString("userSign");
			Integer doctorJoined = jsonObj.getInt("doctorJoined");
			Integer patientJoined = jsonObj.getInt("patientJoined");
			String toUserName = jsonObj.getString("toUserName");
			String toUserPic = jsonObj.getString("toUserPic");

			Intent intent = new Intent();
			intent.setClass(context,VedioCallActivity.class);
			intent.putExtra("patientAccountNo",patientAccountNo);
			intent.putExtra("orderNo",orderNo);
			intent.putExtra("detailId",detailId);
			intent.putExtra("orderType","vedioWorkTime");
			intent.putExtra("roomId",chatId.intValue());
			intent.putExtra("startTime",startTime);
			intent.putExtra("endTime",endTime);
			intent.putExtra("userSign",userSign);
			intent.putExtra("doctorJoined",doctorJoined!=null?doctorJoined:0);
			intent.putExtra("patientJoined",patientJoined!=null?patientJoined:0);
			intent.putExtra("toUserName",toUserName);
			intent.putExtra("toUserPic",toUserPic);
			intent.putExtra("vedioModel",vedioModel);

			startActivity(intent);

		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns with no data or without RESULT_OK are ignored, so backing out of the pay,
		// reschedule or type screens changes nothing.
		if(data == null || resultCode != RESULT_OK)return;
		switch (requestCode) {
			case 2:
				//去支付页面回流
				//重新加载订单
				loadInquiryOrder();
				break;
			case 3:
				//改约页面回流
				String optSuccess = data.getStringExtra("optSuccess");
				if(optSuccess != null && optSuccess.equals("Y")){
					//加载订单
					Thread thread = new loadInquiryOrderThread();
					thread.start();
				}
				break;
			case 14:
				//接诊类型选择页面回流
				String content=data.getStringExtra("content");
				if(UtilString.isBlank(content))return;
				// Matches the label sent back by the option screen: "视频通话" gives 1 and "语音通话"
				// gives 0; any other label keeps the previous vedioModel.
				if(content.equals("视频通话")){
					vedioModel = 1;
				}else if(content.equals("语音通话")){
					vedioModel = 0;
				}
				//加载通话信息
				showLoadingDialog();
				Thread timThread = new loadChatInfo();
				timThread.start();
				break;
		}
	}

	//类型选项
	private void showVedioTypeSelect(){
		// Offers two options whose labels must equal the strings compared in onActivityResult case
		// 14; the result comes back under request code 14.
		Intent selectIntent=new Intent();
		List<OptionVO>options=new ArrayList<OptionVO>();
		options.add(new OptionVO("视频通话","vedio"));
		options.add(new OptionVO("语音通话","voice"));
		selectIntent.putExtra("options", (Serializable)options);
		selectIntent.setClass(context, BottomSelectDialogActivity.class);

		startActivityForResult(selectIntent, 14);
	}
	
	//获取权限
	private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.
			PermissionGrant() {
		@Override
		public void onPermissionGranted(int requestCode) {
			switch (requestCode) {
				case 0:
					Toast.makeText(context, "【麦克风】权限授权成功", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(context, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
					break;
				case 9:
					Toast.makeText(context, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
					break;
				case 100:
					Toast.makeText(context, "访问权限授权成功", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};


}
