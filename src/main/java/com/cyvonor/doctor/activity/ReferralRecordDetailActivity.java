/*
 * Shows one referral-type record's details to the logged-in doctor and lets them accept or reject
 * it. onCreate reads the login name and record id, then GetReferralRecordDetailThread posts them
 * to the server off the main thread. MyHandler brings each reply back to the main thread: code 5
 * goes to afterGetDataSuccess, which fills the record fields, builds the picture thumbnails and
 * calls initView to render them. Accept or reject sets optStatus, and gotoComplete asks for
 * confirmation before uddateReferralRecordThread submits it. Code 1 then shows the result dialog
 * in afterUpdateSuccess, and code 3 shows an error toast.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转诊单详情页面
 * 
 */
public class ReferralRecordDetailActivity extends BaseActivity{
	@ViewInject(id=R.id.tv_page_title)
    private TextView pageTitleTV;
    @ViewInject(id=R.id.tv_price)
    private TextView priceTV;
    @ViewInject(id=R.id.tv_fullName)
    private TextView tvPatientInfo;
    @ViewInject(id=R.id.tv_content)
    private TextView contentTV;
    @ViewInject(id=R.id.rl_price)
    private LinearLayout priceLL;
    @ViewInject(id=R.id.rl_pic)
    private LinearLayout picsRL;
    @ViewInject(id=R.id.ll_bottom_menu)
    private LinearLayout bottomMenuLL;
    @ViewInject(id=R.id.tv_status_name)
    private TextView statusNameTV;
    
    @ViewInject(id=R.id.tv_empty)
    private TextView emptyTV;
    @ViewInject(click ="click",id=R.id.toback)
    private TitleImageView backIV;
    
