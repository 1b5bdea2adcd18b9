/*
 * Shows a web page whose address and header title arrive as the "pageUrl" and "title" intent
 * extras, and answers the page's file-upload requests with a photo. When the page asks for a file,
 * the WebChromeClient parks the WebView callback in mUploadMessage or mUploadMessage5 and opens an
 * option dialog under request 11. The answer then starts either a camera capture (request 12) or a
 * gallery pick (request FILECHOOSER_RESULTCODE_FOR_ANDROID_5). That second result is handed to the
 * parked callback, which is then cleared, and a static field keeps the camera file name between
 * launch and result.
 */
package com.cyvonor.doctor.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * h5网页
 */
public class WebViewActivityV2 extends BaseActivity {
	private Context context;
	@ViewInject(id = R.id.webview1)
	private WebView webview;
	@ViewInject(id = R.id.myProgressBar)
	private ProgressBar bar;
	@ViewInject(id = R.id.view_gray_line)
	private View grayLineView;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.share_iv)
	private ImageView shareIV;
	@ViewInject(click = "click", id = R.id.back_pre)
	private TextView backPre;
	private String firstLoadUrl = "";
	private boolean isShow=false;
	private String shareUrl="";
	private String htmlTitle = "";
	private String htmlContent = "";
	private String htmlPic = "";
	private String pageTitle="";

	/**
	 * Handler whose message 1 finishes the activity; it reaches the activity only through a weak
	 * reference.
	 */
	private WebViewActivityV2.MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_v2);
		context = this;
		handler=new MyHandler(this);

		WebView webView = this.findViewById(R.id.webview1);
		settingWebView(webView);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView not to load the tapped link itself, and nothing
				// here loads it instead, so link taps leave the current document in place.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// 辅助WebView处理Javascript的对话框，网站图标，网站标题，加载进度等
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			// Carries no @Override because it is not a method of the public WebChromeClient API;
			// when invoked it parks the single-Uri callback and opens the same option dialog as
			// onShowFileChooser.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				WebViewActivityV2.this.showTakePic();
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				WebViewActivityV2.this.mUploadMessage5 = filePathCallback;
				WebViewActivityV2.this.showTakePic();
				// Returning true means this activity takes charge of calling filePathCallback; it
				// is answered later from onActivityResult, with null if the dialog is dismissed.
				return true;
			}
		});

		String url = getIntent().getStringExtra("pageUrl");
		this.pageTitle = getIntent().getStringExtra("title");
		// An empty or missing title leaves the header text as laid out.
		if (!TextUtils.isEmpty(pageTitle)) {
			titleTV.setText(pageTitle);
		}
		this.firstLoadUrl = url;
		//初始化
		webView.loadUrl(url); //用get方式加载
	}

	private void settingWebView(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		webSettings.setJavaScriptEnabled(true);//允许与js的交互
		webView.getSettings().setJavaScriptEnabled(true);// 是否允许执行js，默认为false。设置true时，会提醒可能造成XSS漏洞
		webView.getSettings().setSupportZoom(true); // 是否可以缩放，默认true
		webView.getSettings().setSupportZoom(true); // 是否可以缩放，默认true
		webView.getSettings().setBuiltInZoomControls(true); // 是否显示缩放按钮，默认false
		webView.requestFocus();
		webView.getSettings().setDomStorageEnabled(true); //启用dom赋值
		webView.getSettings().setUseWideViewPort(true); // 设置此属性，可任意比例缩放。大视图模式
		webView.getSettings().setLoadWithOverviewMode(true); // 和setUseWideViewPort(true)一起解决网页自适应问题
		// Page script reaches InJavaScriptLocalObj as the global "local_obj", for example
		// local_obj.showSource(title, content, pic).
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
	}

	/**
	 * Starts BottomSelectDialogActivity with two option titles under request 11; onActivityResult
	 * reads the chosen title back from the "content" extra and compares it with these exact
	 * strings, so a change here must be mirrored there.
	 */
	private void showTakePic() {
		ArrayList<OptionVO> list=new ArrayList<>();
		list.add(new OptionVO("拍照",null));
		list.add(new OptionVO("从相册选择",null));
		Intent intent=new Intent();
		intent.putExtra("title","请选择");
		intent.putExtra("options", list);
		intent.setClass(this.context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
	}

	private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
		this.mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
	}

	private void onenFileChooseImpleForAndroid(ValueCallback<Uri[]> filePathCallback) {
		this.mUploadMessage5 = filePathCallback;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5);
	}

	/**
	 * Pending WebView upload callbacks: mUploadMessage holds the single-Uri form, mUploadMessage5
	 * the Uri[] form; each is set when the page asks for a file and set back to null once
	 * answered, so a later result with nothing parked returns early.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadMessage5;
	public static final int FILECHOOSER_RESULTCODE = 5173;
	public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
	private static final int FILE_CHOOSER_RESULT_CODE = 1;
	public static final int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 2;
	/**
	 * Static, so the name chosen when the camera is launched can still be read when request 12
	 * returns, from any instance of this activity in the same process.
	 */
	private static String localTempImageFileName = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == this.mUploadMessage) {
				return;
			}

			// Stays null unless the picker returned RESULT_OK with an intent, so a cancel answers
			// the page with null.
			Uri result = null;

			if (intent != null && resultCode == RESULT_OK) {
				result = intent.getData();
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
			if (null == mUploadMessage5) {
				return;
			}
			// parseResult turns the pick's result into a one-element Uri array, or null when it
			// was cancelled or returned no intent.
			mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			mUploadMessage5 = null;
		} else if (requestCode == 12) {
			// The camera writes to its EXTRA_OUTPUT file instead of returning a URI, so the same
			// folder and static file name used at launch are rebuilt here and wrapped in an intent
			// that parseResult can read; a cancelled capture still yields null because parseResult
			// checks resultCode first.
			String fsDownload = MyApplication.getInstance().getFileFolder("/.anan") + "/web/";
			File downloadDirectory = new File(fsDownload);
			if (!downloadDirectory.exists()) {
				downloadDirectory.mkdirs();
			}
			Uri data = Uri.fromFile(new File(downloadDirectory, WebViewActivityV2.localTempImageFileName));
			Intent tempIntent = new Intent();
			tempIntent.setData(data);

			if (null == mUploadMessage5) {
				return;
			}
			mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, tempIntent));
			mUploadMessage5 = null;
		} else if (requestCode == 11) {
			// 选择框被取消时没有返回数据
			String content=intent != null ? intent.getStringExtra("content") : null;
			// Blank content means the dialog was dismissed: every parked callback is answered with
			// null and cleared, so the page's file input is released and can ask again.
			if(UtilString.isBlank(content)){
				if (mUploadMessage5 != null) {
					mUploadMessage5.onReceiveValue(null);
					mUploadMessage5 = null;
				}
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
				return;
			}
			if(content.equals("拍照")){
				try {
					// Names the output file after the current time in milliseconds plus ".png", so
					// each capture gets a fresh file in the "web" folder under the app's "/.anan"
					// folder.
					WebViewActivityV2.localTempImageFileName = String.valueOf((new Date()).getTime())+ ".png";
					String fsDownload = MyApplication.getInstance().getFileFolder("/.anan") + "/web/";
					File downloadDirectory = new File(fsDownload);
					if (!downloadDirectory.exists()) {
						downloadDirectory.mkdirs();
					}
					Intent intent2 = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					Uri data = Uri.fromFile(new File(downloadDirectory, WebViewActivityV2.localTempImageFileName));
					intent2.putExtra("orientation", 0);
					intent2.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, data);
					startActivityForResult(intent2, 12);
				} catch (ActivityNotFoundException e) {
				}
			}else if(content.equals("从相册选择")){
				Intent pickIntent = new Intent();
				pickIntent.setAction(Intent.ACTION_PICK);
				pickIntent.setType("image/*");
				// The pick comes back under FILECHOOSER_RESULTCODE_FOR_ANDROID_5 and is answered
				// through the Uri[] branch above.
				startActivityForResult(pickIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
			}
		}
	}

	private void closeWebview(){
		if(webview!=null){
			webview.getSettings().setBuiltInZoomControls(true);
			webview.setVisibility(View.GONE);
			long distance = ViewConfiguration.getZoomControlsTimeout();
			//延迟一定时间再销毁
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					webview.destroy();
					handler.sendEmptyMessage(1);
				}
			}, distance);
		}else{
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holding the activity in a WeakReference keeps queued messages from keeping a finished
	 * activity reachable; a message arriving after it is collected is dropped.
	 */
	static class MyHandler extends android.os.Handler {
		WeakReference<WebViewActivityV2> mActivity;

		MyHandler(WebViewActivityV2 activity) {
			mActivity = new WeakReference<WebViewActivityV2>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			WebViewActivityV2 theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					theActivity.finish();
					break;
			}
		}
	}

	/** 与js交互时用到的方法，在js里直接调用的 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String title, String content, String pic) {
			Log.e("加载网页内容", "加载网页内容");
			Log.e("html", "title=" + title + ",content=" + content + ",pic=" + pic);
			htmlTitle = title;
			htmlContent = content;
			htmlPic = pic;
		}
	}

}
