/*
 * Shows an inquiry scale page in a WebView and lets the doctor price it, add it to their common
 * list, get its QR code, export a report image, or send it to a patient. Each server call runs on
 * its own worker thread and posts the response string to MyHandler. The message code picks the
 * matching after... method, which then runs on the main thread. Sending always builds dataJson
 * first and then starts AddPrescriptionThread. Its result either opens a WeChat mini-program share
 * or returns to the chat page. Click handlers and dialogs set shared fields such as unitPrice,
 * favorite, opt, patientAccountNo and sendWay, which the threads and callbacks read later.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;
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
import com.tencent.qcloud.timchat.utils.SaveImageUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  问诊量表发送页
 *
 */
public class DoctorInquirySheetSendActivity extends BaseActivity {
	@ViewInject(id = R.id.myProgressBar)
	private ProgressBar bar;
	@ViewInject(id = R.id.webview1)
	private WebView webview;
	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomMenuLL;

	@ViewInject(id = R.id.rl_setting_price)
	private RelativeLayout settingPriceRL; //设置价格
	@ViewInject(id = R.id.rl_unit_price)
	private RelativeLayout unitPriceRL;  //价格面板

	@ViewInject(id = R.id.tv_unit_price)
	private TextView unitPriceTV; //价格面板
	@ViewInject(id = R.id.tv_set_price,click = "click")
	private TextView setPriceTV; //设置价格
	@ViewInject(id = R.id.tv_add_common,click = "click")
	private TextView addCommonTV; //加入常用
	@ViewInject(id = R.id.tv_startchat,click = "click")
	private TextView sendTV; //发送

	private SharedPreferences sharedata;	//数据缓存
	/**
	 * Holds the URL after the account query parameters are appended. onPageFinished compares each
	 * finished page to it to tell whether the user has navigated away from the first page.
	 */
	private String firstLoadUrl ="";
	@ViewInject(id = R.id.toback,click = "click")
	private ImageView backIV;   //返回按钮
	/**
	 * True once a page other than firstLoadUrl has finished loading. The back button then steps
	 * back through WebView history instead of closing the activity.
	 */
	private boolean isShow = false;
	private Context context;

	private String pageTitle = "";


	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;


	private String shareUrl = "";
	/**
	 * These three fields are filled by the JavaScript bridge after every page load.
	 */
	private String htmlTitle = "";
	private String htmlContent = "";
	private String htmlPic = "";
	/**
	 * Read from the intent. When true, the bottom menu and the add-common button are hidden.
	 */
	private boolean completed = false;

	/**
	 * Price as text. A blank value means no price: sending is blocked and the panel shows "¥--".
	 * initUnitPrice may strip a trailing ".0" from it.
	 */
	private String unitPrice; //价格

	private String sheetId;


	private String patientAccountNo;
	private String accountNo;
	private String actualPatientId;
	private String fullName;
	private String sex;
	private String age;
	private String ageUnit;
	private String marriage;
	private String mobile;
	/**
	 * JSON array built by sendInquirySheet and posted by AddPrescriptionThread, so it must be set
	 * before that thread starts.
	 */
	private String dataJson;
	private String drugId;
	private DialogPriceInput dialogCustom;

	private DialogMsgOpt forceDialog;
	/**
	 * Returned by a successful send and used in the fallback link of gotoSharePage.
	 */
	private String newPrescriptionId; //处方ID
	private String groupType;
	private String groupName;
	private String groupNo;
	/**
	 * Only the value "Chat" makes backToChatView return to ChatActivity.
	 */
	private String entryClass;// 入口类型

	private IWXAPI weixinAPI;
	private String orderNo;
	/**
	 * Set from the send-to choice. With "weixin", a successful send opens the WeChat share instead
	 * of returning to chat.
	 */
	private String sendWay;

	private String itemId;	//量表记录ID
	/**
	 * When "consume", the add-common button becomes the report export button or is hidden, and its
	 * click goes to toGenReport.
	 */
	private String itemStatus;	//消费标识

