/*
 * Lets a doctor edit the tags attached to one patient. On creation it posts an asynchronous
 * request for the patient's tag options. onSuccess orders them selected-first into tagList and
 * signals MyHandler, which builds a flow layout of clickable tag views. Clicking a tag flips its
 * "Y"/"N" selected flag and restyles it. Saving joins the typed memo and the selected tag names
 * into one comma-separated string, then posts it synchronously on a worker thread whose outcome
 * returns through MyHandler to either toast an error or finish with the result.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.util.WebRequestUtils.CallBack;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyFlowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改患者标签
 */
public class UpdatePatientTagActivity extends BaseActivity implements CallBack<String>, OnClickListener {

	// 返回图片
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	// 保存
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView saveTV;

	// 标签
	@ViewInject(id = R.id.tv_tags)
	private TextView tagsTV;
	// 流式布局
	@ViewInject(id = R.id.fl_diagnose)
	private MyFlowLayout diagnoseFL;
	// 标签布局
	@ViewInject(id = R.id.ll_tags)
	private LinearLayout tagsLL;
	/**
	 * Taken from the "patient" intent extra. patientAccountNo stays null if the extra is absent,
	 * and it is sent as-is in both requests.
	 */
	private Patient patient;
	private String doctorAccountNo;
	private String patientAccountNo;
	// 保存的备注信息
	private String memo;
	// 备注
	@ViewInject(id = R.id.et_memo)
	private EditText memoET;
	// 标签数据
	private List<OptionVO> tagList = new ArrayList<OptionVO>();
	// 弹窗
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;

	// 加载
	protected DialogLoading loadingDialog;
	private MyHandler handler;
	private FinalDb finalDb;

