/*
 * Same memo editor and save flow, plus a row showing the patient's tags and opening a tag picker.
 * The memo comes from the patient passed in the intent, and the tags from the local database,
 * joined with commas. Saving trims the memo, asks for confirmation, and posts it on a worker
 * thread. A handler that holds the activity weakly delivers the result to the UI thread, where a
 * success updates the local row, broadcasts "patient.update.tag.success", and finishes with the
 * memo as the result. A tag chosen in the picker is shown, put on the patient and written to the
 * local row at once, separate from the memo save.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePatientMemoTagActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.et_memo)
	private EditText memoET;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;

	@ViewInject(click = "click", id = R.id.rl_tags)
	private RelativeLayout tagsRL;
	@ViewInject(id = R.id.tv_tags)
	private TextView tagsTV;
	/**
	 * Local database used for reading tags, updating the tags row after picking, and updating the
	 * memo after a save.
	 */
	private FinalDb finalDb;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private Patient patient;
	/**
	 * Set only when the intent carries a patient; null otherwise.
	 */
	private String patientAccountNo;
	private Context context;
	protected DialogLoading loadingDialog;
	/**
	 * Written by submit on the UI thread before the worker starts, then read by the worker and by
	 * goBack.
	 */
	private String memo;
	/**
	 * Login name from the "data" preferences, or an empty string when absent; sent as
	 * fromAccountNo.
	 */
	private String doctorAccountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_memo_tag);
		handler = new MyHandler(this);
		context = this;
		loadingDialog = new DialogLoading(this);
		SharedPreferences sp = this.getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sp.getString("loginname", "");
		finalDb = FinalDb.create(MyApplication.getInstance(),
				"ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());

		patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patient != null) {
			patientAccountNo = patient.getAccountNo();
			memoET.setText(patient.getMemo() != null ? patient.getMemo() : "");
			// 确定光标的位置
			memoET.setSelection(memoET.getText().length());

			// Example: tags ["a", "b", "c"] give "a,b,c"; while tagname is blank, the next tag
			// replaces it instead of being appended.
			ArrayList<String> tags = DBUtil.getPatientTagList(finalDb,
					patient.getAccountNo());
			String tagname = "";
			if (tags != null && tags.size() > 0) {
				for (String tag : tags) {
					if (UtilString.isBlank(tagname)) {
						tagname = tag;
					} else {
						tagname = tagname + "," + tag;
					}
				}
			}
			showTagName(tagname);

		} else {
			// Without a patient, showTagName("") leaves the tag label unchanged.
			memoET.setText("");
			showTagName("");
		}

	}

	/**
	 * Sets the label only for non-blank text, so an empty or blank tag string keeps whatever the
	 * label already shows.
	 */
	private void showTagName(String tagname) {
		if (!UtilString.isBlank(tagname)) {
			tagsTV.setText(tagname);
		}
	}

	/**
	 * Message codes for MyHandler: the worker sends SUCCESS or ERROR, and handling SUCCESS queues
	 * BACK_TO_LAST.
	 */
	private static final int ERROR = 2;
	private static final int SUCCESS = 1;
	private static final int BACK_TO_LAST = 100;

	private MyHandler handler;

	/**
	 * Holds the activity through a WeakReference, so a message still queued after the activity is
	 * gone is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<UpdatePatientMemoTagActivity> mActivity;

		MyHandler(UpdatePatientMemoTagActivity activity) {
			mActivity = new WeakReference<UpdatePatientMemoTagActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UpdatePatientMemoTagActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Every message first hides the loading dialog, whatever its code.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case BACK_TO_LAST:
				activity.goBack();
				break;
			case SUCCESS:
				activity.afterSavePatientSuccess();
				break;
			case ERROR:
				Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;

			}
		}
	}

	/**
	 * Returns RESULT_OK with the saved memo under "memo", then closes the screen.
	 */
	private void goBack() {
		Intent intent = new Intent();
		intent.putExtra("memo", memo);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Updates the row read back by account number, not the intent copy, and broadcasts only when
	 * that row exists.
	 */
	private void afterSavePatientSuccess() {
		Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();

		if (patient != null) {
			Patient patientTemp = DBUtil.getPatient(finalDb, patientAccountNo);
			if (patientTemp != null) {
				patientTemp.setMemo(memo);
				finalDb.update(patientTemp);
				Intent intent = new Intent("patient.update.tag.success");
				intent.putExtra("patientAccountNo", patientAccountNo);
				context.sendBroadcast(intent);
			}
		}

		// Queued so finishing runs on a later pass of the message loop.
		handler.sendEmptyMessage(BACK_TO_LAST);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// Back returns RESULT_OK without data.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.save_tv:
			submit();
			break;

		case R.id.rl_tags:
			Intent updatePatientTagIntent = new Intent(this,
					UpdatePatientTagActivity.class);
			updatePatientTagIntent.putExtra("patient", patient);
			// Request code 1 must match the case in onActivityResult.
			startActivityForResult(updatePatientTagIntent, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply that carries data is handled.
		if (data != null && resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				String selectedTagName = data.getStringExtra("tagName");
				showTagName(selectedTagName);
				if (patient != null) {
					// The tags are written to the local row right away, whether or not the memo is
					// saved later.
					patient.setTags(selectedTagName);
					// escape quotes so the account number cannot break out of the literal
					finalDb.update(patient, "accountNo='"
							+ String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");
				}
				break;

			default:
				break;
			}
		}
	}

	private void loadPatientInfo(String patientAccountNo) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("patientAccountNo", patientAccountNo);
		map.put("fromAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				  "https://m.gateway-host.example/gateway/getPatientV3.action", map, this);
	}

	/**
	 * Example: "  note  " becomes "note"; a text that UtilString.isBlank rejects is stored as "".
	 */
	private void submit() {
		memo = memoET.getText().toString().trim();
		if (UtilString.isBlank(memo)) {
			memo = "";
		}

		existDialog = new DialogSelect(context, "确定更新患者备注吗？", "", "确定", "取消",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							loadingDialog.show();
							// Only confirm shows the loading dialog and starts the request; cancel
							// just closes the dialog.
							new UpdatePriceThread().start();
							break;

						default:
							break;
						}

					}
				});
		existDialog.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus(); // 返回当前拥有焦点的视图
			if (v != null && isShouldHideKeyboard(v, ev)) {
				// 隐藏键盘
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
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
	 * Runs the blocking synPost off the main thread, where Android forbids network calls.
	 */
	private class UpdatePriceThread extends Thread {
		@Override
		public void run() {
			String errorMsg = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", doctorAccountNo);
				map.put("patientAccountNo", patientAccountNo);
				// Trimmed again, with an empty string when memo is null.
				map.put("memo", memo != null ? memo.trim() : "");

				String result = WebRequestUtils
						.getInstance(getApplicationContext()).synPost(
								"https://m.gateway-host.example/gateway/updateDoctorPatientMemo.action",
								map);
				if (result != null) {
					Log.e("收到添加患者返回值", result);
					JSONObject rtnjson = new JSONObject(result);
					if (rtnjson.has("errorCode")) {
						if (rtnjson.getString("errorCode") != null
								&& rtnjson.getString("errorCode").equals("ACK")) {
							handler.sendEmptyMessage(SUCCESS);
							// Returning here skips the ERROR message below.
							return;
						} else {
							if (rtnjson.has("message")) {
								errorMsg = rtnjson.getString("message");
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A request or parsing failure replaces the error text with a network error
				// message.
				errorMsg = "网络异常，请稍后重试。";
			}
			// A response without errorCode or message sends an empty string as the toast text.
			Message msg = handler.obtainMessage(ERROR);
			msg.obj = errorMsg;
			msg.sendToTarget();
			super.run();

		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onSuccess(String requestUrl, String result) {

		String errorCode;
		String errorMsg = "";
		try {
			JSONObject resultObj = new JSONObject(result);
			errorCode = resultObj.getString("errorCode");
			if (TextUtils.equals(requestUrl,
					"https://m.gateway-host.example/gateway/getPatientV3.action")) {
				Gson gson = new Gson();
				Result rt = gson.fromJson(result, Result.class);
				if (rt != null) {
					if (rt.getErrorCode() != null) {
						errorCode = rt.getErrorCode();
						if ("ACK".equals(errorCode)) {
							patient = gson.fromJson(result,
									Patient.class);
							if (patient == null)
								return;

						}
					}
				}

			}
		} catch (JSONException e) {
			errorMsg = "网络异常，请稍后再试";
			e.printStackTrace();
		}

		String msg = "请求失败，请稍后重试";
		if (!TextUtils.isEmpty(errorMsg)) {
			msg = errorMsg;
		}
		// Code 3 matches no case in MyHandler, so handling it only hides the loading dialog.
		Message errorMessage = handler.obtainMessage(3);
		errorMessage.getData().putString("errorMsg", msg);
		handler.sendMessage(errorMessage);
	}

	@Override
	public void onFailure(String error) {

	}

}