	/**
	 * A value of 1 allows exporting a report image. It is 0 when the extra is missing.
	 */
	private Integer genReport;	//报告类型

	private ImageDownLoader mImageDownLoader;
	private String fromPage;
	private String picUrl;
	/**
	 * Sent as the opt parameter of the save request. It is "addCommon" when reached from the
	 * add-common button and empty when reached from the set-price button.
	 */
	private String opt;

	// 弹出框
	private DialogSelect existDialog;
	private Doctor doctor;
	// 收藏
	private Integer favorite = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_inquiry_sheet_view);
		// The handler must exist before initView wires up the views whose clicks start worker
		// threads.
		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(this);
		initView();
	}


	/**
	 * Reads the login account and cached doctor JSON from the "data" preferences and registers the
	 * WeChat API. It copies the intent extras into fields and sets button labels and visibility
	 * from them. Last, it configures the WebView and loads the page.
	 */
	public void initView() {
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		String doctorJson = sharedata.getString("doctor" + accountNo, "");
		weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		weixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
		// A parse failure leaves doctor null and is only logged.
		if(!doctorJson.equals("")){
			Gson gson = new Gson();
			try {
				doctor=gson.fromJson(doctorJson,Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		String url = getIntent().getStringExtra("pageUrl");
		Log.e("url===",url);
		pageTitle = getIntent().getStringExtra("title");
		sheetId = getIntent().getStringExtra("sheetId");

		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		actualPatientId = getIntent().getStringExtra("actualPatientId");
		fullName = getIntent().getStringExtra("fullName");
		sex = getIntent().getStringExtra("sex");
		age = getIntent().getStringExtra("age");
		marriage = getIntent().getStringExtra("marriage");

		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");

		itemId = getIntent().getStringExtra("itemId");
		itemStatus = getIntent().getStringExtra("itemStatus");
		genReport = getIntent().getIntExtra("genReport",0);

		favorite = getIntent().getIntExtra("favorite",0);
		unitPrice = getIntent().getStringExtra("unitPrice");
		drugId = getIntent().getStringExtra("drugId");
		entryClass= getIntent().getStringExtra("entryClass");

		// A sheet counts as already in the common list only when favorite is 1 and a price exists.
		// In that case the button opens the QR code instead of adding the sheet.
		if(favorite == 1 && UtilString.isNotBlank(unitPrice)) {
			addCommonTV.setText("量表二维码");
		}else
			addCommonTV.setText("加入常用量表");

		if(UtilString.isBlank(this.unitPrice)) {
			unitPriceTV.setText("¥--");
			setPriceTV.setText("设置价格");
		}else {
			initUnitPrice();
			setPriceTV.setText("修改价格");
		}

		if(!TextUtils.isEmpty(pageTitle)) {
			titleTV.setText(pageTitle);
		}
		completed = getIntent().getBooleanExtra("completed", false);
		if(completed){ //已完结标识底部行不显示
			bottomMenuLL.setVisibility(View.GONE);
			addCommonTV.setVisibility(View.GONE);
		}

		// This runs after the completed check and before the fromPage check, so whichever of them
		// touches addCommonTV last decides its visibility.
		if(itemStatus!=null &&itemStatus.equals("consume")){
			if(genReport!=null && genReport==1){  //需要生产图片
				addCommonTV.setText("导出报告");
				addCommonTV.setVisibility(View.VISIBLE);
			}else{
				addCommonTV.setVisibility(View.GONE);
			}
		}

		// Pages whose URL contains "/is" load unchanged. Others get the doctor's account appended:
		// "page?id=3" becomes "page?id=3&fromAccountNo=<account>&fromAccountType=doctor", and
		// "page" becomes "page?fromAccountNo=...".
		if(url!=null && url.indexOf("/is")<0){
			url += (UtilString.isNotBlank(url) && url.indexOf("?")>=0 ? "&" :"?") + "fromAccountNo="+accountNo+"&fromAccountType=doctor";
		}

		fromPage = getIntent().getStringExtra("fromPage");
		// Coming from disease management hides all price controls and the add-common button,
		// leaving only sending.
		if(fromPage !=null && fromPage.equals("diseaseManage")){
			settingPriceRL.setVisibility(View.GONE);
			unitPriceRL.setVisibility(View.GONE);
			addCommonTV.setVisibility(View.GONE);
		}

		firstLoadUrl = url;
		WebSettings webSettings = webview.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		// 设置可以支持缩放
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);

		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);

		webview.requestFocus();
		webview.getSettings().setDomStorageEnabled(true);

		webview.loadUrl(url);
		webview.getSettings().setUseWideViewPort(true);

		webview.getSettings().setLoadWithOverviewMode(true);

		// Registers the bridge as window.local_obj. The script run in onPageFinished calls its
		// showSource method.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		webview.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				bar.setVisibility(View.GONE);
				if(TextUtils.equals(url, firstLoadUrl)){
					isShow = false;
				}else{
					isShow = true;
				}
				// After each load, runs a script that passes the page's first title element and
				// the values of the shareContent and sharePic inputs to showSource.
				view.loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('title')[0],"
						+ "document.getElementById('shareContent').value,"
						+ "document.getElementById('sharePic').value)");
				super.onPageFinished(view, url);
			}

		});

		webview.setWebChromeClient(new MyWebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// At 100 the bar is hidden. Below 100 the bar is made visible again if it was
				// hidden, then set to the current progress.
				if (newProgress == 100) {
					bar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.e("文字标题",title);
				// An empty page title keeps the title taken from the intent.
				if(!TextUtils.isEmpty(title)) {
					pageTitle = title;
					titleTV.setText(title);
				}
			}
		});

	}

	/**
	 * Drops a trailing ".0" so a whole price shows without decimals: "25.0" becomes "¥25", while
	 * "25.5" stays "¥25.5". It rewrites the unitPrice field itself, so later requests send the
	 * shortened text.
	 */
	private void initUnitPrice() {
		if(unitPrice != null && unitPrice.endsWith(".0")) {
			unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
		}
		unitPriceTV.setText("¥"+unitPrice);
	}
	/**
	 * Asks the server to render the report image for itemId. A response goes to code 13; a null
	 * response or an exception posts code 2.
	 */
	private class genSheetReportThread extends Thread{
		@Override
		public void run() {
			try{
				Map<String, String> paramValues = new HashMap<String, String>();
				paramValues.put("fromAccountNo", accountNo);
				paramValues.put("fromAccountType", "doctor");
				paramValues.put("itemId",itemId+"");

				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/genScaleReportImage.action", paramValues);
				if(resultStr!=null){
					Message msg = handler.obtainMessage(13);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			handler.sendEmptyMessage(2);
			super.run();
		}
	}

	/**
	 * On "ACK" it downloads the image named in result and saves it to the album under a timestamp
	 * name. Otherwise it shows errorMsg, or a network error text when the JSON cannot be parsed.
	 */
	private void afterGenSheetReportSuccess(String resultStr){
		String errMsg = "";
		try {
			JSONObject jsonObject = new JSONObject(resultStr);
			errMsg = jsonObject.getString("errorMsg");
			String resultCode = jsonObject.getString("errorCode");
			if (resultCode.equals("ACK")) {
				String pic = jsonObject.getString("result");

				mImageDownLoader.downloadImage(pic, "inquirySheet", null, new ImageDownLoader.onImageLoaderListener(){
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if(bitmap!=null){
							saveBitmap(bitmap,UtilDate.formatDateToString(new Date(), UtilDate.DATE_TIME_EN));
						}
					}
				});
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
	}

	/***
	 * 保存图片
	 */
	public void saveBitmap(Bitmap bitmap,String pictureName) {
		if(bitmap==null) //无图片
			return;
		// Saves through SaveImageUtil and reports success or failure with a long toast.
		try {
			SaveImageUtil.saveBitmapToAlbum(context,bitmap);
			Toast.makeText(this, "量表报告已经保存到相册", Toast.LENGTH_LONG).show();
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(this, "量表报告导出失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 获取量表二维码
	 */
	private class getSheetPicUrlThread extends Thread{
		@Override
		public void run() {
			// Requests the mini-program QR code for sheetId. A response goes to code 12; a null
			// response or an exception posts code 2.
			try{
				Map<String, String> paramValues = new HashMap<String, String>();
				paramValues.put("fromAccountNo", accountNo);
				paramValues.put("fromAccountType", "doctor");
				paramValues.put("sheetId",sheetId+"");

				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/getInquirySheetQrcode.action", paramValues);
				if(resultStr!=null){
					Message msg = handler.obtainMessage(12);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			handler.sendEmptyMessage(2);
			super.run();
		}
	}

	/**
	 * On "ACK" it keeps miniCodeUrl in picUrl and opens the download page. Any other code shows
	 * errorMsg.
	 */
	private void afterGetSheetCodeSuccess(String resultStr){
		String errMsg = "";
		try {
			JSONObject jsonObject = new JSONObject(resultStr);
			errMsg = jsonObject.getString("errorMsg");
			String resultCode = jsonObject.getString("errorCode");
			if (resultCode.equals("ACK")) {
				picUrl = jsonObject.getString("miniCodeUrl");
				gotoViewMiniCode();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Passes the QR image URL to SheetCodeDownloadActivity, with the page title both as the name
	 * and as a one-item ExpressInfo list.
	 */
	private void gotoViewMiniCode(){
		Intent goIntent = new Intent();
		goIntent.setClass(this,SheetCodeDownloadActivity.class);
		goIntent.putExtra("picUrl",picUrl);
		goIntent.putExtra("name",pageTitle);
		ArrayList<ExpressInfo> expressInfos = new ArrayList<ExpressInfo>();
		ExpressInfo info=new ExpressInfo();
		info.setContent(pageTitle);
		expressInfos.add(info);
		goIntent.putExtra("itemList",expressInfos);
		startActivity(goIntent);
	}

	/**
	 * Posts the sheet id and patient account, adding the group fields only when groupType is not
	 * blank. A response is handled by code 1 (afterSendInquirySheet); failure posts code 2.
	 */
	private class sendInquirySheetThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramValues = new HashMap<String, String>();
				paramValues.put("fromAccountNo", accountNo);
				paramValues.put("patientAccountNo", patientAccountNo + "");
				paramValues.put("sheetId", sheetId + "");
				if(UtilString.isNotBlank(groupType)){
					paramValues.put("groupType",groupType+"");
					paramValues.put("groupNo",groupNo+"");
					paramValues.put("groupName",groupName+"");
				}
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/sendInquirySheet.action", paramValues);
				if(resultStr!=null){
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultStr);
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
	 * Handles code 11, the result of AddPrescriptionThread, and chooses between the WeChat share
	 * and the return to chat by sendWay.
	 */
	private void afterSendInquirySuccess(String resultStr){
		String errMsg = "";
		try {
			JSONObject jsonObject = new JSONObject(resultStr);
			errMsg = jsonObject.getString("errorMsg");
			String resultCode = jsonObject.getString("errorCode");
			if (resultCode.equals("ACK")) {
				// Both ids are optional in the response. A missing one keeps its earlier value,
				// which gotoSharePage then uses.
				if(jsonObject.has("patientPrescriptionId"))
					newPrescriptionId = jsonObject.getString("patientPrescriptionId");
				if(jsonObject.has("orderNo"))
					orderNo = jsonObject.getString("orderNo");

				if(sendWay!=null && sendWay.equals("weixin")){
					gotoSharePage();
				}else{
					Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
					backToChatView();
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
	}


	// 异步消息处理
	private MyHandler handler;

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive. A
	 * cleared reference drops the message.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorInquirySheetSendActivity> mActivity;

		MyHandler(DoctorInquirySheetSendActivity activity) {
			mActivity = new WeakReference<DoctorInquirySheetSendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorInquirySheetSendActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null) {
				// Every message ends a request, so the loading dialog is hidden before dispatch
				// whatever the code.
				theActivity.hideLoadingDialog();
			}
			// Codes: 1 is the send-sheet result, 2 shows the errorMsg extra as a toast, 10 is the
			// save result, 11 the prescription send result, 12 the QR code result and 13 the
			// report result.
			switch (msg.what) {
				case 2:
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 10: //保存
					theActivity.afterAddDoctorInquirySuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 11:
					theActivity.afterSendInquirySuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 12:
					theActivity.afterGetSheetCodeSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 13:
					theActivity.afterGenSheetReportSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 1:
					theActivity.afterSendInquirySheet(msg.getData().getString("resultJsonStr"));
					break;

			}
		}
	};

	/** 添加常用量表*/
	private class addDoctorInquirySheetThead extends Thread {
		@Override
		public void run() {
			// Saves the sheet with the doctor's price and the current opt. Only a non-empty
			// response posts a message (code 10); an empty one or an exception posts nothing.
			try {
				Map<String, String> paramValues = new HashMap<String, String>();
				paramValues.put("fromAccountNo", accountNo);
				paramValues.put("fromAccountType", "doctor");
				paramValues.put("sheetId", sheetId + "");
				paramValues.put("opt", opt + "");
				paramValues.put("unitPrice",unitPrice);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/saveDoctorInquirySheetV2.action", paramValues);
				if (resultStr != null && resultStr.length() > 0) {
					Message msg = handler.obtainMessage(10);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * On "ACK" it marks the sheet as common, switches the button to the QR code label, and shows
	 * the formatted price with the modify label. errorMsg is shown as a toast on success and
	 * failure alike.
	 */
	private void afterAddDoctorInquirySuccess(String resultJsonStr) {
		String errMsg = "";
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			errMsg = jsonObject.getString("errorMsg");
			String resultCode = jsonObject.getString("errorCode");
			if (resultCode != null && resultCode.equals("ACK")) {
				favorite=1;
				addCommonTV.setText("量表二维码");
				initUnitPrice();
				setPriceTV.setText("修改价格");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Handles code 1. Empty input is ignored. On "ACK" it shows a confirmation dialog whose button
	 * returns to chat. Any other code or a parse error is posted again as code 2 with a fixed
	 * failure text.
	 */
	private void afterSendInquirySheet(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		String errorCode = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(resultJsonStr);
			errorCode = jsonObject.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, "问诊单发送成功", "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								backToChatView();
								break;
						}
					}
				});
				forceDialog.show();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage(2);
		msg.getData().putString("errorMsg", "问诊单发送失败");
		handler.sendMessage(msg);
	}

	/**
	 * Acts only when the page was opened from chat. CLEAR_TOP removes the activities above an
	 * existing ChatActivity for this patient, and finish closes this page. From any other entry it
	 * does nothing.
	 */
	private void backToChatView() {
		if(UtilString.isNotBlank(entryClass) && entryClass.equals("Chat")) {
			Intent goIntent = new Intent();
			goIntent.putExtra("userId", this.patientAccountNo);
			goIntent.setClass(this, ChatActivity.class);
			// 清除聊天页之上的页面
			goIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goIntent);
			finish();
		}
	}

	// 点击事件
	public void click(View view) {
		// Bound through ViewInject's click attribute for the back, add-common, set-price and send
		// views.
		switch (view.getId()) {
			case R.id.toback:
				if(!isShow)
					finish();
				else
					if(webview.canGoBack()){
						webview.goBack();
					}else{
					finish();
				}
				break;
			case R.id.tv_add_common:
				// A consumed sheet exports a report instead of changing the common list.
				if(itemStatus!=null && itemStatus.equals("consume")){
					toGenReport();
					return;
				}
				// 已加入常用
				if(favorite == 1 && UtilString.isNotBlank(this.unitPrice)){
					showLoadingDialog();
					new getSheetPicUrlThread().start();
				}else{
					opt="addCommon";
					addCommonSheet();
				}
				break;
			case R.id.tv_set_price:
				opt="";
				gotoSetPrice();
				break;
			case R.id.tv_startchat:	// 发送
				// Sending needs a price. Without one, only an error message is shown.
				if(UtilString.isBlank(this.unitPrice)) {
					showErrorMsg("请先设置价格");
					return;
				}
				sendSheetToPatient();
				break;
		}
	}

	/**
	 * On Android 6.0 and above without storage write permission, it asks through
	 * showStoragePermissionByBand and stops. Otherwise it shows the loading dialog and starts the
	 * report thread.
	 */
	private void toGenReport(){
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) { // 没有写存储权限
				showStoragePermissionByBand("导出报告");
				return;
			}
		}
		showLoadingDialog("报告生成中");
		new genSheetReportThread().start();
	}

	/**
	 * With a known patient, the send goes through a confirm dialog. Without one, the doctor first
	 * chooses between app and WeChat patients.
	 */
	private void sendSheetToPatient(){
		if(UtilString.isBlank(patientAccountNo)){
			showSendOption();
		}else{
			sendInquirySheet(true);
		}
	}

	/**
	 * Opens the price dialog prefilled with the current price. Confirm stores the entered text in
	 * unitPrice even when it is blank. Only a non-blank value starts the save thread, which sends
	 * the current opt.
	 */
	private void gotoSetPrice() {
		if(unitPrice == null) {
			unitPrice = "";
		}
		dialogCustom = new DialogPriceInput(context, "设置价格", ""+unitPrice,"",null,null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						dialogCustom.dismiss();
						break;
					case R.id.rl_confirm:
						unitPrice = dialogCustom.getContent();
						if(UtilString.isNotBlank(unitPrice)){
							new addDoctorInquirySheetThead().start();
						}else{
							Toast.makeText(context, "未设置价格", Toast.LENGTH_SHORT).show();
						}
						dialogCustom.dismiss();
						break;
				}
			}
		});
		dialogCustom.show();
	}

	/**
	 * Confirming only opens the price dialog. The sheet is added when that price is saved.
	 */
	private void addCommonSheet() {
		existDialog = new DialogSelect(context, "确定加入常用表吗？", "", "确定",
				"取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						gotoSetPrice();
						break;
				}
			}
		});
		existDialog.show();

	}

	/**
	 * Sends the sheet as a prescription with the patient's details, using blanks for null fields.
	 * It adds a fixed qty of 1, drugType "JC", subType "101" and dataJson. Unlike the other
	 * threads, it posts code 11 even for a null response.
	 */
	private class AddPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramValues = new HashMap<String, String>();
				paramValues.put("doctorAccountNo", accountNo);
				paramValues.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
				paramValues.put("mobile", mobile != null ? mobile : "");
				paramValues.put("fullName", fullName != null ? fullName : "");
				paramValues.put("sex", sex != null ? sex : "");
				paramValues.put("age", age != null ? age : "");
				paramValues.put("ageUnit", ageUnit != null ? ageUnit : "");
				paramValues.put("marriage", marriage != null ? marriage : "");
				paramValues.put("actualPatientId", actualPatientId != null ? actualPatientId : "");
				paramValues.put("qty", "1");
				paramValues.put("memo", "");
				paramValues.put("drugType", "JC");
				paramValues.put("subType", "101");
				paramValues.put("dataJson", dataJson);

				if(UtilString.isNotBlank(groupType)){
					paramValues.put("groupType",groupType);
					paramValues.put("groupNo",groupNo);
					paramValues.put("groupName",groupName);
				}

				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/addPrescriptionV2.action", paramValues);
				Log.e("发送返回==",resultStr);
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("resultJsonStr", resultStr);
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
		@JavascriptInterface
		public void showSource(String title,String shareContent, String sharePic) {
			Log.e("加载网页内容","加载网页内容");
			Log.e("html==","title="+title+",content="+shareContent+",pic="+sharePic);
			htmlTitle = title;
			htmlContent = shareContent;
			htmlPic = sharePic;
		}

	}

	/**
	 * Dismisses the price dialog so its window is not left attached to a finished activity.
	 */
	@Override
	protected void onDestroy() {
		if(dialogCustom!=null){
			dialogCustom.dismiss();
		}
		super.onDestroy();
	}


	/**
	 * Shares a mini-program card to a WeChat chat. The page path carries orderNo and the fallback
	 * web link carries newPrescriptionId, so afterSendInquirySuccess must have set both first.
	 */
	private void gotoSharePage() {
		WXMiniProgramObject appBrand = new WXMiniProgramObject();
		appBrand.webpageUrl = "https://m.app.example/p/" + newPrescriptionId; // 兼容低版本的网页链接
		appBrand.userName = "YOUR_MINI_PROGRAM_ID"; // 小程序原始id
		appBrand.path = "pages/medicalService/sheetOrder/sheetOrder?orderNo="+orderNo; // 小程序页面路径

		WXMediaMessage msg = new WXMediaMessage(appBrand);
		msg.title = "医生发来一份问诊量表";
		msg.description = "";

		// The thumbnail is decoded from a raw resource into a bitmap, and the stream is closed
		// once decoding is done.
		InputStream stream = context.getResources().openRawResource(R.raw.weixin_share_sheet);
		Drawable drawable = new BitmapDrawable(context.getResources(), stream);
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		msg.thumbData = UtilString.bmpToByteArray(bmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		weixinAPI.sendReq(req);
	}


	/**
	 * Makes a unique transaction tag from the type and the current milliseconds: "webpage" at 1234
	 * ms gives "webpage1234". A null type gives only the number.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * These labels must match the strings onActivityResult compares against.
	 */
	private ArrayList<OptionVO> genSelectOptions(){
		ArrayList<OptionVO> sendOptions = new ArrayList<OptionVO>();
		sendOptions.add(new OptionVO("APP患者","app"));
		sendOptions.add(new OptionVO("微信患者","weixin"));
		return sendOptions;
	}

	/**
	 * The choice comes back to onActivityResult with request code 11.
	 */
	private void showSendOption(){
		Intent goIntent = new Intent();
		goIntent.putExtra("title","发送给");
		goIntent.putExtra("options",genSelectOptions());
		goIntent.setClass(context,BottomSelectDialogActivity.class);
		startActivityForResult(goIntent,11);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 11 handles the send-to choice. WeChat sends at once without a patient, while app
		// opens the patient picker with request 20.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 11){
				Intent goIntent = new Intent();
				String selectResult ="";
				if( data != null) {
					selectResult = data.getStringExtra("content");
					if (!TextUtils.isEmpty(selectResult)) {
						if(selectResult.equals("微信患者")){
							sendWay = "weixin";
							sendInquirySheet(false);
						}else if(selectResult.equals("APP患者")){
							sendWay = "APP";
							goIntent.setClass(this,PatientListV2Activity.class);
							goIntent.putExtra("pickPatient",1);
							startActivityForResult(goIntent,20);
						}
					}
				}
			}else if (requestCode == 20 ) { // 选择患者返回
				// A picked patient sets patientAccountNo and sends without a second confirmation.
				Patient patient = (Patient) (data.getSerializableExtra("patient"));
				if(patient != null){
					patientAccountNo = patient.getAccountNo();
					sendInquirySheet(false);
				}else{
					Toast.makeText(context,"请选择患者",Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Builds dataJson as a one-element array, for example
	 * [{"drugId":"<drugId>","qty":"1","opt":""}]. It then starts AddPrescriptionThread, after a
	 * confirm dialog when isConfirm is true.
	 */
	private void sendInquirySheet(boolean isConfirm){
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("drugId", drugId);
			jsonObject.put("qty", "1");
			jsonObject.put("opt", "");
			jsonArray.put(jsonObject);
			dataJson = jsonArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(isConfirm){
			existDialog = new DialogSelect(context, "确定发送问诊单给患者吗？", "", "确定",
					"取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							showLoadingDialog("发送中...");
							new AddPrescriptionThread().start();
							break;
					}
				}
			});
			existDialog.show();
		}else{
			showLoadingDialog("发送中...");
			new AddPrescriptionThread().start();
		}
	}
}
