/*
 * Lets the user pick one or more patient groups and hands the picks back to the calling screen as
 * JSON. Groups already chosen arrive in the "userJson" extra and are marked in flagMap under their
 * group name with the value 2. onCreate shows a loading dialog and starts getGroupThread, which
 * posts the doctor's account number to the server; the raw reply returns to the main thread
 * through MyHandler, where afterLoadDataSuccess fills list and asks for a redraw. Taps on rows add
 * or remove flagMap entries, and the save button turns the marked groups into the result intent.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.doctor.adapter.GroupSelectAdapter;
import com.cyvonor.model.PatientGroup;
import com.cyvonor.model.Result;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择推送人-选择分组
 */
public class PatientEducationSelectGroupActivity extends BaseActivity {
	/**
	 * Groups loaded from the server, in server order; it is cleared and refilled in place rather
	 * than reassigned, so the adapter built in initView keeps showing the current rows.
	 */
	private List<PatientGroup> list;
	/**
	 * Group name mapped to 2 for every selected group; it holds both the preselection from the
	 * caller and later taps.
	 */
	private HashMap<String, Integer> flagMap;
	@ViewInject(id = R.id.lv_reward)
	private ListView mListView;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView mAddIV;

	private Context context;

	private SharedPreferences sharedata;
	private String mAccountNo;
	private ArrayList<PatientGroup> addedList;
	private GroupSelectAdapter mAdapter;
	private MyHandler handler;

	private String userJson;
	private String userType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_patient_education_select_group);
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		addedList = new ArrayList<PatientGroup>();
		flagMap = new HashMap<String, Integer>();

		Intent intent = getIntent();
		userType = intent.getStringExtra("userType");
		userJson = intent.getStringExtra("userJson");
		// A malformed userJson only loses the preselection; the screen still loads its groups.
		if (!UtilString.isBlank(userJson)) {
			try {
				JSONObject object = new JSONObject(userJson);
				if (object.has("groups")) {
					JSONArray array = object.getJSONArray("groups");
					if(array!=null && array.length()>0){
						for(int i=0;i<array.length();i++){
							flagMap.put(array.getJSONObject(i).getString("groupName"), 2);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		list = new ArrayList<PatientGroup>();
		initView();
		// MyHandler hides this dialog on any message it receives, including the failure code 0.
		showLoadingDialog();
		new getGroupThread().start();
	}

	private void initView() {
		mAdapter = new GroupSelectAdapter(context, list, flagMap);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View root, int position, long arg3) {
				ImageView checkIconIV = root.findViewById(R.id.check_icon_iv);
				// Selection is keyed by group name, so two groups with the same name are checked
				// and unchecked together.
				PatientGroup group = (PatientGroup) parent.getItemAtPosition(position);
				String groupName = group.getGroupName();
				if (!mAdapter.getMap().containsKey(groupName)) {//之前选项未包含。加入缓存列表。图片切换为选中图片
					mAdapter.getMap().put(groupName, 2);
					checkIconIV.setImageResource(R.drawable.icon_gou3x);
				} else if (mAdapter.getMap().get(groupName) == 2) {//之前已经包含这个项目，从缓存里删除它，图标切换为未选中
					mAdapter.getMap().remove(groupName);
					checkIconIV.setImageResource(R.drawable.unselected);
				}
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.save_tv:
			addedList.clear();
			// Only groups present in the loaded list are returned, so a preselected name the
			// server no longer lists is dropped. If nothing is marked, save does nothing and the
			// screen stays open.
			for(PatientGroup group:list){
				if(flagMap.containsKey(group.getGroupName())){
					addedList.add(group);
				}
			}
			if (addedList.size() > 0) {
				Intent intent = new Intent();
				try {
					JSONObject object = new JSONObject();
					object.put("userType", "group");
					JSONArray array = new JSONArray();
					for (PatientGroup group : addedList) {
						JSONObject mro = new JSONObject();
						mro.put("groupId", group.getGroupId());
						mro.put("groupName", group.getGroupName());
						array.put(mro);
					}
					object.put("groups", array);
					intent.putExtra("userJson", object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On a JSONException the result is still sent, but without a userJson extra.
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread through message 5. Rows are read only when errorCode is "ACK": each
	 * "tags" entry maps tagId, tagName and patientNum to groupId, groupName and number. A missing
	 * key stops the loop but keeps the rows added before it.
	 */
	private void afterLoadDataSuccess(String resultJsonStr) {
		try {
			Log.e("收到医生分组列表", resultJsonStr);
			Result result = new Gson().fromJson(resultJsonStr, Result.class);
			if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
				try {
					JSONObject jsonObject = new JSONObject(resultJsonStr);
					JSONArray array = jsonObject.getJSONArray("tags");
					synchronized (list) {
						list.clear();
						for (int i = 0; i < array.length(); i++) {
							JSONObject mro = array.getJSONObject(i);
							PatientGroup data = new PatientGroup();
							data.setGroupId(mro.getString("tagId"));
							data.setGroupName(mro.getString("tagName"));
							data.setNumber(mro.getString("patientNum"));
							list.add(data);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The redraw request is sent even after a parse error, so a partly filled list is
				// still shown.
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
		}
	}
	
	private void refreshListView(){
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a closed
	 * screen alive, and messages that arrive after it is collected are ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientEducationSelectGroupActivity> mActivity;

		MyHandler(PatientEducationSelectGroupActivity activity) {
			mActivity = new WeakReference<PatientEducationSelectGroupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PatientEducationSelectGroupActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Done before the switch, so every message code, including 0 from a failed request,
			// ends the loading state.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				activity.refreshListView();
				break;
			case 5:
				activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			}
		}
	}

	/**
	 * Runs the blocking POST off the main thread and passes the raw reply back in the message
	 * Bundle, so parsing and list changes happen on the main thread. Any exception sends code 0
	 * instead.
	 */
	private class getGroupThread extends Thread {
		@Override
		public void run() {
			String resultJsonStr;
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.doctor-app.example/gateway/getDoctorPatientTagNum.action", params);
				Message message = handler.obtainMessage(5);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
				super.run();
			}
		}
	}
}