	private Context context;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_tag);
		// The handler must exist before any request starts, because both the asynchronous callback
		// and the worker thread post to it.
		handler = new MyHandler(this);
		this.context = this;
		loadingDialog = new DialogLoading(this);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());

		// The doctor account comes from the "loginname" preference and defaults to an empty string
		// when it is not stored.
		doctorAccountNo = this.getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patient != null) {
			patientAccountNo = patient.getAccountNo();
		}
		// Fetching tags last means the account numbers above are already set when the request
		// parameters are built.
		loadServiceSetting();

	}

	@SuppressLint("NewApi")
	private void initTagView() {
		// Removes the previous flow layout so that a repeated tag load replaces the views instead
		// of stacking a second layout under the first.
		if (diagnoseFL != null) {
			tagsLL.removeView(diagnoseFL);
		}
		// 创建流式布局
		diagnoseFL = ScreenUtil.createMyFlowLayoutV2(context, 0, 0, 5, 0);

		// 添加诊断标签
		for (int i = 0; i < tagList.size(); i++) {
			OptionVO tag = tagList.get(i);
			String temp = tag.getName();
			TextView tagView = ScreenUtil.createTextView(context, temp, 14, "black");
			// The tag name doubles as the view's tag, which onClick uses to find the matching
			// OptionVO in tagList. Two options with the same name would resolve to the first one.
			tagView.setTag(temp);
			tagView.setOnClickListener(this);
			// Styles the new view from the option's initial selected flag returned by the server.
			changeTagView(tagView, tag);
			diagnoseFL.addView(tagView);
		}
		tagsLL.addView(diagnoseFL);
	}

	/**
	 * The response arrives in onSuccess, which matches it by this same URL string.
	 */
	private void loadServiceSetting() {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("fromAccountNo", doctorAccountNo);
		paramMap.put("patientAccountNo", patientAccountNo);
		WebRequestUtils.getInstance(getApplicationContext())
				.asynPost("https://api.clinic.example/gateway/getPatientToDoctorTagsV2.action", paramMap, this);
	}

	/**
	 * 保存成功后，返回标签并关闭页面
	 * 
	 */
	private void afterSavePatientSuccess() {
		// Returns the joined memo and tag string under "tagName" so the caller can show the saved
		// value.
		Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
		Intent data = new Intent();
		data.putExtra("tagName", memo);
		this.setResult(RESULT_OK, data);
		this.finish();
	}

	/**
	 * Bound through the ViewInject click attribute for the back and save views, separately from
	 * onClick, which handles the tag views.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;

		case R.id.save_tv:
			submit();
			break;

		default:
			break;
		}
	}

	// 切换标签选中状态
	@Override
	public void onClick(View view) {
		// Any selected value other than "Y" counts as unselected, so the first click on such a tag
		// sets it to "Y".
		if (view instanceof TextView) {
			TextView tagView = (TextView) view;
			String orign = (String) tagView.getTag();
			for (OptionVO tag : tagList) {
				if (tag.getName().equals(orign)) {
					if (tag.getSelected().equals("Y")) {
						tag.setSelected("N");
					} else {
						tag.setSelected("Y");
					}
					changeTagView(tagView, tag);
					break;
				}
			}
		}
	}

	/**
	 * A green border and green text mark a selected tag. Any other value gets the black-border
	 * style.
	 */
	private void changeTagView(View tagView, OptionVO tag) {
		if (tag.getSelected().equals("Y")) {
			tagView.setBackground(context.getResources().getDrawable(R.drawable.button_green_border_white_bg_corner50));
			((TextView) tagView).setTextColor(context.getResources().getColor(R.color.green_default));
		} else {
			tagView.setBackground(context.getResources().getDrawable(R.drawable.button_tag_black_border_white_bg_corner50));
			((TextView) tagView).setTextColor(context.getResources().getColor(R.color.c7));
		}
	}

	/**
	 * 提交记录
	 */
	private void submit() {
		// Builds memo in place: the trimmed text comes first, then each selected tag name is
		// appended with a comma. For example, text "fever" with tags A and B selected gives
		// "fever,A,B", and no text gives "A,B".
		memo = memoET.getText().toString().trim();
		if (UtilString.isBlank(memo)) {
			memo = "";
		}

		if (tagList != null && tagList.size() > 0) {
			for (OptionVO tag : tagList) {
				if (!tag.getSelected().equals("Y")) {
					continue;
				}
				if (UtilString.isBlank(memo)) {
					memo = tag.getName();
				} else {
					memo = memo + "," + tag.getName();
				}
			}
		}
		// A blank result means every tag would be cleared, so the user must confirm before the
		// same save thread starts.
		if (UtilString.isBlank(memo)) {
			existDialog = new DialogSelect(context, "确定删除所有患者标签吗？", "", "确定", "取消", new OnClickListener() {

				@Override
				public void onClick(View view) {

					switch (view.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;

					case R.id.rl_confirm:
						existDialog.dismiss();
						loadingDialog.show();
						new UpdatePriceThread().start();
						break;

					default:
						break;
					}
				}
			});
			existDialog.show();

		} else {
			loadingDialog.show();
			new UpdatePriceThread().start();
		}

	}

	/**
	 * 提交患者标签
	 * 
	 */
	private class UpdatePriceThread extends Thread {

		/**
		 * Runs off the main thread because synPost blocks. All results go back to the UI through
		 * handler.
		 */
		@Override
		public void run() {
			String resultValue = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				// Reads memo as submit set it before this thread was started.
				params.put("tagName", memo != null ? memo.trim() : "");

				// 同步提交并获取返回结果
				String response = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.clinic.example/gateway/updateDoctorPatientTag.action", params);
				if (response != null) {
					Log.e("收到添加患者返回值", response);
					JSONObject jsonObject = new JSONObject(response);
					// Only an errorCode of "ACK" counts as success and sends message 1. Otherwise
					// the server message, if present, becomes the toast text.
					if (jsonObject.has("errorCode")) {
						if (jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")) {
							handler.sendEmptyMessage(1);
							return;
						} else {
							if (jsonObject.has("message")) {
								resultValue = jsonObject.getString("message");
							} else {
								resultValue = "";
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultValue = "网络异常，请稍后重试。";
			}

			// Reached on every non-success path. For a null response or one without errorCode the
			// text stays empty, so MyHandler shows no toast.
			Message message = handler.obtainMessage(2);
			message.obj = resultValue;
			message.sendToTarget();
			super.run();
		}
	}

	// 点击其他位置隐藏软键盘
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checked only on ACTION_DOWN so one tap triggers at most one keyboard check. The event is
		// always passed on afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
			View v = getCurrentFocus();
			if (v != null && isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// Dismissing the open dialogs here keeps them from outliving the activity window.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();

	}

	/**
	 * Sorts tags so that those with exist "Y" come first, each group keeping server order: [A:N,
	 * B:Y, C:N] becomes [B, A, C]. Message 3 is sent only when the tag array is non-empty. An
	 * empty array or a non-ACK code falls through to message 2.
	 */
	@Override
	public void onSuccess(String httpUrl, String responseInfo) {
		String resultMsg = "";
		try {
			Log.e("GETTAGS_URL==", responseInfo);
			JSONObject jsonObject = new JSONObject(responseInfo);
			String result = jsonObject.getString("errorCode");
			if (TextUtils.equals(httpUrl, "https://api.clinic.example/gateway/getPatientToDoctorTagsV2.action")) {
				if (result != null && result.equals("ACK")) {
					// Cleared before parsing so that a reload does not duplicate entries.
					tagList.clear();
					JSONArray tagsArr = jsonObject.getJSONArray("tags");
					if (tagsArr != null && tagsArr.length() > 0) {
						List<OptionVO> tempList = new ArrayList<OptionVO>();
						for (int i = 0; i < tagsArr.length(); i++) {
							JSONObject tagsObj = tagsArr.getJSONObject(i);
							OptionVO optionVO = new OptionVO(tagsObj.getString("tagName"), "");
							optionVO.setSelected(tagsObj.getString("exist"));
							if (tagsObj.has("exist") && tagsObj.getString("exist").equals("Y")) {
								tagList.add(optionVO);
							} else {
								tempList.add(optionVO);
							}
						}
						tagList.addAll(tempList);
						handler.sendEmptyMessage(3);
						return;
					}
				} else {
					resultMsg = jsonObject.getString("message");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			resultMsg = "网络异常，请稍后再试";
		}
		Message message = handler.obtainMessage(2);
		Bundle data = message.getData();
		data.putString("errorMsg", resultMsg);
		handler.sendMessage(message);

	}

	@Override
	public void onFailure(String httpUrl) {

	}

	@Override
	public void onLoading(long count, long current) {

	}

	/**
	 * Holds the activity weakly so a pending message cannot keep a destroyed activity in memory.
	 * Messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<UpdatePatientTagActivity> mActivity;

		MyHandler(UpdatePatientTagActivity activity) {
			mActivity = new WeakReference<UpdatePatientTagActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UpdatePatientTagActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// The loading dialog is hidden for every message code, before the code-specific action
			// runs.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 1:

				activity.afterSavePatientSuccess();
				break;

			case 2:
				String obj = (String) msg.obj;
				if (UtilString.isNotBlank(obj)) {
					Toast.makeText(activity, obj, Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 3:
				// Message 3 is sent only after tagList has been refilled, so the rebuilt views
				// reflect the sorted list.
				activity.initTagView();
				break;
			}
		}
	}

}
