/*
 * Shows a swipeable pager of images passed in through the launching intent, next to an editable
 * text field, and returns the edited text to the caller. onCreate reads the intent extras and the
 * stored login name, fills imgUrls, builds the pager adapter around that list and the shared
 * handler, and keeps the title counter in step with the selected page. A background request for
 * chat images posts its result to MyHandler, which runs on the main thread, rebuilds imgUrls in
 * place and resets the pager. The buttons save the visible image, open the patient's pictures,
 * return the text, or confirm discarding edits.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyViewPager;
import com.cyvonor.view.TitleTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureMultiPreviewInputActivity extends BaseActivity {
	private Context ctx;
	/**
	 * afterLoadImgSuccess clears and refills this list in place instead of replacing it, so an
	 * adapter holding the same reference sees the new entries.
	 */
	private List<String> imgUrls = new ArrayList<String>();
	private String currentUrl;
	private PictureMultiPreviewInputActivity.MyHandler handler;
	private PicViewPagerAdapter picAdapter;
	private SharedPreferences sharedata;
    private String toAccountNo;
    private String fromAccountNo;
	MyViewPager viewPager;
	private int degree = 0;
	private ImageDownLoader mImageDownLoader;
	private String cacheFolder = "";
	@ViewInject(id = R.id.title_tv)
	private TitleTextView titleTV;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView gobackIV;;
	@ViewInject(id = R.id.et_content)
	private EditText contentET;;
	@ViewInject(id = R.id.rl_download, click = "click")
	private RelativeLayout downloadRL;
	@ViewInject(id = R.id.rl_gallary, click = "click")
	private RelativeLayout gallaryRL;
	@ViewInject(id = R.id.rl_call_history, click = "click")
	private RelativeLayout confirmRL;
	private DialogSelect existDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_multi_preview_input);
		ctx = this;
		mImageDownLoader = new ImageDownLoader(this);
		// Created on the main thread, so messages from the worker thread are handled where views
		// may be touched.
		handler = new PictureMultiPreviewInputActivity.MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Login name of the current user, or an empty string if none is stored; sent as the
		// receiving account in the chat image request.
		toAccountNo = sharedata.getString("loginname", "");
		cacheFolder = getIntent().getStringExtra("cacheFolder");
		fromAccountNo = getIntent().getStringExtra("patientAccountNo");
		currentUrl = getIntent().getStringExtra("currentUrl");
		if (currentUrl == null) {
			currentUrl = "";
		}
		String contentStr = getIntent().getStringExtra("content");
		if(contentStr == null){
			contentStr = "";
		}
		contentET.setText(contentStr);
		
		viewPager = findViewById(R.id.vp_pics);
		
		imgUrls = getIntent().getStringArrayListExtra("imgUrls");
		if (imgUrls == null) {
			imgUrls = new ArrayList<String>();
		}
		
		// The counter appears only for more than one image, e.g. three URLs give "(1/3)"; a single
		// image shows the plain title.
		if (imgUrls != null && imgUrls.size() > 1) {
			titleTV.setText("图片预览(1/" + imgUrls.size() + ")");
		} else {
			titleTV.setText("图片预览");
		}
		
		// The button that opens the patient's picture list is shown only when a patient account
		// was passed in.
		if (UtilString.isBlank(fromAccountNo)) {
			gallaryRL.setVisibility(View.GONE);
		} else {
			gallaryRL.setVisibility(View.VISIBLE);
		}
		
		picAdapter = new PicViewPagerAdapter(ctx, imgUrls, cacheFolder, handler);
		viewPager.setAdapter(picAdapter);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is zero-based, so selecting position 2 of 5 images shows "(3/5)".
				if (imgUrls != null && imgUrls.size() > 0) {
					titleTV.setText("图片预览(" + (position + 1) + "/" + imgUrls.size() + ")");
				} else {
					titleTV.setText("图片预览");
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
			                           int positionOffsetPixels) {
			
			}
		});
		
		// The jump to the tapped image happens only without a patient account; it picks the first
		// URL containing currentUrl as a substring, e.g. currentUrl "a.jpg" matches "/img/a.jpg".
		if (UtilString.isBlank(fromAccountNo)) {
			if (imgUrls != null && imgUrls.size() > 0 && !UtilString.isBlank(currentUrl)) {
				for (int i = 0; i < imgUrls.size(); i++) {
					if (imgUrls.get(i).indexOf(currentUrl) >= 0) {
						viewPager.setCurrentItem(i);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void afterLoadImgSuccess(String resultJsonStr) {
		// The list is emptied before parsing, so a non-ACK reply or a parse exception leaves no
		// images and the title without a counter.
		imgUrls.clear();
		int index = -1;
		try {
			JSONObject pic = new JSONObject(resultJsonStr);
			if (pic.getString("errorCode").equals("ACK")) {
				JSONArray pics = pic.getJSONArray("pics");
				if (pics != null && pics.length() > 0) {
					for (int i = 0; i < pics.length(); i++) {
						JSONObject oj = pics.getJSONObject(i);
						if (!UtilString.isBlank(oj.getString("originalPicUrl"))) {
							imgUrls.add(oj.getString("originalPicUrl"));
							
							// index keeps the first entry whose smallUrl occurs inside currentUrl;
							// later matches are ignored because index is no longer -1.
							if (index == -1 && !UtilString.isBlank(currentUrl)
									&& currentUrl.indexOf(oj.getString("smallUrl")) >= 0) {
								index = i;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Setting the adapter again makes the pager rebuild its pages from the refilled list
		// before setCurrentItem moves to the matched image.
		viewPager.setAdapter(picAdapter);
		if (index >= 0) {
			viewPager.setCurrentItem(index);
			titleTV.setText("图片预览(" + (index + 1) + "/" + imgUrls.size() + ")");
		} else {
			if (imgUrls.size() > 0) {
				titleTV.setText("图片预览(1/" + imgUrls.size() + ")");
			} else {
				titleTV.setText("图片预览");
			}
		}
		picAdapter.notifyDataSetChanged();
	}
	
	private void refreshPicAdapter() {
		picAdapter.notifyDataSetChanged();
	}
	
	private void showDownloadError(String errorMsgStr) {
		Toast.makeText(ctx, errorMsgStr, Toast.LENGTH_SHORT).show();
	}
	
	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.rl_download:
				try {
					// The bitmap comes only from the downloader's cache, and any exception while
					// saving is swallowed with no message to the user.
					Bitmap bm = getBitmapByUrl();
					SystemUtils.saveImageToGallery(ctx, bm);
				} catch (Exception e) {
				}
				break;
			case R.id.rl_gallary:
				intent.setClass(ctx, DoctorPatientPicturesActivity.class);
				intent.putExtra("patientAccountNo", fromAccountNo);
				ctx.startActivity(intent);
				break;
			// Returns the current text under the "content" extra with RESULT_OK, then closes.
			case R.id.rl_call_history:
				String inputStr = contentET.getText().toString();
				Intent intent1 = new Intent();
				intent1.putExtra("content", inputStr);
				setResult(RESULT_OK, intent1);
				finish();
				break;
			// Leaving asks for confirmation only when the text field holds non-blank text;
			// otherwise the activity closes at once.
			case R.id.toback:
				String str = contentET.getText().toString();
				if(UtilString.isNotBlank(str)){
					existDialog = new DialogSelect(ctx, "确定放弃编辑吗？", "", "确定", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_confirm:
									finish();
									break;
								case R.id.rl_cancel:
									existDialog.dismiss();
									break;
							}
						}
					});
					existDialog.show();
				}else{
					finish();
				}
				break;
		}
	}
	
	private Bitmap getBitmapByUrl() {
		int currentItem = viewPager.getCurrentItem();
		String imgUrl = imgUrls.get(currentItem);
		String finalImgUrl = "";
		// Any URL containing "http" anywhere is treated as absolute; others get the image host
		// prefixed.
		if (imgUrl.indexOf("http") < 0) {
			finalImgUrl = "https://image.clinic.example" + imgUrl;
		} else {
			finalImgUrl = imgUrl;
		}
		String urlKey = finalImgUrl.replaceAll("[^\\w]", "");
		return mImageDownLoader.showCacheBitmap(urlKey);
	}
	
	/**
	 * 获取聊天记录中的图片列表
	 *
	 */
	private class getImgChatRecorsThread extends Thread {
		/**
		 * Posts the synchronous request's outcome to the handler: what 1 carries the raw JSON,
		 * what 2 carries an error text for a null reply or for any exception.
		 */
		public void run() {
			super.run();
			String resultStr = null;
			try {
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("fromAccountNo", fromAccountNo);
				parameter.put("toAccountNo", toAccountNo);
				resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/getImgChatRecords.action", parameter);
				if (resultStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(2);
					msg.getData().putString("errorMsg", "更新失败");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a closed activity alive; code 1
	 * rebuilds the list, 2 shows a toast, 9999 only refreshes the adapter.
	 */
	static class MyHandler extends Handler {
		WeakReference<PictureMultiPreviewInputActivity> mActivity;
		
		MyHandler(PictureMultiPreviewInputActivity activity) {
			mActivity = new WeakReference<PictureMultiPreviewInputActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			PictureMultiPreviewInputActivity activity = mActivity.get();
			switch (msg.what) {
				case 1:
					activity.afterLoadImgSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 2:
					activity.showDownloadError(msg.getData().getString("errorMsg"));
					break;
				case 9999:
					activity.refreshPicAdapter();
					break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The dialogs are dismissed before the activity is destroyed so they do not outlive its
		// window.
		if(null != loadingDialog){
			loadingDialog.dismiss();
		}
		if(null != existDialog){
			existDialog.dismiss();
		}
		super.onDestroy();
	}
}
