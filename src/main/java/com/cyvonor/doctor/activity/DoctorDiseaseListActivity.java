/*
 * Shows a doctor's diagnoses fetched from the server and lets the rows be reordered by dragging or
 * deleted, either from a long-press menu or by the list's remove gesture; new diagnoses are added
 * on a separate screen. Each request is an asynchronous post whose result reaches onSuccess or
 * onFailure, which forwards the body to MyHandler under a message code; the handler then calls the
 * matching after* method on the activity. The fields doctorDiseaseId and seq are shared inputs
 * that must be set just before deleteDoctorDisease or updateGroupSeq reads them.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.adapter.DragListViewAdapter;
import com.cyvonor.model.DslvVO;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诊断列表页面
 */
public class DoctorDiseaseListActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.title_tv)
	private TitleTextView titleTV;
	@ViewInject(click = "click", id = R.id.tv_add)
	private TextView addTV;
	@ViewInject(click = "click", id = R.id.rl_save)
	private RelativeLayout saveRL;
	private Context context;
	private MyHandler handler; // 处理子线程发来的信息
	private SharedPreferences sharedata;// 本地存储器
	private String fromActivity;
	private String doctorAccountNo;
	private String content;
	private String doctorDiseaseId; // 诊断Id
	private String seq; // 序号
	@ViewInject(id = R.id.et_content)
	private EditText mEditText;
	private DialogSelect dialog;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private ArrayList<OptionVO> groupList = new ArrayList<OptionVO>();
	private DragListViewAdapter mFollowAdapter;
	private DragSortListView followListView;

	private ArrayList<DslvVO> followList = new ArrayList<DslvVO>();
	/**
	 * Sort-mode flag: "Y" means rows can be dragged and the save button is shown; empty means off.
	 * Each row parsed from the server copies this value into its sortable field, so a reload keeps
	 * the current mode.
	 */
	private String listEditable = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_list_doctor_disease);
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// A missing extra yields null, which is replaced by "" so the equals check below cannot
		// throw.
		listEditable = getIntent().getStringExtra("listEditable");
		if (listEditable == null) {
			listEditable = "";
		}
		if (listEditable.equals("Y")) {
			saveRL.setVisibility(View.VISIBLE);
		}
		// The request starts before the adapter exists. The response is posted to a Handler
		// created on this thread, so afterGetGroupSuccess runs only after onCreate has returned
		// and the adapter is set up.
		getDoctorDiseaseList();
		followListView = findViewById(R.id.follow_list);
		followListView.setDropListener(onDrop);
		followListView.setRemoveListener(onRemove);
		mFollowAdapter = new DragListViewAdapter(context, followList);
		followListView.setAdapter(mFollowAdapter);
		followListView.setDragEnabled(true);
		registerForContextMenu(followListView);
		// The tip flag is keyed per account, so each doctor who logs in on this device sees the
		// tip until they confirm it.
		String tipsFlag = sharedata.getString("tips_doctor_disease_" + doctorAccountNo, "");
		if(UtilString.isBlank(tipsFlag)){
			showDelSortTips("长按诊断名可以排序或删除");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// instanceof is false only for a null row, so the menu is built for every non-null row and
		// left empty for a null one.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		DslvVO vo = followList.get(info.position);
		boolean deleteable = false;
		if (vo instanceof DslvVO) {
			deleteable = true;
		}
		if (deleteable) {
			menu.add(0, 1, 0, "排序");
			menu.add(0, 2, 0, "删除");
		}
	}

	private void gotoSortList() {
		for (DslvVO vo : followList) {
			vo.sortable = "Y";
		}
		listEditable = "Y";
		mFollowAdapter.notifyDataSetChanged();
		saveRL.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		DslvVO vo = followList.get(info.position);
		// Item ids 1 and 2 are the ids given to menu.add in onCreateContextMenu.
		switch (item.getItemId()) {
			case 1: // 进入顺序调整
				gotoSortList();
				break;
			case 2: // 删除
				if (vo != null) {
					// Stores the id in the shared field because deleteDoctorDisease reads it from
					// there rather than taking a parameter.
					doctorDiseaseId = vo.objectId;
					deleteDoctorDisease();
				}
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 点击事件回调
	 *
	 * @param view 控件
	 */
	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.tv_add:
				Intent intent = new Intent(this, DoctorDiagnosisAddActivity.class);
				startActivityForResult(intent, 3);
				break;
			case R.id.rl_save:
				// Saving only leaves sort mode on screen. Each drop has already sent its new
				// position to the server, so nothing is posted here.
				if (!UtilString.isBlank(listEditable)) {
					listEditable = "";
					for (DslvVO vo : followList) {
						vo.sortable = "";
					}
					mFollowAdapter.notifyDataSetChanged();
					saveRL.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request code 3 is the one used for the add screen, so the list is reloaded only
			// after an add that returned RESULT_OK.
			if (requestCode == 3) {
				getDoctorDiseaseList();
			}
		}
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A drop in place sends no request. Otherwise the row is moved locally first and then
			// only the moved row's new position is sent, one-based: dragging from index 0 to index
			// 2 sends seq "3".
			if (from != to) {
				DslvVO item = mFollowAdapter.getItem(from);
				// 先移除
				mFollowAdapter.remove(from);
				// 再插入
				mFollowAdapter.insert(item, to);
				doctorDiseaseId = item.objectId;
				seq = (to + 1) + "";
				updateGroupSeq();
			}
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Reads the row by position and deletes it on the server; the list is then reloaded
			// from the server after the reply.
			DslvVO item = mFollowAdapter.getItem(which);
			doctorDiseaseId = item.objectId;
			deleteDoctorDisease();
		}
	};

	private void deleteDoctorDisease() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("doctorDiseaseId", doctorDiseaseId);
		param.put("fromAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/delDoctorDiseaseGood.action", param, this);
	}

	private void updateGroupSeq() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("fromAccountNo", doctorAccountNo);
		param.put("doctorDiseaseId", doctorDiseaseId);
		param.put("seq", seq);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/updateDoctorDiseaseSeq.action", param, this);
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onSuccess(String url, String values) {
		// Each known URL maps to a message code that MyHandler switches on, with the body carried
		// in the message bundle under "resultJsonStr". Code 3 has no case in the handler, so that
		// message only hides the loading dialog.
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/addDoctorMsgTemplates.action")) {
			Message msgSuccess = handler.obtainMessage(3);
			Bundle data = msgSuccess.getData();
			data.putString("resultJsonStr", values);
			handler.sendMessage(msgSuccess);
		} else if (url.equals("https://m.clinic.example/gateway/delDoctorDiseaseGood.action")) {
			Message msgSuccess = handler.obtainMessage(4);
			Bundle data = msgSuccess.getData();
			data.putString("resultJsonStr", values);
			handler.sendMessage(msgSuccess);
		} else if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorDiseaseList.action")) {
			Message msgSuccess = handler.obtainMessage(5);
			Bundle data = msgSuccess.getData();
			data.putString("resultJsonStr", values);
			handler.sendMessage(msgSuccess);
		} else if (TextUtils.equals(url, "https://m.clinic.example/gateway/updateDoctorDiseaseSeq.action")) {
			Message msgSuccess = handler.obtainMessage(7);
			Bundle data = msgSuccess.getData();
			data.putString("resultJsonStr", values);
			handler.sendMessage(msgSuccess);
		}
	}

	@Override
	public void onFailure(String values) {
		// Code 2 makes the handler show a network-error toast on the handler's thread.
		handler.sendEmptyMessage(2);
		// A failed delete or reorder reloads the list, as a refused one does, so the rows match
		// the server again.
		if (!TextUtils.equals(values, "https://m.clinic.example/gateway/getDoctorDiseaseList.action")) {
			getDoctorDiseaseList();
		}
	}

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep it alive; once the
	 * activity has been collected, incoming messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorDiseaseListActivity> mActivity;

		MyHandler(DoctorDiseaseListActivity activity) {
			mActivity = new WeakReference<DoctorDiseaseListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final DoctorDiseaseListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The loading dialog is hidden for every message, including codes that have no case
			// below.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				case 2: // 网络异常
					Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
					break;
				case 5: // 获取列表返回
					theActivity.afterGetGroupSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 4:// 删除返回
					theActivity.afterDelSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 7:// 修改顺序返回
					theActivity.afterUpdateSeqSuccess(msg.getData().getString("resultJsonStr"));
					break;
				default:
					break;
			}
		}
	}

	private void afterGetGroupSuccess(String json) {
		// Clears the list before parsing so a reload replaces the rows instead of appending to
		// them.
		followList.clear();
		try {
			JSONObject dataJson = new JSONObject(json);
			if (dataJson.has("diseases")) {
				JSONArray gArray = dataJson.getJSONArray("diseases");
				for (int i = 0; i < gArray.length(); i++) {
					JSONObject gObject = gArray.getJSONObject(i);
					String diseaseName = gObject.getString("diseaseName");
					String doctorDiseaseId = gObject
							.getString("doctorDiseaseId");
					DslvVO vo = new DslvVO();
					vo.objectId = doctorDiseaseId;
					vo.name = diseaseName;
					// Row seq is zero-based here, while the value sent on a drop is one-based.
					vo.seq = i;
					vo.sortable = listEditable;
					followList.add(vo);
				}
			}
			mFollowAdapter.notifyDataSetChanged();
			resetListViewHeightLayout(followListView, mFollowAdapter, 80);
		} catch (Exception e) {
			mFollowAdapter.notifyDataSetChanged();
			resetListViewHeightLayout(followListView, mFollowAdapter, 80);
			showError("获取列表失败");
		}
	}

	private void afterDelSuccess(String json) {
		String errorMsg = "删除失败";
		boolean isSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// The call succeeded only when errorCode equals "ACK". Otherwise the server's errorMsg
			// is shown, and if the body cannot be parsed the default "删除失败" is kept.
			isSuccess = TextUtils.equals("ACK", jsonObject.getString("errorCode"));
			if (isSuccess) {
				// On success the list is reloaded so the rows match the server, whatever moved
				// since the request. The id is then cleared for the next delete.
				getDoctorDiseaseList();
				doctorDiseaseId = "";
				Toast.makeText(context, "删除成功",Toast.LENGTH_SHORT).show(); //显示toast信息
				return;
			} else {
				errorMsg = jsonObject.getString("errorMsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Both a refused reply and an unparseable one reload the list, so the rows shown match the
		// server again.
		getDoctorDiseaseList();
		showError(errorMsg);
	}

	private void afterUpdateSeqSuccess(String json) {
		String errorMsg = "更新失败";
		boolean isSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(json);
			isSuccess = TextUtils.equals("ACK", jsonObject.getString("errorCode"));
			if (isSuccess) {
				// No reload on success, because the row was already moved locally in the drop
				// listener.
				return;
			} else {
				errorMsg = jsonObject.getString("errorMsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On failure the list is reloaded from the server, which undoes the local move made by the
		// drop.
		getDoctorDiseaseList();
		showError(errorMsg);
	}

	private void showError(String msg) {
		// showError and showDelSortTips share forceDialog, so a newer dialog replaces the
		// reference and onDestroy dismisses only the latest one.
		forceDialog = new DialogMsgOpt(context, msg, "知道了", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						break;
					default:
						break;
				}
			}
		});
		forceDialog.show();
	}

	private void showDelSortTips(String msg) {
		forceDialog = new DialogMsgOpt(context, msg, "知道了", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm_btn: // 记录提示已显示
						forceDialog.dismiss();
						// The flag is written only when the confirm button is pressed, so closing
						// the tip any other way shows it again on the next visit. commit writes
						// synchronously.
						sharedata.edit().putString("tips_doctor_disease_"+doctorAccountNo, "Y").commit();
						break;
					default:
						break;
				}
			}
		});
		forceDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing so it does not outlive the activity's window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	private void getDoctorDiseaseList() {
		Map<String, String> param = new HashMap<String, String>();
		// The list is requested by account number only, taken from the stored login name.
		param.put("fromAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/getDoctorDiseaseList.action", param, this);
	}

}
