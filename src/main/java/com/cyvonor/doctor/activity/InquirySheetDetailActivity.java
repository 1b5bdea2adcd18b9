/*
 * Shows an inquiry sheet's web page in a WebView, with JavaScript and DOM storage turned on, under
 * a native title bar and progress bar. initView builds the start URL from intent extras and the
 * saved login name. The WebView client callbacks then track whether the page on screen is still
 * that start URL, and click uses this to choose between stepping back in web history and closing.
 * The chat button closes with RESULT_OK, which the list screen treats as its signal to pass an
 * analysis back. A JavaScript bridge named local_obj receives values read from each loaded page
 * and only logs them.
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
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.view.MyWebChromeClient;

import java.lang.ref.WeakReference;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 问诊单详情
 */
public class InquirySheetDetailActivity extends BaseActivity {
	private Context context;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(id = R.id.webview1)
	private WebView webview;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.myProgressBar)
	private ProgressBar bar;
	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomMenuLL;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;

	/**
	 * 用于js交互 第一次加载的url
	 */
	private String firstLoadUrl = "";

	/**
	 * true 表示当前页面不是第一次加载的页面，返回时先在网页内后退
	 */
	private boolean isShow = false;

	private String pageTitle = "";
	private String sheetId;
	private SharedPreferences sharedata;
	private String accountNo;
	private boolean completed = false;
	private String patientAccountNo;
	private String opt;
	private InquirySheetDetailActivity.MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_inquiry_sheet_call_detail);
		handler = new InquirySheetDetailActivity.MyHandler(InquirySheetDetailActivity.this);

		initView();
	}

	public void initView() {
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		String pageUrl = getIntent().getStringExtra("pageUrl");
		pageTitle = getIntent().getStringExtra("title");
		sheetId = getIntent().getStringExtra("sheetId");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		if (!TextUtils.isEmpty(pageTitle)) {
			titleTV.setText(pageTitle);
		}
		// URLs containing "/is" are loaded unchanged. Others get the doctor's account appended
		// with a leading '&', so it joins an existing query string, e.g. ".../sheet?id=5" becomes
		// ".../sheet?id=5&fromAccountNo=<loginname>&fromAccountType=doctor". A null URL skips this
		// step.
		if (pageUrl != null && pageUrl.indexOf("/is") < 0) {
			pageUrl += "&fromAccountNo=" + accountNo + "&fromAccountType=" + "doctor";
		}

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
		webview.getSettings().setDomStorageEnabled(true);
		webview.loadUrl(pageUrl);

		// 设置此属性，可任意比例缩放。
		webview.getSettings().setUseWideViewPort(true);
		// 缩放比例 1
		webview.getSettings().setLoadWithOverviewMode(true);

		// JavaScript调用此类
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			/**
			 * 页面加载完成的时候随即记载JS脚本
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				bar.setVisibility(View.GONE);


				// Any URL other than the start one, including one reached by redirect, marks the
				// page as nested, so the back button steps back inside the WebView first.
				if (TextUtils.equals(url, firstLoadUrl)) {
					isShow = false;
				} else {
					isShow = true;
				}

				// Calls back into local_obj.showSource with the page's title element and the
				// values of the shareContent and sharePic elements; the bridge only writes them to
				// the log.
				view.loadUrl("javascript:window.local_obj.showSource("
						+ "document.getElementsByTagName('title')[0],document.getElementById('shareContent').value,document.getElementById('sharePic').value"
						+ ")");

				super.onPageFinished(view, url);
			}
		});
		webview.setWebChromeClient(new MyWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				super.onProgressChanged(view, newProgress);
				// At 100 the bar is hidden but keeps its space. The branch below reshows it only
				// from INVISIBLE, so once onPageFinished has set it to GONE, later loads only
				// update its progress value.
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
				// A non-empty page title replaces the title passed in the intent, both on screen
				// and in pageTitle.
				if (!TextUtils.isEmpty(title)) {
					pageTitle = title;
					titleTV.setText(title);
				}

			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				// 如果是返回按钮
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
				// RESULT_OK tells the calling list screen, which started this with request code
				// 27, to return its stored analysis and close as well.
				setResult(RESULT_OK);
				finish();
				break;

		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive; every
	 * message hides the loading dialog.
	 */
	static class MyHandler extends Handler {
		//持有弱引用必须定义为static，否则会warning
		WeakReference<InquirySheetDetailActivity> mActivity;

		MyHandler(InquirySheetDetailActivity activity) {
			mActivity = new WeakReference<InquirySheetDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			InquirySheetDetailActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			activity.hideLoadingDialog();
			switch (msg.what) {
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * js交互 调js
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		// 加载网页内容
		public void showSource(String title, String content, String pic) {
			Log.e("加载网页内容", "加载网页内容");
			Log.e("html==", "title=" + title + ",content=" + content + ",pic=" + pic);
		}
	}

}
