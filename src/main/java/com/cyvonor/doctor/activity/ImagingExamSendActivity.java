/*
 * Shows a web page for an imaging exam item and lets the doctor send that item to a patient. The
 * item goes either through a background POST for an in-app patient or as a WeChat mini-program
 * share. initView loads the logged-in doctor from SharedPreferences, reads the intent extras and
 * configures the WebView. A JavaScript bridge hands back share fields after each page load.
 * Sending flows from sendSheetToPatient through a confirm dialog or a recipient picker (request
 * codes 11 then 20) to sendImagingExam. That starts a worker thread whose result comes back
 * through MyHandler on the main thread, then goes to afterSend and, on success, to backToChatView.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageDownLoader;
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
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagingExamSendActivity extends BaseActivity {

	@ViewInject(id = R.id.myProgressBar)
	private ProgressBar bar;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;

	@ViewInject(id = R.id.webview1)
	private WebView webview;

	private String firstLoadUrl = "";
	/**
	 * True once a page other than firstLoadUrl has finished loading; it decides whether the back
	 * button steps through web history or closes the screen.
	 */
	private boolean isShow = false;
	private String shareUrl = "";
	private String htmlTitle = "";
	/**
	 * Written by the JavaScript bridge after each page load; these fields are not set on the main
	 * thread.
	 */
	private String htmlContent = "";
	private String htmlPic = "";
	private String pageTitle = "";
	@ViewInject(id = R.id.rl_unit_price)
	private RelativeLayout unitPriceRL;
	@ViewInject(id = R.id.tv_unit_price)
	private TextView unitPriceTV;
	private String unitPrice;

	@ViewInject(id = R.id.rl_setting_price)
	private RelativeLayout settingPriceRL;
	@ViewInject(click = "click", id = R.id.tv_set_price)
	private TextView setPriceTV;

	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomMenuLL;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	@ViewInject(click = "click", id = R.id.tv_add_common)
	private TextView addCommonTV;

	private DialogPriceInput dialogCustom;
	private Doctor doctor;
	private Context context;

	private DialogMsgOpt forceDialog;
	private SharedPreferences sharedata;
	private String pageUrl;
	private MyHandler handler;

	private String patientAccountNo;
	private String accountNo;
	private String drugId;
	private String hospitalId;
	private String itemName = "";
	private DialogSelect existDialog;
	private ImageDownLoader mImageDownLoader;

	/**
	 * The "what" codes used between sendInquirySheetThread, afterSend and MyHandler.
	 */
	private static final int SEND_OK = 1;
	private static final int SEND_ERR = 2;
	private static final int HANDLER_SEND_ERR = 3;

	private String entryClass;
	private String fromPage;
	private Integer favorite = 0;
	private String itemId;
	private String itemStatus;
	private String sendWay;
	private boolean completed = false;
	private String dataJson;

	private String newPrescriptionId;

	private String opt;
	private String orderNo;
	private IWXAPI weixinAPI;

	private String groupType;

	private String groupNo;

	private String groupName;

	private String actualPatientId;
	private String age;
	private String ageUnit;
	private String fullName;
	private String marriage;
	private String mobile;
	private String picUrl;
	private String sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.activity_imaging_exam_send_view);

		// Created here, before initView, so it exists before any send thread can post to it.
		handler = new ImagingExamSendActivity.MyHandler(this);
		mImageDownLoader = new ImageDownLoader(this);

		initView();

	}

	public void initView() {

		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		// The doctor JSON is stored under "doctor" plus the login name; doctor stays null when
		// there is no entry or the JSON fails to parse.
		String doctorStr = sharedata.getString("doctor" + accountNo, "");
		weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID",
				true);
		weixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
		if (!doctorStr.equals("")) {
			Gson gson = new Gson();
			Doctor doc = null;
			try {
				doc = gson.fromJson(doctorStr, Doctor.class);
				doctor = doc;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		pageUrl = getIntent().getStringExtra("pageUrl");
		drugId = getIntent().getStringExtra("drugId");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		hospitalId = getIntent().getStringExtra("hospitalId");
		itemName = getIntent().getStringExtra("itemName");
		entryClass = getIntent().getStringExtra("entryClass");
		fromPage = getIntent().getStringExtra("fromPage");

		// A non-blank fromPage hides the bottom menu, so the send and add buttons are not offered.
		if (UtilString.isNotBlank(fromPage)) {
			bottomMenuLL.setVisibility(View.GONE);
		}
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		if (pageUrl != null) {
			// The source parameters are appended with "&", so pageUrl is expected to already carry
			// a query string; URLs containing "/is" are left unchanged.
			if (pageUrl.indexOf("/is") < 0) {
				// 添加来源
				pageUrl = pageUrl + "&fromAccountNo=" + accountNo
						+ "&fromAccountType=doctor";
			}
		}
		// Captured after the suffix is added, so onPageFinished compares against the URL that was
		// actually loaded.
		firstLoadUrl = pageUrl;
		WebSettings settings = webview.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.requestFocus();
		// 启用 DOM storage（localStorage）
		webview.getSettings().setDomStorageEnabled(true);

		webview.loadUrl(firstLoadUrl);

		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		// The name "local_obj" must match the JavaScript injected in onPageFinished.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links open inside this same WebView instead of in an external browser.
				view.loadUrl(url);
				return false;
			}

			public void onPageFinished(WebView view, String url) {
				bar.setVisibility(View.GONE);
				if (TextUtils.equals(url, firstLoadUrl)) {
					isShow = false;
				} else {
					isShow = true;

				}

				// Pushes the page's title element and the values of the shareContent and sharePic
				// inputs into InJavaScriptLocalObj.showSource.
				view.loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('title')[0],document.getElementById('shareContent').value,document.getElementById('sharePic').value)");

				super.onPageFinished(view, url);
			}
		});
		webview.setWebChromeClient(new MyWebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The bar is hidden when a load completes and shown again when the next load
				// reports progress.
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
				Log.e("文字标题", title);
				// The web page title replaces the header text and is kept in pageTitle.
				if (title != null && !TextUtils.isEmpty(title)) {
					pageTitle = title;
					titleTV.setText(title);
				}

			}
		});

	}

	private void initUnitPrice() {
		// Drops a trailing ".0" so whole prices show without decimals, e.g. "12.0" becomes "¥12".
		if (unitPrice != null && unitPrice.endsWith(".0")) {
			unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
		}
		unitPriceTV.setText("¥" + unitPrice);

	}

	/**
	 * Success requires the response JSON's errorCode to equal "ACK". An empty response returns
	 * without any message. A missing key or invalid JSON, like any other code, falls through to
	 * the HANDLER_SEND_ERR toast.
	 */
	private void afterSend(String data) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		try {
			JSONObject postData = new JSONObject(data);
			String errorCode = postData.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {

				forceDialog = new DialogMsgOpt(context, "发送成功", "确定",
						new View.OnClickListener() {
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

		// Routed through the handler, like the worker thread's results.
		Message msg = handler.obtainMessage(HANDLER_SEND_ERR);
		msg.getData().putString("errorMsg", "发送失败");
		handler.sendMessage(msg);

	}

	private void backToChatView() {

		// Navigates only when the screen was opened from "Chat"; CLEAR_TOP brings back the
		// ChatActivity already in the stack instead of stacking a new one, and any other
		// entryClass leaves this screen open after success.
		if (UtilString.isNotBlank(entryClass) && entryClass.equals("Chat")) {
			Intent intent = new Intent();
			intent.putExtra("userId", patientAccountNo);
			intent.setClass(ImagingExamSendActivity.this, ChatActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// Only after navigating away from the first page does back step through web history.
			if (isShow) {
				if (webview.canGoBack()) {
					webview.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}

			break;
		case R.id.tv_startchat:
			sendSheetToPatient();
			break;
		}

	}

	private void sendSheetToPatient() {

		// With no patient known, the user first chooses the recipient type; otherwise the send is
		// confirmed for the patient given in the intent.
		if (UtilString.isBlank(patientAccountNo)) {

			showSendOption();
		} else {
			// 询问弹框

			existDialog = new DialogSelect(context, "确定发送医学影像检查给患者吗？", "",
					"确定", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								sendImagingExam();
								break;
							default:
								break;
							}
						}
					});
			existDialog.show();
		}
	}

	/**
	 * The loading dialog shown here is hidden by MyHandler when any result message arrives.
	 */
	private void sendImagingExam() {
		showLoadingDialog("发送中...");
		Thread thread = new sendInquirySheetThread();
		thread.start();
	}

	@Override
	protected void onDestroy() {
		if (dialogCustom != null) {
			dialogCustom.dismiss();
		}
		super.onDestroy();
	}

	final class InJavaScriptLocalObj {

		@JavascriptInterface
		public void showSource(String title,String content,String pic) {
			
			Log.e("加载网页内容" ,"加载网页内容");
			Log.e("html==" ,"title="+title+",content="+content+",pic="+pic);
			htmlTitle = title;
			htmlContent = content;
			htmlPic = pic;


		}
	}

	/**
	 * The mini-program path carries hospitalId, drugId and the doctor's id, so doctor must have
	 * been loaded in initView.
	 */
	private void gotoSharePage(String itemName) {
		WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
		miniProgramObj.webpageUrl = pageUrl;
		// 小程序原始id
		miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";

		miniProgramObj.path = "pages/medicalService/examination/examinationDetail/index"
				+ "?hospitalId=" + hospitalId + "&drugId=" + drugId + "&doctorId=" + doctor.getDoctorId();
		WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
		msg.title = "医生发来一份" + itemName;

		msg.description = "";
		// 分享缩略图
		InputStream is = context.getResources().openRawResource(R.raw.weixin_share_imaging_exam);
		Drawable d = new BitmapDrawable(context.getResources(), is);
		Bitmap thumb = ((BitmapDrawable) d).getBitmap();
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		msg.thumbData = UtilString.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneSession sends the card to a chat conversation rather than to Moments.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		weixinAPI.sendReq(req);

	}

	/**
	 * Produces ids such as "webpage" followed by the current milliseconds, so each share request
	 * gets a distinct transaction.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * onActivityResult matches the chosen label text, so these labels must stay identical to the
	 * strings compared there.
	 */
	private ArrayList<OptionVO> genSelectOptions() {
		ArrayList<OptionVO> selectOptions = new ArrayList<>();
		{
			OptionVO vo = new OptionVO("APP患者", "app");
			selectOptions.add(vo);
			vo = new OptionVO("微信患者", "weixin");
			selectOptions.add(vo);
		}
		return selectOptions;

	}

	private void showSendOption() {
		Intent intent = new Intent();
		intent.putExtra("title", "发送给");
		intent.putExtra("options", genSelectOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored, so the screen simply stays as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				Intent intent = new Intent();
				if (data != null) {
					String content = data.getStringExtra("content");
					if (!TextUtils.isEmpty(content)) {
						if (content.equals("微信患者")) {
							sendWay = "weixin";

							// WeChat recipients get a share card; nothing is posted to the server
							// for them.
							gotoSharePage(itemName);
						} else if (content.equals("APP患者")) {
							sendWay = "APP";

							intent.setClass(context,
									PatientListV2Activity.class);
							intent.putExtra("pickPatient", 1);
							// Request code 20 returns the picked patient to the branch below.
							startActivityForResult(intent, 20);
						}
					}
				}

				break;
			case 20:

				Patient p = (Patient) data.getSerializableExtra("patient");
				if (p != null) {
					// The picked patient becomes the recipient and the send starts at once,
					// without the confirmation dialog.
					patientAccountNo = p.getAccountNo();

					sendImagingExam();
				} else {
					Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Runs the blocking POST off the main thread and reports the outcome only through handler
	 * messages.
	 */
	private class sendInquirySheetThread extends Thread {
		public void run() {
			try {

				WebRequestUtils httpSend = WebRequestUtils.getInstance(getApplicationContext());

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("fromAccountNo", accountNo);
				// Concatenating with "" sends a null extra as the text "null".
				params.put("patientAccountNo", "" + patientAccountNo);
				params.put("drugId", "" + drugId);
				params.put("hospitalId", "" + hospitalId);
				// Group fields are sent only when groupType is non-blank.
				if (UtilString.isNotBlank(groupType)) {
					params.put("groupType", "" + groupType);
					params.put("groupNo", "" + groupNo);
					params.put("groupName", "" + groupName);
				}
				
				String result = httpSend.synPost(
						"https://m.clinic-portal.example/gateway/sendJCProductInfo.action", params);


				// Any non-null body counts as SEND_OK here; afterSend then decides from its
				// errorCode whether the send succeeded.
				if (result != null) {
					Message msg = handler.obtainMessage(SEND_OK);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a null result or an exception; this message carries no errorMsg.
			handler.sendEmptyMessage(SEND_ERR);
			super.run();

		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive;
	 * messages arriving after collection are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<ImagingExamSendActivity> mActivity;

		MyHandler(ImagingExamSendActivity activity) {
			mActivity = new WeakReference<ImagingExamSendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ImagingExamSendActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null) {
				// Every message, success or failure, closes the loading dialog before it is
				// handled.
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
			case SEND_OK:
				theActivity.afterSend(msg.getData().getString("resultJsonStr"));
				
				break;
			case HANDLER_SEND_ERR:
				Toast.makeText(theActivity,
						msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
						.show();
				break;
			case SEND_ERR:
				Toast.makeText(theActivity,
						msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		}
	}

}
