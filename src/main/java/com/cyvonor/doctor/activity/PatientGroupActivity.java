/*
 * Shows the doctor's patient groups (tags) fetched from a gateway, with search by name, opening or
 * adding a group, and swipe-to-delete. Network calls run on plain threads that post the raw reply
 * to the handler. Message 5 parses it into mList on the main thread, and message 1 refreshes the
 * adapter and caches the full list in a local FinalDb table keyed by the doctor's account. The
 * search text in tagName is shared between the text watcher and getGroupThread, which reads it
 * when it runs. mList is the same object the adapter holds, so it is cleared and refilled in place
 * rather than replaced.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.PatientGroupAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.PatientGroup;
import com.cyvonor.model.Result;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientGroupActivity extends BaseActivity {

	@ViewInject(id = R.id.add_group_iv, click = "click")
	private RelativeLayout mAddIV;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;

	@ViewInject(id = R.id.listview)
	private SwipeListView mGroupListView;

	@ViewInject(id = R.id.divider)
	private ImageView mDivider;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(click = "click", id = R.id.tv_continue_search)
	private TextView continueSearchTV;
	@ViewInject(id = R.id.rl_empty)
	private RelativeLayout rlEmpty;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	private TextWatcher watcher0;
	/**
	 * Null before the first edit. Blank means no filter, which also turns on caching in message 1.
	 */
	private String tagName;
	private PatientGroupAdapter mAdapter;

	/**
	 * Shared with the adapter. Positions from the list callbacks index straight into it, so it
	 * must match what the list shows.
	 */
	private List<PatientGroup> mList;
	private String mAccountNo;
	private FinalDb finalDb;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				mAdapter.notifyDataSetChanged();
				// The local copy is replaced only when the whole list (no search text) is
				// non-empty, so a search or an empty or failed load leaves the stored groups in
				// place.
				if (mList.size() == 0) {
					mDivider.setVisibility(View.VISIBLE);
				} else {
					mDivider.setVisibility(View.GONE);
					// 保存分组数据
					if (UtilString.isBlank(tagName)) {
						try {
							// 先删除原有数据
							finalDb.deleteByWhere(PatientGroup.class,
									"doctorAccountNo='" + escapeSqlValue(mAccountNo) + "'");
							// 保存新获取的求数据
							for (PatientGroup group : mList) {
								// The parsed groups carry no account number, so it is set here to
								// make the delete above find them next time.
								group.setDoctorAccountNo(mAccountNo);
								finalDb.save(group);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 5:
				// Clears the flag set before the first load once its reply arrives, failed or not,
				// so later returns from the members screen may reload.
				isUpdating = false;
				afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 7:
				Toast.makeText(PatientGroupActivity.this, "删除分组成功",
						Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Boxed, but assigned in onCreate before any result can arrive, so the unboxing in
	 * onActivityResult always meets a value.
	 */
	private Boolean isUpdating;

	// Doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSqlValue(String value) {
		// For example, O'Neil becomes O''Neil. Null passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_group);

		SharedPreferences sharedata = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");

		finalDb = FinalDb.create(MyApplication.getInstance(),
				"ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());

		mList = new ArrayList<PatientGroup>();
		mAdapter = new PatientGroupAdapter(this, mList);
		mGroupListView.setAdapter(mAdapter);
		mGroupListView.setEmptyView(rlEmpty);

		// 设置右侧item的点击监听
		mAdapter.setRightItemClickListener(new PatientGroupAdapter.onRightItemClickListener() {

			@Override
			public void onRightItemClick(View v, int position) {
				final PatientGroup patientGroup = mList.get(position);
				if (patientGroup != null) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							finalDb.deleteByWhere(PatientGroup.class,
									"doctorAccountNo='"
											+ escapeSqlValue(patientGroup.getGroupName()) + "'");
							super.run();
							List<PatientGroup> patientGroupList1 = finalDb
									.findAllByWhere(
											PatientGroup.class,
											"doctorAccountNo='"
													+ escapeSqlValue(patientGroup
															.getGroupName())
													+ "'");
							Log.e("list", patientGroupList1.size() + "===");
						}
					};
					thread.start();
					// The server delete runs in the background. Meanwhile the row leaves the view
					// and mList at once; message 7 only reports success and refreshes.
					new DeleteGroupThread(patientGroup.getGroupName()).start();
					mGroupListView.deleteItem((View) v.getParent());
					// Removed right after deleteItem while position still refers to this group. No
					// refresh runs until message 7.
					mList.remove(position);
				}
			}
		});

		mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PatientGroup patientGroup = mList.get(position);

				Intent intent = new Intent();
				intent.setClass(PatientGroupActivity.this,
						PatientGroupMembersActivity.class);
				intent.putExtra("groupName", patientGroup.getGroupName());
				// Request code 1. Any RESULT_OK coming back triggers a reload in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		/* 搜索条的输入事件 */
		watcher0 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Each edit clears the list right away and starts a new search with the trimmed,
			// upper-cased text. Empty text loads the whole list again. Several searches can be in
			// flight at once and the last one to finish wins.
			@Override
			public void afterTextChanged(Editable s) {
				mList.clear();
				mAdapter.notifyDataSetChanged();
				tagName = s.toString().trim().toUpperCase();
				new getGroupThread().start();
			}
		};

		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The cancel and continue buttons show only while the search field has focus.
				if (hasFocus) {
					continueSearchTV.setVisibility(View.VISIBLE);
					cancelSearchTV.setVisibility(View.VISIBLE);
				} else {
					continueSearchTV.setVisibility(View.GONE);
					cancelSearchTV.setVisibility(View.GONE);
				}
			}
		});

		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isSearched = false;
				// Searching already starts on each edit through the watcher, so the search key
				// only hides the keyboard. Returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					// 隐藏键盘
					hideSoftKeyboard();
					isSearched = true;
				}
				return isSearched;
			}
		});
		mSearchET.addTextChangedListener(watcher0);
		// Stays true until the first reply reaches message 5.
		isUpdating = true;
		new getGroupThread().start();
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Reloads after the members screen reports a change, but not while the first load is
			// still pending, which avoids a second identical request. The request code is not
			// checked.
			if (!isUpdating)
				new getGroupThread().start();
		}
	};

	/**
	 * Any reply whose errorCode is not "ACK", or that Gson cannot parse, is dropped by the outer
	 * catch, and mList stays as it was. A JSON error inside the loop keeps the groups parsed so
	 * far and still sends message 1.
	 */
	private void afterLoadDataSuccess(String jsonStr) {
		try {
			Log.e("收到医生分组列表", jsonStr);
			Gson gson = new Gson();
			// Gson is used only to read errorCode; the "tags" array is read with org.json from the
			// same string.
			Result result = gson.fromJson(jsonStr, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(jsonStr);
					JSONArray PatientGroupArray = jsonObj
							.getJSONArray("tags");
					synchronized (mList) {
						mList.clear();
						PatientGroup patientGroup = null;
						for (int i = 0; i < PatientGroupArray.length(); i++) {
							JSONObject object = PatientGroupArray
									.getJSONObject(i);
							patientGroup = new PatientGroup();
							// Each tag object needs both "tagName" and "patientNum". Either one
							// missing throws and ends the loop at that entry.
							patientGroup.setGroupName(object
									.getString("tagName"));
							patientGroup.setNumber(object
									.getString("patientNum"));
							mList.add(patientGroup);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This already runs on the main thread, so message 1 refreshes the adapter on the
				// next turn of the loop.
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.add_group_iv:
			Intent intent = new Intent();
			// Opened without a "groupName" extra, which is how it differs from opening an existing
			// group.
			intent.setClass(this, PatientGroupMembersActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.toback:
			finish();
			break;
		}
	}

	private class DeleteGroupThread extends Thread {
		private String groupName;

		public DeleteGroupThread(String groupName) {
			this.groupName = groupName;
		}

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("tagName", groupName);
				Log.e(mAccountNo, groupName);
				// Blocking post, which is why it runs on this thread rather than the main one.
				String resultJSon = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic-gateway.example/gateway/delPatientTag.action",
						params);
				Log.e("删除分组返回值", resultJSon);
				Gson gson = new Gson();
				Result result = gson.fromJson(resultJSon, Result.class);
				// Only an "ACK" reply sends message 7. Other replies and exceptions are just
				// logged, and the row already removed locally stays gone.
				if (result != null && result.getErrorCode() != null
						&& "ACK".equals(result.getErrorCode())) {
					handler.sendEmptyMessage(7);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	private class getGroupThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				// Read when the thread runs, not when it was started, so a quick later edit can
				// change the text sent. On the first load it is null.
				params.put("tagName", tagName);
				String resultJSon = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic-gateway.example/gateway/getDoctorPatientTagNum.action",
						params);
				// A null reply or an exception posts no message, so message 5 never runs for this
				// request.
				if (resultJSon != null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJSon);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
