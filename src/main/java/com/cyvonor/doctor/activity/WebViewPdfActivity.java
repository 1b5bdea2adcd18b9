/*
 * Displays a document from the "pageUrl" extra in a WebView with JavaScript and file access
 * enabled, and adjusts the toolbar after every page load. onPageFinished compares each finished
 * URL with firstLoadUrl: on the first page the close button is hidden and sharing follows the
 * "needShare" extra, on any later page both show and isShow becomes true. Back, from the toolbar
 * or the system key, goes through goback, which uses isShow and the activities still present to
 * choose between web history, closing, or restarting at SplashActivity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.DialogSelect;

import java.lang.ref.WeakReference;

import net.tsz.afinal.annotation.view.ViewInject;

public class WebViewPdfActivity extends BaseActivity{
	private Context context;
	@ViewInject(id = R.id.webview1)
	private WebView webview;
	@ViewInject(id = R.id.myProgressBar)
	private ProgressBar bar;

	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.share_iv)
	private ImageView shareIV;
	@ViewInject(click = "click", id = R.id.back_pre)
	private TextView backPre; 
	private String firstLoadUrl = "";// 第一次加载的页面，这个页面的返回是取消本页面，其他页面返回是返回上一页
	
	
	/**
	 * True once a page other than firstLoadUrl has finished loading; goback then steps back in web
	 * history instead of closing.
	 */
	private boolean isShow=false;
	/**
	 * Address handed to the share board; stays empty until a page finishes while sharing is
	 * allowed.
	 */
	private String shareUrl="";  
	private String htmlTitle = "";
	private String htmlContent = "";
	private String htmlPic = "";
	private String pageTitle="";
	
	private MyHandler handler;
	
	private boolean isExit = false;
	private FrameLayout flVideoContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_web_view);
		
		 flVideoContainer = findViewById(R.id.flVideoContainer);

		handler=new MyHandler(this);
		
		String url=getIntent().getStringExtra("pageUrl");
		pageTitle=getIntent().getStringExtra("title");
		// Share title and text can be preset by the caller; a blank share title is replaced by
		// pageTitle when sharing.
		htmlTitle=getIntent().getStringExtra("shareTitle");
		htmlContent=getIntent().getStringExtra("shareContent");
		if (!TextUtils.isEmpty(pageTitle)) {
			titleTV.setText(pageTitle);
		}
		this.firstLoadUrl=url;
		
		initView();
		preView(firstLoadUrl);
	}

	public void initView() {
		webview.getSettings();
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setAllowFileAccessFromFileURLs(true);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webview.getSettings().setSupportZoom(true);
		// Zoom works by pinch only: built-in zoom is on but its on-screen buttons are hidden.
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDisplayZoomControls(false);
		webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
			public void onPageFinished(WebView view, String url) {
				bar.setVisibility(View.GONE);
				// TextUtils.equals tolerates nulls; a first address that redirects finishes under
				// a different URL, so it is treated as a later page and the close button and share
				// icon appear.
				if(TextUtils.equals(url, firstLoadUrl)){
					backPre.setVisibility(View.GONE);
					boolean needShare=getIntent().getBooleanExtra("needShare", false);
					if(!needShare){
						shareIV.setVisibility(View.GONE);
					}else{
						shareIV.setVisibility(View.VISIBLE);
						shareUrl=url;
					}
					isShow=false;
				}else{
					//非首页时候显示关闭按钮
					backPre.setVisibility(View.VISIBLE);
					shareIV.setVisibility(View.VISIBLE);
					shareUrl=url;
					isShow=true;
				}
				super.onPageFinished(view, url);
			}
		});
	}


	private void fullScreen() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 切换到横屏
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "横屏");

		} else {
			// 切换到竖屏
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "竖屏");

		}
	}
	
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void onBackPressed() {
		goback();
	}
	/**
	 * Uses SystemUtils.isExistMainActivity: with IndexActivity reported, a later page steps back
	 * in history and the first page closes; otherwise the activity closes if LoginActivity is
	 * reported, and if neither is, SplashActivity is started first.
	 */
	private void goback() {
		boolean hasMain=SystemUtils.isExistMainActivity(context,IndexActivity.class);
		if(hasMain){
			if(isShow){
				// Steps back in WebView history; isShow only returns to false when a page equal to
				// firstLoadUrl finishes again.
				webview.goBack();
			}else{
				closeWebview();
			}
		}else{
			boolean hasLogin=SystemUtils.isExistMainActivity(context,LoginActivity.class);
			if(hasLogin){
				//无需操作跳转mainactivity
				closeWebview();
			}else{
				Intent intent=new Intent(this,SplashActivity.class);
				// NEW_TASK together with CLEAR_TASK clears the existing task so the splash screen
				// starts a fresh one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("fromSplash", true); //从闪屏页面跳转
				startActivity(intent);
				closeWebview();
			}
		}
		
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.share_iv:
			//分享
			Intent intent=new Intent();
			intent.setClass(this.context, CustomShareBoard.class);
			intent.putExtra("inviteDoctor", -1);
			// Falls back to the header title and stores it in htmlTitle, so later shares reuse it.
			if (UtilString.isBlank(htmlTitle)) {
				htmlTitle = pageTitle;
			}
			intent.putExtra("title", htmlTitle);
			intent.putExtra("content", htmlContent);
			intent.putExtra("shareUrl", shareUrl);
			intent.putExtra("picUrl", htmlPic);
			intent.putExtra("shareType", "articleShare");
			startActivity(intent);
			break;
		case R.id.toback:
			goback();
			break;

		case R.id.back_pre:
			// The close button shown on later pages finishes the whole activity instead of
			// stepping back.
			finish();
			break;
		}
	}
	
	private void closeWebview(){
		if(webview!=null){
			handleDestory();
		}else{
			// With no WebView there is nothing to destroy, so the finish is posted as handler
			// message 11.
			handler.sendEmptyMessage(11);
		}
	}
	/**
	 * Finishes the activity even when destroying the WebView throws.
	 */
	private void handleDestory(){
		try {
			if (webview != null) {
				webview.destroy();
			}
		} catch (Exception e) {
			//ignore
		}
		finish();
	}
	
	@Override
	protected void onDestroy() {
		if (webview != null) {
			webview.destroy();
		}
		super.onDestroy();
	}
	
	
	
	  /** 与js交互时用到的方法，在js里直接调用的 */
	  final class InJavaScriptLocalObj {
	        @JavascriptInterface
	        public void showSource(String title,String content,String pic) {
	        	Log.e("加载网页内容", "加载网页内容");
	        	Log.e("html", "title="+title+",content=" + content+",pic="+pic);
	        	htmlTitle=title;
	        	htmlContent=content;
	        	htmlPic=pic;
	        }
	    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void preView(String url) {
		webview.loadUrl(url);
	}

	
	
	/**
	 * Message 11 finishes the activity and 12 destroys the WebView before finishing; the activity
	 * is held weakly, so messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<WebViewPdfActivity> mActivity;
		
		MyHandler(WebViewPdfActivity activity) {
			mActivity = new WeakReference<WebViewPdfActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			WebViewPdfActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 11:
				theActivity.finish();
				break;
			case 12:
				theActivity.handleDestory();
				break;
			}
		}
	}

	private DialogSelect existDialog;
	
	
	
	

}