    @ViewInject(id=R.id.tv_accept)
    private TextView acceptTV;
    @ViewInject(id=R.id.tv_reject)
    private TextView rejectTV;
    /**
     * Created in onCreate before either worker thread starts, so both threads can always post
     * replies through it.
     */
    private ReferralRecordDetailActivity.MyHandler handler;
    @ViewInject(click ="click",id=R.id.rl_complete)
    private RelativeLayout completeRL;
    @ViewInject(click ="click",id=R.id.rl_un_complete)
    private RelativeLayout uncompleteRL;
    
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	private String referralRecordId;
	private Context context;
	private DialogSelect existDialog;
	/**
	 * "1" for accept and "2" for reject. click sets it before the confirm dialog, the update
	 * thread sends it as status, and afterUpdateSuccess picks its dialog text from it.
	 */
	private String optStatus;
	/**
	 * Starts as "转诊" and is replaced by the server's typeName when the record has one. It feeds
	 * the page title, both button labels and all dialog texts.
	 */
	private String typeName;
	private DialogMsgOpt forceDialog;
	private List<String> uploadPicPaths;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_referral_record_detail);
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo=sharedata.getString("loginname","");
        referralRecordId = getIntent().getStringExtra("referralRecordId");
        typeName = "转诊";
        new GetReferralRecordDetailThread().start();
	}
	
    /**
     * Must run after afterGetDataSuccess has parsed the record, because it reads only the fields
     * that method filled. For example, fullName "张三", sex "男" and age "30" give "张三  男  30岁". An
     * age of "0" or a blank sex is left out.
     */
    private void initView(){
		//姓名  性别   年龄
		String patientInfo = fullName;
		if(!UtilString.isBlank(sex)){
			patientInfo += "  " + sex;
		}
		if(!UtilString.isBlank(age) && !age.equals("0")){
			patientInfo += "  " + age + "岁";
		}
		if(!UtilString.isBlank(mobile)){
		}
		tvPatientInfo.setText(patientInfo);
		
		contentTV.setText(content != null ? content : "");
		
		// The price row appears only when the record carried a price key, because
		// afterGetDataSuccess sets unitPrice to null otherwise.
		if(unitPrice != null){
			priceTV.setText(unitPrice != null ? "¥" + unitPrice : "无");
			priceLL.setVisibility(View.VISIBLE);
		}else{
			priceLL.setVisibility(View.GONE);
		}
		
		pageTitleTV.setText(typeName + "单详情");
		rejectTV.setText("拒绝"+typeName);
		acceptTV.setText("同意"+typeName);
		
		//选了同意拒绝按钮才显示
		if(acceptOpt != null && acceptOpt == 1){
			//未处理显示，其他状态隐藏
			if(status != null && status == 0){
				bottomMenuLL.setVisibility(View.VISIBLE);
			}else{
				bottomMenuLL.setVisibility(View.GONE);
			}
		}else{
			bottomMenuLL.setVisibility(View.GONE);
		}
		
	}
    
    /**
     * Dismisses the loading and result dialogs before the activity goes away, so no dialog
     * outlives its window.
     */
    @Override
	protected void onDestroy() {
    	if(loadingDialog != null){
    		loadingDialog.dismiss();
		}
    	if(forceDialog!=null){
    		forceDialog.dismiss();
    	}
    	super.onDestroy();
    }	
    /**
     * These record fields are filled by afterGetDataSuccess and read by initView.
     */
    private String unitPrice;
    private String content;
    private String fullName;
    private String mobile;
    private String sex;
    private String age;
    private String pic1;
    private String pic2;
    private String pic3;
    /**
     * initView shows the accept/reject menu only when acceptOpt is 1 and status is 0. Any other
     * value, or a missing key, keeps the menu hidden.
     */
    private Integer status;
    private Integer acceptOpt;
    /**
     * Runs on the main thread through handler message 5. An empty reply returns without any
     * message to the user.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			// A missing errorCode throws JSONException, which is only printed in the catch below,
			// so the user sees nothing.
			String errorCode = json.getString("errorCode");
			// Any code other than "ACK" shows the server's errorMsg and leaves the page unfilled.
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")){
				Toast.makeText(this, json.getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
			}else{
				// referralRecord, content and fullName are required here. If any of them is
				// missing, the parse stops and initView never runs.
				JSONObject jsonObject = json.getJSONObject("referralRecord");
				if(jsonObject.has("price")){
					unitPrice = jsonObject.getString("price");
				}else{
					unitPrice=null;
				}
				
				content=jsonObject.getString("content");
				fullName = jsonObject.getString("fullName");
				if(jsonObject.has("sex")){
					sex = jsonObject.getString("sex");
				}
				
				if(jsonObject.has("age")){
					age = jsonObject.getString("age");
				}	
				
				if(jsonObject.has("mobile")){
					mobile = jsonObject.getString("mobile");
				}
				
				if(jsonObject.has("typeName")){
					typeName = jsonObject.getString("typeName");
				}
				
				if(jsonObject.has("acceptOpt")){
					acceptOpt = jsonObject.getInt("acceptOpt");
				}
				if(jsonObject.has("status")){
					status = jsonObject.getInt("status");
				}
				
				if(jsonObject.has("statusName")){
					statusNameTV.setText(jsonObject.getString("statusName"));
				}else{
					statusNameTV.setText("");
				}
				
				// i counts the non-blank pictures. The strip is cleared first so that a repeated
				// load does not stack duplicate thumbnails.
				int i = 0;
				picsRL.removeAllViews();
				if(jsonObject.has("pic1")){
					pic1 = jsonObject.getString("pic1");
					if(!UtilString.isBlank(pic1)){
						i++;
						ImageView iv = ScreenUtil.createImageView(context, pic1, 80.0f);
						initImageViewListener(iv, pic1);
						picsRL.addView(iv);
					}
				}	
				
				if(jsonObject.has("pic2")){
					pic2 = jsonObject.getString("pic2");
					if(!UtilString.isBlank(pic2)){
						i++;
						ImageView iv = ScreenUtil.createImageView(context, pic2, 80.0f);
						initImageViewListener(iv, pic2);
						picsRL.addView(iv);
					}
				}
				
				if(jsonObject.has("pic3")){
					pic3 = jsonObject.getString("pic3");
					if(!UtilString.isBlank(pic3)){
						i++;
						ImageView iv = ScreenUtil.createImageView(context, pic3, 80.0f);
						initImageViewListener(iv, pic3);
						picsRL.addView(iv);
					}
				}

				// For example, if only pic2 is non-blank, i is 1, so the strip is shown and the
				// empty text is hidden. With no pictures, the opposite happens.
				if(i > 0){
					picsRL.setVisibility(View.VISIBLE);
					emptyTV.setVisibility(View.GONE);
				}else{
					picsRL.setVisibility(View.GONE);
					emptyTV.setVisibility(View.VISIBLE);
				}
				// Called last so the view sees every field parsed above.
				initView();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * 初始化图片点击监听器
	 * @param iv
	 * @param fileName
	 */
	private void initImageViewListener(ImageView iv, final String fileName) {
		// A name that contains "http" anywhere is used as is. Any other name is treated as a path
		// and prefixed with the fixed image host.
		final String picPath = (fileName.indexOf("http") < 0 ?  "https://image.referral-portal.example" + fileName : fileName);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PicturePreviewActivity.class);
				intent.putExtra("url", picPath);
				intent.putExtra("isDemo", "N");
				context.startActivity(intent);
			}
		});
	}
	
	/**
	 * Runs on the main thread through handler message 1, after the status update request returns.
	 */
	private void afterUpdateSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			String errorCode = json.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")){
				Toast.makeText(this, json.getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
			}else{
				String dialogMsg = "";
				// With optStatus "2" the text becomes typeName + "已拒绝", and with "1" it becomes
				// typeName + "成功".
				if(optStatus.equals("2")){
					dialogMsg = typeName + "已拒绝";
				}else if(optStatus.equals("1")){
					dialogMsg =  typeName + "成功";
				}
				forceDialog = new DialogMsgOpt(context,
						dialogMsg, "确定", 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									// Hiding the menu after confirmation stops the same record
									// from being submitted again from this screen.
									bottomMenuLL.setVisibility(View.GONE);
									break;
								}
							}
				});
				// A screen closed while the request ran has no window left to show the dialog in.
				if (!isDestroyed()) {
					forceDialog.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed reply is reported through handler message 3, so the toast appears on a
			// later pass of the message loop.
			Message msg1 = handler.obtainMessage(3);
			msg1.getData().putString("errorMsg", "获取数据失败");
			handler.sendMessage(msg1);
		}
	}
	
    /**
     * Bound by the click attribute of the ViewInject annotations on the back button and on both
     * accept and reject rows.
     */
    public void click(View v) {
		Intent intent = getIntent();
    	switch (v.getId()) {
		case R.id.rl_complete:
			optStatus = "1";
			gotoComplete("您确定同意"+typeName+"吗？");
			break;
		case R.id.rl_un_complete:
			optStatus = "2";
			gotoComplete("您确定拒绝"+typeName+"吗？");
			break;
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
    }
    
    /**
	 * 打开确认弹窗，确认后提交处理结果。
	 */
	private void gotoComplete(String dialogMsg) {
		
		// Only the confirm button starts the update thread. Cancel just closes the dialog and
		// leaves optStatus set until the next click overwrites it.
		existDialog = new DialogSelect(context, dialogMsg, "", "确定", "取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						new uddateReferralRecordThread().start();
						break;
					}
				}
			});
		existDialog.show();
	}
	
    /**
	 * 获取转诊单详情
	 */
	private class GetReferralRecordDetailThread extends Thread {
		/**
		 * synPost blocks, so it runs on this worker thread. A non-null reply goes out as message 5
		 * and returns early. A null reply or any exception falls through to the message 3 error.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountNo", doctorAccountNo);
				paramsMap.put("referralRecordId", referralRecordId);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.referral-portal.example/gateway/getReferralRecordDetail.action", paramsMap);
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
	 * Submits optStatus for the record, marking the sender as a doctor account.
	 */
	private class uddateReferralRecordThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountType", "doctor");
				paramsMap.put("fromAccountNo", doctorAccountNo);
				paramsMap.put("referralRecordId", referralRecordId);
				paramsMap.put("status", optStatus);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.referral-portal.example/gateway/updateReferralRecordStatus.action", paramsMap);
				Log.e("请求返回", resultJsonStr);
				// The reply goes out as message 1 whatever it contains, and afterUpdateSuccess
				// ignores an empty one.
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception during the request becomes a network error toast through message
				// 3.
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	/**
	 * 接收Activity发送过来的信息
	 */
	static class MyHandler extends Handler {
		/**
		 * Holds the activity weakly so that a pending message does not keep a finished screen in
		 * memory. Messages that arrive after it is collected are dropped.
		 */
		WeakReference<ReferralRecordDetailActivity> mActivity;

		MyHandler(ReferralRecordDetailActivity activity) {
			mActivity = new WeakReference<ReferralRecordDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			
			ReferralRecordDetailActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// 去除进度框
			if (activity != null) {
				// The loading dialog is hidden for every message code, success or error alike.
				activity.hideLoadingDialog();
			}

			switch (msg.what) {
			case 1:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				activity.afterUpdateSuccess(resultJsonStr);
				break;
			case 3:
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				resultJsonStr = msg.getData().getString("resultJsonStr");
				activity.afterGetDataSuccess(resultJsonStr);
				break;
			default:
				break;
			}
		}
	}

}
