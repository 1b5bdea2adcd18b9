/*
 * Shows a doctor's drug grouping tags in a drag-sortable list and lets the user add, rename,
 * delete and reorder them on the server. Each request is an asynchronous POST with this activity
 * as the callback. onSuccess maps the request URL to a MyHandler message code, and the handler
 * calls the matching after* method. Successful add, rename, delete and reorder responses set
 * updateCatalog to "Y" and reload the whole list with getDrugEfficacys. The back button returns
 * updateCatalog to the caller. Shared fields such as efficacyId, tagName, seq and deletedPos carry
 * the target of a user action into the request and its response handler, so they always hold only
 * the latest action's values.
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
import com.cyvonor.view.DialogInput;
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
 * 药品分组管理
 */
public class DrugEfficacyListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	/**
	 * The activity itself, used as the Context for dialogs, toasts and the adapter.
	 */
	private Context context;
	@ViewInject(id = R.id.empty_tv)
	private TextView emptyTV;
	@ViewInject(id = R.id.title_tv)
	private TitleTextView titleTV;
	@ViewInject(id = R.id.rl_tips)
	private RelativeLayout tipsRL;
	@ViewInject(click = "click", id = R.id.rl_save)
	private RelativeLayout saveRL;
	@ViewInject(id = R.id.tv_save)
	private TextView saveTV;

	@ViewInject(click = "click", id = R.id.tv_add_drug_tag)
	private TextView addTagTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;

	@ViewInject(id = R.id.et_content)
	private EditText mEditText;

	/**
	 * Chooses what the input dialog's confirm does: true (set from the context menu's rename)
	 * sends a rename, false (set by the add button) sends an add.
	 */
	private boolean isUpdate = false;
	private DialogInput dialogInput;
	private SharedPreferences sharedata;
	private MyHandler handler;
	/**
	 * Read from the "loginname" preference, defaulting to empty. It is sent as fromAccountNo with
	 * every request and also forms part of the one-time tips preference key.
	 */
	private String doctorAccountNo;
	/**
	 * Holds the last non-blank name confirmed in the input dialog, used by both the add and rename
	 * requests.
	 */
	private String tagName = "";
	private ArrayList<OptionVO> groupList = new ArrayList<>();
	private DragSortListView followListView;
	private DragListViewAdapter mFollowAdapter;
	private DialogSelect existDialog;
	private DialogSelect dialog;
	/**
	 * Row position to remove locally once a delete is acknowledged; null means no local removal,
	 * and it is reset to null after each acknowledged delete.
	 */
	private Integer deletedPos = null;
	/**
	 * Backing rows handed to the adapter at creation; afterGetSuccess clears and refills this
	 * list, then notifies the adapter.
	 */
	private ArrayList<DslvVO> followList = new ArrayList<DslvVO>();

	/**
	 * Id of the tag targeted by the pending rename, delete or reorder. It is set to the new id
	 * after an acknowledged add and cleared after an acknowledged delete.
	 */
	private String efficacyId; //选中的
	/**
	 * Empty means normal mode and "Y" means sort mode; the value is copied into every row's
	 * sortable field.
	 */
	private String listEditable = ""; //是否可排序
	private String drugId = "";
	/**
	 * One-based target position sent with a reorder, e.g. a drop at index 0 sends "1".
	 */
	private String seq; //默认从1开始排序
	private String content;
	private DialogMsgOpt forceDialog;
	private String fromActivity;
	/**
	 * Used only by bindingDrugTag and afterBindingSuccess; it starts empty and is null-guarded
	 * when sent.
	 */
	private String efficacyIdStr = "";
	private String bindOpt = "";
	/**
	 * Becomes "Y" after any acknowledged add, rename, delete or reorder and is returned to the
	 * caller as the "updateCatalog" extra.
	 */
	private String updateCatalog = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.activity_list_drug_efficacy);

		handler = new MyHandler(this);
		// The "data" preferences file holds both the login name and the per-account tips flag.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		followListView = findViewById(R.id.follow_list);
		followListView.setDropListener(onDrop);
		followListView.setRemoveListener(onRemove);
		followListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
			}
		});

		mFollowAdapter = new DragListViewAdapter(context, followList);
		followListView.setAdapter(mFollowAdapter);
		followListView.setDragEnabled(true);
		registerForContextMenu(followListView);

		// The hint shows until it is confirmed once per account, because the key includes the
		// account number and confirming writes "Y" under it.
		String tips = sharedata.getString("tips_doctor_drug_tag_"+doctorAccountNo,"");
		if(UtilString.isBlank(tips)){
			showDelSortTips("长按名称可以改名或删除");
		}

		// May be null if the extra is absent; the requests that send it substitute an empty
		// string.
		drugId = getIntent().getStringExtra("drugId");

		// The label is set before loading so the button already matches the initial normal mode
		// when the list arrives.
		initSortBtn();
		getDrugEfficacys();
	}

	/**
	 * Shows the sort label while listEditable is empty and the confirm label in sort mode. It must
	 * be called after every change of listEditable, which click does.
	 */
	private void initSortBtn(){
		if(listEditable.equals("")){
			saveTV.setText("排序");
		} else {
			saveTV.setText("确定");
		}
	}


	/**
	 * Only the confirm button dismisses the hint and stores the flag; clicks on any other view are
	 * ignored.
	 */
	private void showDelSortTips(String content){
		forceDialog = new DialogMsgOpt(context, content, "知道了",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								// commit writes synchronously, so the flag is stored before the
								// dialog is gone.
								sharedata.edit().putString("tips_doctor_drug_tag_"+doctorAccountNo,"Y").commit();
								break;
							default:
								break;
						}
					}
				});
		forceDialog.show();
	}



	/**
	 * Adds delete (item id 1) and rename (item id 2) for the long-pressed row;
	 * onContextItemSelected switches on these same ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		DslvVO vo = followList.get(info.position);
		if (vo instanceof DslvVO){
			menu.add(0, 1, 0, "删除");
			menu.add(0, 2, 0, "改名");
		}
	}


	/**
	 * Marks every row sortable and enters sort mode; the caller then refreshes the button label.
	 */
	private void gotoSortList(){
		for(DslvVO vo: followList){
			vo.sortable = "Y";
		}
		listEditable = "Y";
		mFollowAdapter.notifyDataSetChanged();
	}

	/**
	 * Both actions record the row's objectId in efficacyId before the request builders read it.
	 * Delete also records the position for local removal and goes straight to the delete request.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		DslvVO member = followList.get(menuInfo.position);
		switch (item.getItemId()) {
			//删除
			case 1:
				if (member != null) {
					efficacyId = member.objectId;
					deletedPos = menuInfo.position;
					confirmDelTag();
				}
				break;
			// 改名
			case 2:
				if (member != null) {
					efficacyId = member.objectId;
					isUpdate = true;
					showNameInputDialog("修改分类名称", member.getName());
				}
				break;
		}
		return super.onContextItemSelected(item);
	}

	private void confirmDelTag(){
		deleteDoctorDrugTagById();
	}

	/**
	 * Bound through the ViewInject click attribute for the save, back and add views.
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.rl_save:
				if(UtilString.isBlank(listEditable)){ //进入排序
					gotoSortList();
				} else {
					// Leaving sort mode only clears flags locally, because each drop has already
					// sent its own reorder request.
					listEditable = "";
					for(DslvVO vo: followList){
						vo.sortable = "";
					}

					mFollowAdapter.notifyDataSetChanged();
				}

				initSortBtn();
				break;

			case R.id.toback:
				checkBindedWhenFinish();
				break;
			case R.id.tv_add_drug_tag:
				isUpdate = false;
				showNameInputDialog("分类名称", "");
				break;
			default:
				break;
		}
	}

	/**
	 * A blank name keeps the dialog open with a toast. A non-blank name fires the add or rename
	 * request and then dismisses the dialog.
	 */
	private void showNameInputDialog(String title, String content){
		dialogInput = new DialogInput(context, title, content,
				null, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm:
						tagName = dialogInput.getContent();
						if(UtilString.isNotBlank(tagName)){
							if(isUpdate){
								updateDoctorDrugTag();
							} else {
								addDoctorDrugTag();
							}
							dialogInput.dismiss();
						} else {
							Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show();
						}
						break;
					case R.id.rl_cancel:
						dialogInput.dismiss();
						break;
				}
			}
		});
		dialogInput.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the new name. The response arrives as message 6, and afterAddSuccess reloads the list
	 * from it.
	 */
	private void addDoctorDrugTag(){
		if (TextUtils.isEmpty(tagName)) {
			Toast.makeText(this,"请填写分类名称", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> urlParams = new HashMap<>();
		urlParams.put("fromAccountNo", doctorAccountNo);
		urlParams.put("tagName", tagName);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.doctor-app.example/gateway/addDoctorDrugTag.action", urlParams,
				DrugEfficacyListActivity.this);
	}

	/**
	 * Renames the tag in efficacyId; its response arrives as message 3.
	 */
	private void updateDoctorDrugTag(){
		if (TextUtils.isEmpty(tagName)) {
			Toast.makeText(this,"请填写分类名称", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> urlParams = new HashMap<>();
		urlParams.put("fromAccountNo", doctorAccountNo);
		urlParams.put("tagName", tagName);
		urlParams.put("efficacyId", efficacyId);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.doctor-app.example/gateway/updateDoctorDrugTag.action", urlParams,
				DrugEfficacyListActivity.this);
	}

	/**
	 * Deletes the tag in efficacyId; its response arrives as message 4.
	 */
	private void deleteDoctorDrugTagById(){
		Map<String, String> urlParams = new HashMap<>();
		urlParams.put("efficacyId", efficacyId);
		urlParams.put("fromAccountNo", doctorAccountNo);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.doctor-app.example/gateway/delDoctorDrugTag.action", urlParams,
				DrugEfficacyListActivity.this);
	}

	/**
	 * Sends only the moved tag and its new one-based position, not the whole order; its response
	 * arrives as message 7.
	 */
	private void updateSeq(){
		Map<String, String> urlParams = new HashMap<>();
		urlParams.put("fromAccountNo", doctorAccountNo);
		urlParams.put("fromAccountType", "doctor");
		urlParams.put("efficacyId", efficacyId);
		urlParams.put("seq", seq);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.doctor-app.example/gateway/updateDoctorDrugTagSeq.action", urlParams,
				DrugEfficacyListActivity.this);
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {

			// Equal indices mean the row was not moved, so nothing is sent.
			if (from == to) {
				//不是拖动
			} else {
				// The row is moved in the adapter first so the list shows the new order before the
				// server replies. For example, dragging index 4 to index 1 reinserts it at 1 and
				// sends seq "2".
				DslvVO item = mFollowAdapter.getItem(from);
				mFollowAdapter.remove(from);
				mFollowAdapter.insert(item, to);
				efficacyId = item.objectId;
				seq = to+1+"";
				updateSeq();
			}
		}
	};

	/**
	 * A swipe or remove gesture deletes through the same request as the context menu. deletedPos
	 * is set just after the request is fired and is read later in afterDelSuccess, which runs from
	 * a handler message.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			DslvVO item = mFollowAdapter.getItem(which);
			efficacyId = item.objectId;
			deleteDoctorDrugTagById();
			deletedPos = which;
		}

	};

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onFailure(String strMsg) {
	}

	/**
	 * Matches the exact request URL to a message code (3 rename, 4 delete, 5 list, 6 add, 7
	 * reorder, 8 bind) and passes the raw body under "resultJsonStr"; other URLs are dropped.
	 */
	@Override
	public void onSuccess(String url, String result) {
		if(TextUtils.equals(url, "https://m.doctor-app.example/gateway/updateDoctorDrugTag.action")){
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		} else if(url.equals("https://m.doctor-app.example/gateway/delDoctorDrugTag.action")){
			Message msg = handler.obtainMessage(4);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		} else if(TextUtils.equals(url, "https://m.doctor-app.example/gateway/getDoctorDrugEfficacyTags.action")){
			Log.e("获取快捷回复", result);
			Message msg = handler.obtainMessage(5);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		} else if(TextUtils.equals(url, "https://m.doctor-app.example/gateway/addDoctorDrugTag.action")){
			Log.e("新增分组", result);
			Message msg = handler.obtainMessage(6);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		} else if(TextUtils.equals(url, "https://m.doctor-app.example/gateway/updateDoctorDrugTagSeq.action")){
			Message msg = handler.obtainMessage(7);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		} else if(TextUtils.equals(url, "https://m.doctor-app.example/gateway/bindDrugEfficacyTags.action")){
			Message msg = handler.obtainMessage(8);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Always finishes with RESULT_OK; the extra is empty or "Y" depending on whether anything
	 * changed.
	 */
	private void checkBindedWhenFinish(){
		Intent intent = new Intent();
		intent.putExtra("updateCatalog", updateCatalog);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * On any errorCode other than "ACK", toggles the selected flag of the row whose id equals
	 * efficacyIdStr: "Y" becomes "N", and null or any other value becomes "Y". A missing key or
	 * bad JSON shows the save-failed toast instead.
	 */
	private void afterBindingSuccess(String result){
		try{
			JSONObject resJson = new JSONObject(result);
			String errorCode = resJson.getString("errorCode");
			String errorMsg = resJson.getString("errorMsg");
			if(errorCode.equals("ACK")){
			} else {
				for(DslvVO vo: followList){
					if(vo.getObjectId().equals(efficacyIdStr)){
						if(vo.getSelected()!=null && vo.getSelected().equals("Y")){
							vo.setSelected("N");
						} else {
							vo.setSelected("Y");
						}
						break;
					}
				}
				mFollowAdapter.notifyDataSetChanged();
			}

		} catch(Exception e){
			Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The toast shows the server's errorMsg when it parses, otherwise the fallback. On "ACK" it
	 * keeps the new id from "result" and reloads.
	 */
	private void afterAddSuccess(String result){
		String errorMsg = "保存失败";
		try {
			JSONObject resJson = new JSONObject(result);
			String errorCode = resJson.getString("errorCode");
			errorMsg = resJson.getString("errorMsg");
			if(errorCode.equals("ACK")){
				efficacyId = resJson.getString(("result"));
				updateCatalog = "Y";
				getDrugEfficacys();
			}
		} catch(Exception e){
			errorMsg = "保存失败";
		}

		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clearing happens before parsing, so a body without "data" yields an empty list, shows the
	 * empty text and hides the sort button.
	 */
	private void afterGetSuccess(String result){
		followList.clear();

		try {
			Log.e("tag===",result);
			JSONObject resJson = new JSONObject(result);
			if (resJson.has("data")) {
				JSONArray array = resJson.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					String name = json.getString("name");
					String efficacyId = json.getString("efficacyId");
					String selected = json.getString("selected");

					DslvVO vo = new DslvVO();
					vo.objectId = efficacyId;
					vo.name = name;
					// seq is the zero-based index in the server's order.
					vo.seq = i;
					// Copying listEditable keeps rows draggable when a reload happens in sort
					// mode.
					vo.sortable = listEditable;
					vo.selected = selected;

					followList.add(vo);
				}
			}
			if(followList.size()>0){
				emptyTV.setVisibility(View.GONE);
				saveRL.setVisibility(View.VISIBLE);
			} else {
				emptyTV.setVisibility(View.VISIBLE);
				saveRL.setVisibility(View.GONE);
			}
			mFollowAdapter.notifyDataSetChanged();

			// Called only after the adapter is notified, so it runs against the refreshed rows.
			resetListViewHeightLayout(followListView, mFollowAdapter, 80);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * errorMsg is read before errorCode, so the server's message is shown on failure codes too.
	 * The fallback stays only when parsing or the errorMsg key fails.
	 */
	private void afterUpdateSuccess(String result){
		String errorMsg = "更新失败";
		try{
			JSONObject json = new JSONObject(result);
			errorMsg = json.getString("errorMsg");
			String errorCode = json.getString("errorCode");
			if("ACK".equals(errorCode)) {
				updateCatalog = "Y";
				getDrugEfficacys();
			}
		} catch(JSONException e){
			e.printStackTrace();
			errorMsg = "更新失败";
		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Removes the row locally at deletedPos, then reloads anyway, so the server list replaces the
	 * local one.
	 */
	private void afterDelSuccess(String result){
		String errorMsg = "删除失败";
		try{
			JSONObject json = new JSONObject(result);
			errorMsg = json.getString("errorMsg");
			String errorCode = json.getString("errorCode");
			if("ACK".equals(errorCode)) {
				if (deletedPos != null) {
					mFollowAdapter.remove(deletedPos);
				}
				deletedPos = null;
				efficacyId = "";
				updateCatalog = "Y";
				getDrugEfficacys();
			}

		} catch(JSONException e){
			e.printStackTrace();
			errorMsg = "删除失败";
		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reloads after an acknowledged reorder so each row's seq matches the server order.
	 */
	private void afterUpdateSeqSuccess(String result){
		String errorMsg = "更新失败";
		try{
			JSONObject json = new JSONObject(result);
			errorMsg = json.getString("errorMsg");
			String errorCode = json.getString("errorCode");
			if("ACK".equals(errorCode)) {
				updateCatalog = "Y";
				getDrugEfficacys();
			}
		} catch(JSONException e){
			e.printStackTrace();
			errorMsg = "更新失败";
		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a message in a one-button dialog that closes on confirm.
	 */
	private void showError(String msg){
		forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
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

	/**
	 * Dismisses any dialog still open so none outlives the destroyed activity window.
	 */
	@Override
	protected void onDestroy() {
		if (existDialog != null)
			existDialog.dismiss();

		if(forceDialog != null)
			forceDialog.dismiss();

		if (dialogInput != null) {
			dialogInput.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Loads the tags for this account and drug; the response arrives as message 5.
	 */
	private void getDrugEfficacys(){
		Map<String, String> urlParams = new HashMap<>();
		urlParams.put("fromAccountNo", doctorAccountNo);
		urlParams.put("fromAccountType", "doctor");
		urlParams.put("drugId", drugId == null ? "" : drugId);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.doctor-app.example/gateway/getDoctorDrugEfficacyTags.action", urlParams,
				DrugEfficacyListActivity.this);
	}

	/**
	 * Sends efficacyIdStr and bindOpt for drugId; its response arrives as message 8 and is handled
	 * by afterBindingSuccess.
	 */
	private void bindingDrugTag(){
		Map<String, String> urlParams = new HashMap<>();
		urlParams.put("fromAccountNo", doctorAccountNo);
		urlParams.put("fromAccountType", "doctor");
		urlParams.put("drugId", drugId == null ? "" : drugId);
		urlParams.put("efficacyId", efficacyIdStr == null ? "" : efficacyIdStr);
		urlParams.put("opt", bindOpt);

		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.doctor-app.example/gateway/bindDrugEfficacyTags.action", urlParams,
				DrugEfficacyListActivity.this);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
	 * arriving after it is collected are ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<DrugEfficacyListActivity> mActivity;
		MyHandler(DrugEfficacyListActivity activity) {
			mActivity = new WeakReference<DrugEfficacyListActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			DrugEfficacyListActivity theActivity = mActivity.get();
			if (null == theActivity) return;

			// The loading dialog is hidden for every message, before dispatching on its code.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				// 网络内容返回
				case 3:
					String resultJsonStr = msg.getData()
							.getString("resultJsonStr");
					theActivity.afterUpdateSuccess(resultJsonStr);
					break;

				case 5:
					resultJsonStr = msg.getData()
							.getString("resultJsonStr");
					theActivity.afterGetSuccess(resultJsonStr);
					break;

				case 4:
					resultJsonStr = msg.getData()
							.getString("resultJsonStr");
					theActivity.afterDelSuccess(resultJsonStr);
					break;

				case 6:
					resultJsonStr = msg.getData()
							.getString("resultJsonStr");
					theActivity.afterAddSuccess(resultJsonStr);
					break;

				case 7:
					resultJsonStr = msg.getData()
							.getString("resultJsonStr");
					theActivity.afterUpdateSeqSuccess(resultJsonStr);
					break;

				case 8:
					resultJsonStr = msg.getData()
							.getString("resultJsonStr");
					theActivity.afterBindingSuccess(resultJsonStr);
					break;

				// Code 2 only shows a network error toast and carries no body.
				case 2:
					Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
