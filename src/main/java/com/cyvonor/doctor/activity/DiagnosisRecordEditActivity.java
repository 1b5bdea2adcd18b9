/*
 * Lets a doctor write a new diagnosis record for a patient or edit an existing one, then save it
 * to the server. Saving goes from a confirm dialog to an add or update asynPost chosen by
 * recordId. The result comes back through the callback methods, and MyHandler acts on it on the
 * main thread, either finishing with RESULT_OK or showing an error dialog. The chat-pictures
 * button starts a background thread that fills filePaths and then opens a preview screen whose
 * returned text replaces the editor content. A global layout listener keeps the middle area sized
 * to the window height minus the fixed bars.
 */
package com.cyvonor.doctor.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the callback for both save requests; onSuccess and onFailure only forward to the
 * handler, so UI work runs on the main thread.
 */
public class DiagnosisRecordEditActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

	@ViewInject(id = R.id.title_tv)
	private TitleTextView titleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.et_content)
	private EditText mEditText;
	@ViewInject(click = "click", id = R.id.rl_save)
	private RelativeLayout saveRL;
	@ViewInject(click = "click", id = R.id.tv_view_pics)
	private TextView chatPicsTV;
	
	private Context context;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private String content;
	private String patientAccountNo;
	/**
	 * Every result reaches the UI through this handler by message code: 2 for request failure, 3
	 * for a save response, 10 when pictures are loaded and 11 for a picture fetch error.
	 */
	private MyHandler handler;
	private DialogSelect dialog;
	/**
	 * Normalized to an empty string when blank; a non-blank value makes saving update this record
	 * instead of adding a new one.
	 */
	private String recordId;
	private String actualPatientId;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	/**
	 * Written by the picture thread, cleared on each fetch, and passed whole to the preview
	 * screen.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	
	private LinearLayout llContent;
	private EditText etContent;
	
	/**
	 * Zero means not yet measured, and adjustContentHeight does nothing until it is set.
	 */
	private int fixedHeight;//固定的高度
	private View titleBar, divider, bottomInfo;
	private int keyboardHeight = 0; // 键盘高度
    
    private boolean isKeyboardVisible = false; // 键盘是否弹出
    private int currentContentHeight = -1; // 记录当前内容高度，-1表示初始化状态
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_edit_diagnosis_record);
		
		// 设置软键盘模式：adjustResize + 默认弹出软键盘
	    getWindow().setSoftInputMode(
	        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
	        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
	    );
		
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		
		Intent it = getIntent();
		recordId = it.getStringExtra("recordId");
		patientAccountNo = it.getStringExtra("patientAccountNo");
		actualPatientId = it.getStringExtra("actualPatientId");
		// Blank ids become "" so that gotoSaveRecord picks the add request.
		if(UtilString.isBlank(recordId)){
			recordId = "";
		}
		content = it.getStringExtra("content");
		if(UtilString.isNotBlank(content)){
			mEditText.setText(content);
			// Puts the cursor after the last character of the passed-in text.
			mEditText.setSelection(content.length());
		}
		// 初始化控件引用
		initView();
	}

	private void initView() {
		final View root = findViewById(android.R.id.content);
		llContent = findViewById(R.id.ll_content);
		// Same view id as mEditText, so both fields point at one editor.
		etContent = findViewById(R.id.et_content);

		// 根据布局变化（如软键盘弹出/收起）调整内容区域高度
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// 第一次布局完成时，计算固定高度（标题栏+分割线+底部信息）
				if (fixedHeight == 0) {
					titleBar = findViewById(R.id.rl_layout);
					divider = findViewById(R.id.View01);
					bottomInfo = findViewById(R.id.ll_patient_info);
					
					// Measured only once all three views are found; otherwise fixedHeight stays 0
					// and the next layout pass tries again.
					if (titleBar != null && divider != null && bottomInfo != null) {
						// For example, a 120 px title, 2 px divider and 200 px patient bar give
						// 322.
						fixedHeight = titleBar.getHeight() + divider.getHeight() + bottomInfo.getHeight();
						// 立即调整一次高度，确保初始状态正确
                        adjustContentHeight(root.getHeight());
					}
				}
				// Runs on every layout pass, including keyboard show and hide; right after the
				// first measurement this repeats the call above and returns early because the
				// height is unchanged.
				adjustContentHeight(root.getHeight()); // 动态调整高度
			}
		});
	}

	/**
     * 动态调整llContent高度
     */
    private void adjustContentHeight(int contentViewHeight) {
        if (llContent == null || fixedHeight == 0) return;
        
        // 计算中间内容区域高度 = 整体可用高度 - 固定控件高度
        int newHeight = contentViewHeight - fixedHeight;
        // Clamped so a root shorter than the fixed bars never gives a negative height.
        if (newHeight < 0) newHeight = 0;
        
        // 避免频繁设置相同高度
        if (currentContentHeight == newHeight) return;
        // The target is stored before animating, so layout passes fired during the animation
        // return early instead of restarting it. Example: a root of 1800 px with fixed 322 gives
        // 1478; when the keyboard shrinks the root to 1000 px, the target becomes 678.
        currentContentHeight = newHeight;
        
        // 获取布局参数并以动画调整高度
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llContent.getLayoutParams();
        
        // Animates from the height now in the layout params to the target over 300 ms, reapplying
        // the params on each frame.
        ValueAnimator animator = ValueAnimator.ofInt(params.height, newHeight);
		animator.addUpdateListener(animation -> {
			params.height = (int) animation.getAnimatedValue();
			llContent.setLayoutParams(params);
		});
		animator.setDuration(300);
		animator.start();
    }

	// 按键事件处理
	public void click(View view) {
		// Receives the clicks wired by the ViewInject click attributes on the three fields above.
		switch (view.getId()) {
		case R.id.rl_save:
			gotoSaveRecord();
			break;
		case R.id.toback:
			finish();
			break;
			
		case R.id.tv_view_pics:
			gotoChatPics();
			break;
		default:
			break;
		}

	}
	
	/**
	 * 获取医生跟该患者聊天的图片
	 */
	private class GetDoctorPatientPictureThread extends Thread{
    	
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> config = new HashMap<String, String>();
				config.put("fromAccountType", "doctor");
                config.put("fromAccountNo", doctorAccountNo);
                config.put("patientAccountNo", patientAccountNo);
				
                WebRequestUtils mWebRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                // Blocking request on this worker thread; network exceptions fall through to the
                // outer catch.
                String dataJsonStr = mWebRequestUtils.synPost("https://m.app.example/gateway/getDoctorChatPictures.action", config);
                try {
    				JSONObject json = new JSONObject(dataJsonStr);
    				// getString throws if errorCode is absent; that lands in the inner catch, and
    				// message 10 is still sent.
    				String errorCode = json.getString("errorCode");
    				if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
    					JSONArray jsonArray = json.getJSONArray("data");
    					// 重新加载时清除上次的图片，避免重复
    					filePaths.clear();
    					if(jsonArray!=null && jsonArray.length()>0){
    						for(int i=0;i<jsonArray.length();i++){
    							JSONObject item = jsonArray.getJSONObject(i);
    							
    							ArrayList<String> picUrls = new ArrayList<String>();
    							
    							JSONArray picList = item.getJSONArray("picList");
    							if(picList!=null && picList.length()>0){
    								for(int y=0;y<picList.length();y++){
    									JSONObject car = picList.getJSONObject(y);
    									// Urls from every item's picList are flattened into one
    									// list.
    									filePaths.add(car.getString("picUrl"));
    								}
    							}
    							
    						}
    					}
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
                // Sent after any parse outcome, so an empty or failed result reaches gotoViewPics,
                // which shows a toast when the list is empty.
                handler.sendEmptyMessage(10);
				
			} catch (Exception e) {
				e.printStackTrace();
				// 网络错误 处理
				Message msg = handler.obtainMessage(11);
				Bundle data = msg.getData();
				data.putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
				return;
			}
			
			
		}
    	
    }


	private void gotoSaveRecord() {
		// This check is on untrimmed text; the add and update methods trim and check again.
		content = mEditText.getText().toString();
		if(UtilString.isBlank(content)){
			Toast.makeText(context, "请输入病程小结内容", Toast.LENGTH_SHORT).show();
			return;
		}
		existDialog = new DialogSelect(context, "确定保存吗？", "", "确定", "取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:// 取消按钮
							existDialog.dismiss();
							break;

						case R.id.rl_confirm:
							existDialog.dismiss();
							showLoadingDialog("处理中");
							// A non-blank recordId means the record already exists, so it is
							// updated.
							if(UtilString.isNotBlank(recordId)){
								updateDiagnosisRecord();
							}else {
								addMsgTempLate();
							}
							break;
						}
					}
				});
		existDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled preview leaves the editor unchanged.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		// Request code 27 is the one gotoViewPics uses; the preview screen returns the edited text
		// as content.
		case 27:
			String text = data.getStringExtra("content");
			if(UtilString.isNotBlank(text)){
				mEditText.setText(text);
				mEditText.setSelection(text.length());
			}
			break;

		default:
			break;
		}
	}

	//添加诊疗记录
	private void addMsgTempLate() {
		// 判断内容
		content = mEditText.getText().toString().trim();
		// Trimmed text that is empty, for example only spaces, is rejected before any request.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "请填写诊疗记录", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("fromAccountNo", doctorAccountNo);
		map.put("patientAccountNo", patientAccountNo);
		map.put("recordContent", content);
		map.put("actualPatientId", actualPatientId+ "");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.app.example/gateway/addDiagnosisRecord.action", map,
				DiagnosisRecordEditActivity.this);

	}
	
	private void updateDiagnosisRecord() {
		// 判断内容
		content = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "请填写病程总结", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("fromAccountNo", doctorAccountNo);
		map.put("recordContent", content);
		// The existing record is identified by recordId under the medicalRecordId key.
		map.put("medicalRecordId", recordId+ "");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.app.example/gateway/updateDiagnosisRecord.action", map,
				DiagnosisRecordEditActivity.this);

	}

	@Override
	public void onSuccess(String tag, String result) {
		// 创建或更新病程小结的返回结果
		if (TextUtils.equals(tag, "https://m.app.example/gateway/addDiagnosisRecord.action")
				|| TextUtils.equals(tag, "https://m.app.example/gateway/updateDiagnosisRecord.action")) {
			Message msg3 = handler.obtainMessage(3);
			Bundle data3 = msg3.getData();
			data3.putString("resultJsonStr", result);
			handler.sendMessage(msg3);
		}
	}

	@Override
	public void onLoading(long count, long current) {
		
	}
	

	@Override
	public void onFailure(String msg) {
		// A failure of either save request shows the network toast via message 2.
		handler.sendEmptyMessage(2);
		
	}

	private void gotoViewPics() {
		// No pictures means no preview screen is opened.
		if(filePaths.size()<=0){
			Toast.makeText(context, "暂无聊天图片", Toast.LENGTH_SHORT).show();
			return;
		}
		String content = mEditText.getText().toString();
		Intent intent = new Intent(context, PictureMultiPreviewInputActivity.class);
		intent.putExtra("currentUrl", "");// 当前图片url
		intent.putStringArrayListExtra("imgUrls",filePaths);// 聊天图片列表
		// The current editor text goes to the preview so it can be edited there and returned under
		// request code 27.
		intent.putExtra("content", content==null?"":content);
		intent.putExtra("cacheFolder", "chat");
		startActivityForResult(intent, 27);
	}

	private void afterUpdateSuccess(String jsonStr){
		try {
			JSONObject json = new JSONObject(jsonStr);
			String errorCode = json.getString("errorCode");
			// Only an ACK errorCode counts as success; any other code or unparseable JSON falls
			// through to the error dialog.
			if(TextUtils.equals("ACK", errorCode)){
				//隐藏键盘
				if(mEditText != null){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
				Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
				// Tells the calling screen that a record was saved.
				setResult(RESULT_OK);
				this.finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		showError("保存失败");
	}
	
	private void showError(String msg){
		forceDialog = new DialogMsgOpt(context, msg, "确定",
				new View.OnClickListener() {
					@Override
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
	
	static class MyHandler extends Handler {
		/**
		 * A weak reference lets a destroyed activity be collected while messages are still queued;
		 * handleMessage then drops them.
		 */
		WeakReference<DiagnosisRecordEditActivity> mActivity;

		MyHandler(DiagnosisRecordEditActivity activity) {
			mActivity = new WeakReference<DiagnosisRecordEditActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final DiagnosisRecordEditActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			// Runs for every message code before the switch.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 2:
				Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
				break;
				
			case 3:
				theActivity.afterUpdateSuccess(msg.getData().getString("resultJsonStr"));
				break;
				
			case 10:
				theActivity.gotoViewPics();
				break;
				
			case 11:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed before the window goes away.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	public void gotoChatPics(){
		// Each click starts a new thread, and each thread clears and refills filePaths.
		GetDoctorPatientPictureThread thread = new GetDoctorPatientPictureThread();
		thread.start();
	}
}
