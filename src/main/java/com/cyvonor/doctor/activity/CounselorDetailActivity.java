/*
 * Shows a counselor's web page and lets the signed-in doctor send that counselor to a patient.
 * Sending goes either through the backend to an app patient or as a WeChat mini-program card. On
 * create it reads the login name and cached doctor from shared preferences and the target data
 * from intent extras, then starts a thread that fetches the counselor's price. Worker threads post
 * their results to MyHandler by message code, and it dispatches them on the main thread.
 * sendedPatientAccountNo starts as the passed-in patient and is replaced by a patient picked from
 * the list before the send thread reads it.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class CounselorDetailActivity extends BaseActivity {

	private Context context;

	@ViewInject(id = R.id.webview1)
	private WebView webview;

	@ViewInject(id = R.id.tv_startchat, click = "click")
	private TextView sendTV; // 开始聊天

	@ViewInject(id = R.id.myProgressBar)
	private ProgressBar bar;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomMenuLL; // 底部菜单
	private String accountNo;// 用户账号
	/**
	 * Compared with each finished URL in onPageFinished, so isShow stays false on the page the
	 * activity opened with and turns true after navigating elsewhere.
	 */
	private String firstLoadUrl = "";
	private boolean isShow = false;
	private String opt;// 操作类型

	private String shareUrl = "";
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;

	private MyHandler handler;
	private SharedPreferences sharedata;
	private Doctor doctor; // 医生
	private FinalDb finalDb;
	private DialogSelect existDialog; // 确认发送对话框
	/**
	 * Account that SendCounselorThread posts; it is overwritten when a patient comes back from the
	 * picker (request 20).
	 */
	private String sendedPatientAccountNo; // 已选定的发送的患者
	private String patientAccountNo; // 传入的患者账号
	/**
	 * Only the value "Chat" makes backToChatView return to ChatActivity after a successful send.
	 */
	private String entryClass; // 入口类
	@ViewInject(id = R.id.tv_unit_price)
	private TextView unitPriceTV;// 咨询师价格
	private IWXAPI weixinAPI;

	/**
	 * Holds the activity weakly so a queued message doesn't keep a finished activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<CounselorDetailActivity> mActivity;
		MyHandler(CounselorDetailActivity activity) {
			mActivity = new WeakReference<CounselorDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CounselorDetailActivity theActivity = mActivity.get();
			if(theActivity ==null){
                return;
            }
			String errormsg = "";
			if (theActivity != null) {
				// hideLoadingDialog runs for every code, errors and unknown codes included, before
				// any dispatch.
				theActivity.hideLoadingDialog();
			}
			String resultJsonStr;
			// Code 11 comes from SendCounselorThread, 1 from sendInquirySheetThread, 15 from
			// loadCounselorDetailThread, and 2 carries error text under the errorMsg key.
			switch (msg.what) {
			case 11:
			{
				resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterSendCounselorSuccess(resultJsonStr);
			}
				break;
			case 1:
				resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterSendInquirySheet(resultJsonStr);
				break;
			case 2:
				errormsg = msg.getData().getString("errorMsg");
				Toast.makeText(theActivity, errormsg, Toast.LENGTH_SHORT).show();
				break;
			case 15:
			{
				resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterLoadCounselorSuccess(resultJsonStr);
			}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.setTranslucentStatus(this);
		context = this;
		setContentView(R.layout.activity_counselor_detail_view);

		handler = new MyHandler(this);
        // Local database that getPatient queries for patients by account number, opened at version
        // 4 with an update listener.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

		initView();
	}

	public void initView() {
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		// The doctor JSON is stored under "doctor" plus the login name; if it is empty or
		// malformed, doctor stays null, and gotoSharePage then sends an empty fromDoctorId.
		String doctorStr = sharedata.getString("doctor" + accountNo, "");
		weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		weixinAPI.registerApp("YOUR_WECHAT_APP_ID");
		if (!doctorStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		String pageUrl = getIntent().getStringExtra("pageUrl");
		entryClass = getIntent().getStringExtra("entryClass");
		pageTitle = getIntent().getStringExtra("title");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		sendedPatientAccountNo = patientAccountNo;
		// Defaults to -1 when the extra is absent; the threads then send it as the text "-1".
		doctorId = getIntent().getLongExtra("doctorId", -1);
		doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
		// The price request runs in parallel with page loading and reports back through handler
		// code 15.
		loadCounselorDetailThread loadCounselorDetailThread = new loadCounselorDetailThread();
		loadCounselorDetailThread.start();

		firstLoadUrl = pageUrl;

		WebSettings settings = webview.getSettings();  
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true); // 设置WebView属性，能够执行Javascript脚本  
		webview.getSettings().setSupportZoom(true);// 设置出现缩放工具
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
		webview.requestFocus();
		webview.getSettings().setDomStorageEnabled(true); // 设置适应Html5
		webview.loadUrl(pageUrl); // 加载
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		// Exposes InJavaScriptLocalObj to page scripts under the name local_obj, which the script
		// injected in onPageFinished calls.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");  
		webview.setWebViewClient(new WebViewClient() {

			// Every link is loaded again inside this same WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			public void onPageFinished(WebView view, String url) {
				if (TextUtils.equals(url, firstLoadUrl)) {
					isShow = false;
				} else {
					isShow = true;
				}
				// 读取页面中的分享标题、内容和图片
				view.loadUrl("javascript:window.local_obj.showSource("
						+ "document.getElementById('shareTitle')." + "value,"
						+ "document.getElementById('shareContent')." + "value,"
						+ "document.getElementById('sharePic')." + "value)");
				super.onPageFinished(view, url);
			}
		});
		webview.setWebChromeClient(new MyWebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				super.onProgressChanged(view, newProgress);
			}

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				
			}
		});

	}

	/**
	 * 获得咨询师信息后
	 * @param resultJsonStr 返回结果
	 */
	private void afterLoadCounselorSuccess(String resultJsonStr){
		String errorMsg;
		try {
			// Expects errorCode and errorMsg keys. On "ACK", data.unitPrice is shown truncated to
			// whole units and the method returns without a toast; for example, 99.9 becomes ¥99/次.
			// Any other code clears the price and toasts errorMsg, and a JSON parse failure toasts
			// a network message instead.
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			errorMsg = jsonObject.getString("errorMsg");
			String errorCode = jsonObject.getString("errorCode");
			if(errorCode.equals("ACK")){
				JSONObject data = jsonObject.getJSONObject("data");
				Double unitPrice = data.getDouble("unitPrice");
				unitPriceTV.setText("¥"+unitPrice.intValue()+"/次");
				return;
			}else{
				unitPriceTV.setText("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 发送咨询师后
	 * @param resultJsonStr 返回结果
	 */
	private void afterSendCounselorSuccess(String resultJsonStr){
		String errorMsg;
		try {
			// The server's errorMsg is toasted before the code is checked. On "ACK", the page
			// returns to chat only when a patient account came in with the intent.
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			errorMsg = jsonObject.getString("errorMsg");
			String errorCode = jsonObject.getString("errorCode");
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			if(errorCode.equals("ACK")){
				if(UtilString.isNotBlank(patientAccountNo)){
					backToChatView();
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 返回聊天页面
	 */
	private void backToChatView(){
		// Restarts ChatActivity for the same patient with FLAG_ACTIVITY_CLEAR_TOP so activities
		// stacked above it are removed, then finishes this one.
		if(UtilString.isNotBlank(entryClass) && entryClass.equals("Chat")){
			Intent intent = new Intent();
			intent.putExtra("userId", patientAccountNo);
			intent.setClass(this, ChatActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	private void afterSendInquirySheet(String response) {
		// An empty or null response is ignored without any message.
		if(TextUtils.isEmpty(response)){
			return;
		}
		String errorCode = null;
		try {
			JSONObject object = new JSONObject(response);
			errorCode = object.getString("errorCode");
			if (!Util.isEmpty(errorCode)) {
				// On "ACK", a confirmation dialog appears, and its confirm button closes this
				// activity with RESULT_OK.
				if (errorCode.equals("ACK")) {
					forceDialog = new DialogMsgOpt(context, "问诊单发送成功",
							"确定", new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.rl_confirm_btn:
										forceDialog.dismiss();
										finish();
										setResult(RESULT_OK);
										break;
									default:
										break;
									}
								}
							});
					forceDialog.show();
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg2 = handler.obtainMessage(3);
		msg2.getData().putString("errorMsg", "问诊单发送失败");
		handler.sendMessage(msg2);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_startchat: // 开始聊天
			// With no incoming patient, the doctor picks a target first; with one, the send is
			// confirmed and goes to that patient.
			if(UtilString.isBlank(patientAccountNo)){
				showSendOption();
			}else{
				sendGeneticTesting(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发出咨询师
	 */
	private void sendGeneticTesting(boolean withConfirm){
		// Callers pass false after a choice in the bottom menu or patient list, since that choice
		// already acts as confirmation.
		if(withConfirm){
			existDialog = new DialogSelect(context, "确定发送咨询师详情给患者吗？",
					"", "确定", "取消", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							showLoadingDialog("发送中...");
							// The loading dialog shown here is hidden by MyHandler when the thread
							// reports back with either code 11 or code 2.
							new SendCounselorThread().start();
							break;
					}
				}
			});
			existDialog.show();
		}else{
			showLoadingDialog("发送中...");
			new SendCounselorThread().start();
		}
	}

	@Override
	protected void onDestroy() {
		if(dialogCustom !=null){
			dialogCustom.dismiss();
		}
		super.onDestroy();
		
	}

	private void gotoSharePage() {
		final WXMiniProgramObject miniProgram = new WXMiniProgramObject();
		// The card opens the counselor's detail path, carrying doctorId, the sending doctor's id
		// and the business type in its query string.
		miniProgram.webpageUrl = "https://m.clinic.example/web/doctor/"+doctorId;
		miniProgram.userName = "YOUR_MINI_PROGRAM_ID"; // 小程序原始id
		miniProgram.path = "pages/famousDoctors/pages/doctorDetail/doctorDetail?doctorId="+doctorId+"&fromDoctorId="+(doctor == null ? "" : doctor.getDoctorId())+"&businessType=PsychologicalCounselor";
		WXMediaMessage msg = new WXMediaMessage(miniProgram);
		msg.title = "医生给您推荐一位心理咨询师，请及时查看！";
		msg.description = "";
		Resources res = context.getResources();
		// The thumbnail is decoded from a raw resource and then compressed to bytes through
		// bmpToByteArray for thumbData.
		InputStream in =  res.openRawResource(R.raw.counselor_share);
		Drawable drawable = new BitmapDrawable(res, in);
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		try {
			if (in != null) {
				in.close();
				in = null;
			}
		}catch (Exception e){
		}
		msg.thumbData = UtilString.bmpToByteArray(bitmap, true);
		if(msg.thumbData ==null){
			Log.e("thumbData", " is null");
		}else{
			Log.e("thumbData", " is not null");
		}
		Log.e("thumbData", "image.byteCount="+msg.thumbData.length);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneSession sends the card into a chat conversation chosen by the user.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		weixinAPI.sendReq(req);
	}
	private String buildTransaction(final String type) {
		// Appends the current milliseconds to the type, giving for example "webpage" followed by
		// the time, so each request carries a distinct transaction id.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * 生成选择菜单
	 */
	private ArrayList<OptionVO> genSelectOptions(){
		ArrayList<OptionVO> options = new ArrayList<OptionVO>();
		// With an incoming patient, the app option appears only if the local database holds that
		// patient with guest equal to 0, and it carries "registerPatient" plus name and picture. A
		// guest or unknown patient leaves only the WeChat option. Without an incoming patient, the
		// app option carries "selectPatient".
		if(UtilString.isNotBlank(patientAccountNo)){
			Patient patient = getPatient(patientAccountNo);
			if(patient!=null && patient.getGuest() ==0){
				options.add(new OptionVO("APP患者","app","registerPatient",patient.getFullName(),patient.getPic()));
			}
		}else{
			options.add(new OptionVO("APP患者","app","selectPatient","",""));
		}
		// The WeChat option is always added last, so the list never comes back empty.
		options.add(new OptionVO("微信患者","weixin"));
		return options;
	}

	/**
	 * 显示发送选项
	 */
	private void showSendOption(){
		Intent intent = new Intent();
		intent.putExtra("title", "选择发送的患者");
		ArrayList<OptionVO> options = genSelectOptions();
		intent.putExtra("options", options);
		intent.setClass(context, BottomSelectDialogActivity.class);
		// Request code 11 matches the first branch of onActivityResult; it is unrelated to handler
		// message 11.
		startActivityForResult(intent, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			if(requestCode == 11){
				Intent intent2 = new Intent();
				if(intent !=null){
					String content = intent.getStringExtra("content");
					if(!TextUtils.isEmpty(content)){
						//微信患者
						if(content.equals("微信患者")){
							gotoSharePage();
						//APP患者
						}else if(content.equals("APP患者")){
							String voValue = intent.getStringExtra("voValue");
							voValue = voValue ==null ? "" : voValue;
							// "registerPatient" sends straight to the incoming patient. Any other
							// value, including a missing one mapped to "", opens the patient list
							// in pick mode under request 20.
							if(voValue.equals("registerPatient")){
								sendGeneticTesting(false);
							}else{
								//选择患者
								intent2.setClass(this, PatientListV2Activity.class);
								intent2.putExtra("pickPatient",1);
								startActivityForResult(intent2, 20);
							}
						}
					}
				}
			}else if(requestCode ==20){
				Patient patient = (Patient) intent.getSerializableExtra("patient");
				if (patient != null) {//选中了
					// The picked patient replaces the target before sending, so
					// SendCounselorThread posts this account rather than the one from the intent.
					sendedPatientAccountNo = patient.getAccountNo();
					sendGeneticTesting(false);
				}else{
					Toast.makeText(context, "请选择患者",Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * 获取患者
	 *
	 * @param accountNo
	 * @return
	 */
	private Patient getPatient(String accountNo) {
		// 转义单引号，避免拼接进查询条件时被注入
		String safeAccountNo = String.valueOf(accountNo).replace("'", "''");
		// When several rows share the account, only the first one returned is used.
		List<Patient> dbpatients = finalDb.findAllByWhere(Patient.class, "accountNo='" + safeAccountNo + "'");
		if (dbpatients != null && dbpatients.size() > 0) {
			return dbpatients.get(0);
		}
		return null;
	}

	/**
	 * 加载咨询师信息
	 */
	private class loadCounselorDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				// doctorId is sent as decimal text.
				map.put("doctorId", ""+String.valueOf(doctorId));
				String response =WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/getCounselorDetail.action", map);
				Log.e("请求返回",response);
				// Any response text, including a server error payload, goes to code 15 for
				// parsing; only exceptions become code 2 with a fixed network message.
				Message msg = handler.obtainMessage(15);
				msg.getData().putString("resultJsonStr", response);
				handler.sendMessage(msg);
			} catch (Exception e1) {
				e1.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}

	private Long doctorId;// 医生ID
	private String doctorAccountNo; // 咨询师账号
	private String pageTitle = ""; // 标题
	private DialogMsgOpt forceDialog;
	private DialogPriceInput dialogCustom;//自定价格

	/**
	 * 发送问诊单给患者
	 */
	private class sendInquirySheetThread extends Thread {
		@Override
		public void run() {

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", accountNo);
				map.put("patientAccountNo", "" + patientAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/sendInquirySheet.action", map);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(2);
			super.run();
		}
	}


	/**
	 * 发送咨询师给患者
	 */
	private class SendCounselorThread extends Thread {
		@Override
		public void run() {

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorId", ""+String.valueOf(doctorId));
				// A null target is sent as an empty string rather than omitted.
				map.put("patientAccountNo",null == sendedPatientAccountNo ? "" : sendedPatientAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/sendPsychologicalCounselor.action", map);
				Log.e("请求返回",resultJsonStr);
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}


	final class InJavaScriptLocalObj {
		/**
		 * Called from page script after each page finishes loading, with the values of the
		 * shareTitle, shareContent and sharePic elements. WebView invokes such methods on a
		 * background thread, not the main thread.
		 */
		@JavascriptInterface
		public void showSource(String title, String content, String pic) {
			Log.e("加载网页内容", "加载网页内容");
			Log.e("html", "title=" + title + ",content=" + content + ",pic=" + pic);
			htmlTitle = title;
			htmlContent = content;
			htmlPic = pic;
		}
	}

	/**
	 * These hold the share data from the most recently finished page and are overwritten on each
	 * load.
	 */
	private String htmlTitle = "";
	private String htmlContent = "";
	private String htmlPic = "";
	private boolean completed = false;
}
