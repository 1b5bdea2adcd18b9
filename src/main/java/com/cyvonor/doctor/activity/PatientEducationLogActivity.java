/*
 * Shows the logged-in doctor's previously sent patient-education records in a pull-to-refresh
 * list, fetched page by page from the server, and lets the doctor delete a record or resend a
 * failed one. Network results arrive through the WebRequestUtils callback or a worker thread and
 * are posted as numbered messages to MyHandler, which runs parsing and view updates on the main
 * thread. historyList is the same list object the adapter reads, so changes to it appear once
 * notifyDataSetChanged runs. myPageNumber and totalPages track paging, and selectedDelPeId carries
 * the record chosen for deletion from the dialog to the delete request and then to its result.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.model.PatientEducation;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
 * 患教信息——发布日志列表（发布过的日志）
 */
public class PatientEducationLogActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	private Context context;
	/**
	 * Shared by the activity, the adapter and the delete thread; every background result reaches
	 * the UI through it.
	 */
	private MyHandler handler;	
	private List<PatientEducation> historyList = new ArrayList<PatientEducation>();
	/**
	 * Set from the server's totalPages on each successful load; pull-up compares the incremented
	 * page number against it, so while it is 0 (before the first answer) no further page is
	 * requested.
	 */
	private int totalPages = 0;
	/**
	 * Sent as pageNumber; reset to 1 by pull-down and refreshListView, and incremented by every
	 * pull-up even past the last page, so repeated pull-ups keep raising it until a reset.
	 */
	private int myPageNumber = 1;// 当前页码，从1开始		
	private PullToRefreshListView historyLV;
	private boolean isLoading;
	private SharedPreferences sharedata;
	private HistoryEducationAdapter historyAdapter;
	private String doctorAccountNo;
	private String patientAccountNo;
	private DialogSelect existDialog;
	/**
	 * Empty means no deletion is pending; confirmDel sets it, the delete thread sends it as
	 * educationId, and afterDelPeSuccess filters the list by it and then clears it.
	 */
	private String selectedDelPeId = "";	
	private int refreshMode = 1;// 可有值1（下拉刷新）或2（上拉加载）
	private String objectType = "";
	
	/**
	 * The afinal annotation binds this view and routes its taps to click(View).
	 */
	@ViewInject(id=R.id.toback, click="click")
	private TitleImageView toBack;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the doctor account from the private "data" preferences, binds the shared list to
		// the adapter, installs both pull directions and requests page 1.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_education_log);
		context = PatientEducationLogActivity.this;
		handler = new MyHandler(this);		
		//拿到医生信息
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);//私有数据
		// The empty default leaves fromAccountNo blank in every request when no login name is
		// stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = this.getIntent().getStringExtra("patientAccountNo");
		// Normalised to empty so the extras later passed to PatientEducationNewActivity always
		// carry a string.
		if(patientAccountNo == null){
			patientAccountNo = "";
		}
		
		// The adapter keeps this same list reference, so clearing or filling historyList changes
		// what the list shows once the adapter is notified.
		historyAdapter = new HistoryEducationAdapter(historyList, handler);
		historyLV = findViewById(R.id.lv_history_education);
		
		//添加并且显示
		historyLV.setAdapter(historyAdapter);
		
		historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}			
		});
		// BOTH enables pull-down (reload from page 1) and pull-up (next page).
		historyLV.setMode(PullToRefreshBase.Mode.BOTH);
		historyLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {				
				//重新加载
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				// Cleared before the request so page 1 replaces the old rows; afterLoadHistory
				// only ever appends.
				historyList.clear();
				historyAdapter.notifyDataSetChanged();
				loadHistoryEducation();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载", "上拉加载");
				myPageNumber++;
				refreshMode = 2;
				// Example: with totalPages 3, a pull-up from page 3 gives myPageNumber 4 and takes
				// the else branch without a request.
				if(myPageNumber <= totalPages){
					// 下一页
					isLoading = true;
					loadHistoryEducation();
				}else{
					//没有下一页
					historyLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(40);
						}
					}, 1 * 1000);
				}				
			}			
		});//刷新或上拉事件实现
								
		// 第一次加载我发布的消息列表
		loadHistoryEducation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Handles taps on the back button and on R.id.rl_new_education; the latter opens
	 * PatientEducationNewActivity with objectType "notice" and the patient account.
	 */
	public void click(View view){
		switch(view.getId()){
		case R.id.toback:
			//返回
			PatientEducationLogActivity.this.finish();
			break;
		case R.id.rl_new_education:
			//新的一轮
			Intent intent = new Intent();		
			//所有病人					
			objectType = "notice";
			intent.setClass(context, PatientEducationNewActivity.class);
			intent.putExtra("objectType", objectType);
			intent.putExtra("patientAccountNo", patientAccountNo);
			PatientEducationLogActivity.this.startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onSuccess(String url, String resultJsonStr) {
		//获取服务器返回结果
		if(TextUtils.equals(url, "https://m.health-gateway.example/gateway/getDoctorPatientEducations.action")){
			Message msg = handler.obtainMessage(6);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String errorMessage) {
		// Message 40 ends the pull indicator, then message 3 shows the network error toast, in
		// that order.
		handler.sendEmptyMessage(40);
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", "网络异常，请稍后再试");
		handler.sendMessage(msg);
	}

	@Override
	public void onLoading(long count, long current) {
	}
	
	/**
	 * 确认删除
	 * @param peId
	 */
	private void confirmDel(final String peId){
		// Reached through message 21 from the adapter's delete button. The id is stored before the
		// dialog shows because the confirm path later reads the field, not peId; cancel resets it
		// to empty.
		selectedDelPeId = peId;
		existDialog = new DialogSelect(
				context, "确定删除该患教记录吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:					
						existDialog.dismiss();
						selectedDelPeId = "";
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						gotoDelPe();//删除患教
						break;
					default:
						break;
					}
				}
			});
		existDialog.show();
	}
	
	/**
	 * 删除该日志患教
	 */
	private void gotoDelPe(){
		// The loading dialog is hidden by MyHandler, which calls hideLoadingDialog on every
		// message, including the 22 or 3 that the thread sends.
		showLoadingDialog("删除中");
		new delPatientEducationThread().start();
	}
	
	/**
	 * 加载历史发表的患教后，处理结果集
	 * @param resultJsonStr
	 */
	private void afterLoadHistory(String resultJsonStr){		
		// Parses one page: on ACK it stores totalPages, appends each education to historyList and
		// posts 20; an empty page or a non-ACK answer posts 40 only.
		try {
			JSONObject obj = new JSONObject(resultJsonStr);
			String errorCode = obj.getString("errorCode");
			String errorMsg = "";
			// Any errorCode other than "ACK" is treated as a failure, and its "message" text is
			// shown through handler message 3; a JSONException from the parse or the field reads
			// is caught by the outer catch, which refreshes the list, ends the pull and shows an error.
			if (errorCode != null && errorCode.equals("ACK")) {
				// 验证通过
				totalPages = obj.getInt("totalPages");
				JSONArray jsonArray = obj.getJSONArray("educations");
				// A page with no items leaves the list unchanged and just ends the pull.
				if(jsonArray!=null && jsonArray.length() > 0){
					for(int i = 0; i < jsonArray.length();i++){
						JSONObject item = jsonArray.getJSONObject(i);							
						PatientEducation temp;
						// Only JsonSyntaxException is caught per item, so a JSONException on one
						// item (for example a missing "status" or "userJson") escapes to the outer
						// catch. The items of this page that were parsed before it stay in
						// historyList, and the outer catch shows them and ends the pull.
						try {
							temp = new PatientEducation();
							// peId, objectType, remind, articleUrl, pic, status, doctorId and
							// userJson are required and throw JSONException when missing; the
							// other fields are read only when present and otherwise keep
							// PatientEducation's defaults.
							temp.setPeId(item.getLong("peId"));
							temp.setObjectType(item.getString("objectType"));
							temp.setRemind(item.getString("remind"));
							temp.setArticleUrl(item.getString("articleUrl"));
							temp.setPic(item.getString("pic"));
							if(item.has("title"))
								temp.setTitle(item.getString("title"));
							if(item.has("articleId"))
								temp.setArticleId(item.getLong("articleId"));
							if(item.has("sendDate"))
								temp.setSendDate(item.getString("sendDate"));
							if(item.has("sendDateDisplay"))
								temp.setSendDateDisplay(item.getString("sendDateDisplay"));
							
							if(item.has("successNum"))
								temp.setSuccessNum(item.getInt("successNum"));
							if(item.has("failureNum"))
								temp.setFailureNum(item.getInt("failureNum"));
							
							temp.setStatus(item.getInt("status"));							
							temp.setDoctorId(item.getLong("doctorId"));
							// Stored as JSON text; getView parses it again to build the recipient
							// label.
							temp.setUserJson(item.getJSONObject("userJson").toString());								
														
							historyList.add(temp);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
					historyAdapter.notifyDataSetChanged();
					// Message 20 ends the pull indicator and notifies the adapter again.
					handler.sendEmptyMessage(20);
				}else{
					handler.sendEmptyMessage(40);					
				}
			} else {
				handler.sendEmptyMessage(40);
				errorMsg = obj.getString("message");
			}
			if (!TextUtils.isEmpty(errorMsg)) {
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(20);
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "加载失败，请稍候重试。");
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 删除该日志患教成功后，后续操作
	 * @param resultJsonStr
	 */
	private void afterDelPeSuccess(String resultJsonStr){
		// On ACK rebuilds historyList without the deleted record and shows the server's errorMsg
		// as a toast; otherwise, or when parsing throws, the text goes out through message 3.
		// errorMsg must be present in the response for either outcome.
		String errorMsg;
		try {
			JSONObject obj = new JSONObject(resultJsonStr);
			String errorCode = obj.getString("errorCode");
			errorMsg = obj.getString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")) {
				List<PatientEducation> tempList = new ArrayList<PatientEducation>();
				for(PatientEducation item : historyList){
					// Compared as text: peId is a long turned into a string the same way the
					// adapter built deletePeId, so peId 57 gives "57" and matches the "57" stored
					// by confirmDel.
					if(selectedDelPeId.equals(item.getPeId()+"")){
						continue;
					}
					tempList.add(item);
				}				
				// Copying back into the same list object keeps the adapter's reference valid.
				historyList.clear();
				historyList.addAll(tempList);
				historyAdapter.notifyDataSetChanged();
				
				selectedDelPeId = "";				
				
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
				return;
			}			
		} catch (Exception e) {		
			errorMsg = "删除失败，请稍候重试。";
		}
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", errorMsg);
		handler.sendMessage(msg);
	}
	
	private void refreshHistoryListView(){
		historyAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 停止历史发送的患教列表的刷新状态
	 */
	private void closeHistoryLoading(){
		historyLV.onRefreshComplete();
	}
	
	//删除的患教对象
	private class delPatientEducationThread extends Thread {
		/**
		 * Runs the delete request synchronously off the main thread and reports through message 22
		 * with the raw body, or through message 3 if anything in the try throws.
		 */
		public void run() {
			String resultJsonStr = "";
			try {
				// 交互需要的参数
				Map<String, String> sendMap = new HashMap<String, String>();
				sendMap.put("fromAccountType", "doctor");
				sendMap.put("fromAccountNo", doctorAccountNo);
				// Read at run time from the field that confirmDel set.
				sendMap.put("educationId", selectedDelPeId);
				resultJsonStr = WebRequestUtils.getInstance(context).synPost(
						"https://m.health-gateway.example/gateway/delPatientEducation.action", sendMap);	
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(22);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);
			super.run();
		}
	}
	
	/**
	 * Holds the activity weakly so queued messages do nothing once it is gone.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientEducationLogActivity> mActivity;

		MyHandler(PatientEducationLogActivity activity) {
			mActivity=new WeakReference<PatientEducationLogActivity>(activity);
		}

		public void handleMessage(Message msg) {
			PatientEducationLogActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			theActivity.hideLoadingDialog();
			// Codes: 3 toast errorMsg, 6 parse a list page, 20 end pull and redraw, 21 ask to
			// delete deletePeId, 22 handle the delete result, 40 end pull only.
			switch (msg.what) {
				case 1:
					Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 6://我发布的患教（日志）
					theActivity.afterLoadHistory(msg.getData().getString("resultJsonStr"));
					break;
				case 20:
					theActivity.closeHistoryLoading();
					theActivity.refreshHistoryListView();
					break;	
				case 21:
					theActivity.confirmDel(msg.getData().getString("deletePeId"));
					break;
				case 22:
					theActivity.afterDelPeSuccess(msg.getData().getString("resultJsonStr"));
					break;				
				case 40:
					theActivity.closeHistoryLoading();
					break;	
				}
			}
		}
	
	/**
	 * 加载历史患教列表
	 */
	private void loadHistoryEducation(){
		// Asynchronous: returns at once and the answer comes back through onSuccess or onFailure.
		// objectType "exceptNotice" and the current myPageNumber select the page.
		Map<String, String> sendMap = new HashMap<String, String>();
		sendMap.put("fromAccountNo", doctorAccountNo);
		sendMap.put("fromAccountType", "doctor");
		sendMap.put("pageNumber", "" + myPageNumber);
		sendMap.put("objectType", "exceptNotice");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.health-gateway.example/gateway/getDoctorPatientEducations.action", sendMap, this);
	}	
	
	/**
	 * 历史患教适配器类
	 */
	private class HistoryEducationAdapter extends BaseAdapter implements View.OnClickListener{
		/**
		 * Reads the activity's historyList directly and uses one layout for every row; delete and
		 * resend taps come back to onClick through the row item stored as each button's tag.
		 */
		private LayoutInflater inflater;
		private List<PatientEducation> mList;
		private Handler handler;
		/**
		 * One field reused by every getView call, meaningful only during that call.
		 */
		private ViewHolder viewHolder;
		
		HistoryEducationAdapter(List<PatientEducation> list, Handler handler){
			inflater = LayoutInflater.from(context);
			mList = list;
			this.handler = handler;
		}
		
		@Override
		public int getCount() {
			return mList!=null ? mList.size() : 0;
		}

		@Override
		public PatientEducation getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Always 0, so item ids reported by list callbacks carry no meaning.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_patient_education_history, null);
			}
			// The holder is cached in the view's tag so recycled rows skip the findViewById calls.
			viewHolder = (ViewHolder) convertView.getTag();
			if(viewHolder==null){
				viewHolder = new ViewHolder();
				
				viewHolder.usertypeTV = convertView.findViewById(R.id.tv_usertype);
				viewHolder.dateTV = convertView.findViewById(R.id.tv_date);
				viewHolder.objectNameTV = convertView.findViewById(R.id.tv_object_name);
				viewHolder.noticeTV = convertView.findViewById(R.id.tv_notice_content);
				viewHolder.resendTV = convertView.findViewById(R.id.tv_resend);
				viewHolder.delTV = convertView.findViewById(R.id.tv_del_pe);
				
				viewHolder.successTV = convertView.findViewById(R.id.tv_success);
				viewHolder.failureTV = convertView.findViewById(R.id.tv_failure);				
				convertView.setTag(viewHolder);
			}
			
			PatientEducation item = mList.get(position);
			if (item != null) {
				try {
					// 发送对象
					if(!UtilString.isBlank(item.getUserJson())){
						JSONObject userJson = new JSONObject(item.getUserJson());
						String userType = userJson.getString("userType");
						String userTypeText = "";
						if(userType.equals("all")){
							userTypeText = "所有患者";
						}else if(userType.equals("group")){
							JSONArray groups = userJson.getJSONArray("groups");
							JSONObject groupObj = groups.getJSONObject(0);
							String groupName = groupObj.getString("groupName");
							userTypeText = "指定分组（"+groupName+"等）";
						}else if(userType.equals("patient")){
							JSONArray patients = userJson.getJSONArray("patients");
							JSONObject patientObj = patients.getJSONObject(0);
							String patientName = patientObj.getString("patientName");
							userTypeText = "指定患者（"+patientName+"等）";
						}
						viewHolder.usertypeTV.setText(userTypeText);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String objectType = item.getObjectType();
				String objectName = "";
				if(objectType!=null && objectType.equals("notice")){
					objectName = "医生公告";
				}else{
					objectName = "患教文章";
				}
				viewHolder.objectNameTV.setText(objectName);	
				
				// Falls back to the title when remind is blank, then to empty text.
				String remind = item.getRemind();
				if(UtilString.isBlank(remind)){
					remind = item.getTitle();
				}
				if(remind==null){
					remind="";
				}
				viewHolder.noticeTV.setText(remind);
				
				viewHolder.dateTV.setText(item.getSendDateDisplay()!=null ? item.getSendDateDisplay() : "");
			
				// Status 1 hides the delete button; any other status shows it.
				if(item.getStatus() == 1){
					viewHolder.resendTV.setText("发送中");

					viewHolder.delTV.setVisibility(View.GONE);
				}else{
					viewHolder.delTV.setVisibility(View.VISIBLE);
				}
				
				// The row item is the tag so onClick can recover it without a position.
				viewHolder.resendTV.setTag(item);
				viewHolder.resendTV.setOnClickListener(this);

				viewHolder.delTV.setTag(item);
				viewHolder.delTV.setOnClickListener(this);
			}
			return convertView;
		}

		@Override
		public void onClick(View view) {
			Object obj = view.getTag();
			if(obj!=null && obj instanceof PatientEducation){
				PatientEducation item = (PatientEducation) obj;
				switch(view.getId()){
				case R.id.tv_resend:
					//重新发送
					try{
						Intent intent = new Intent();
						
						// 仅状态为发送失败时可重新发送
						if(item.getStatus() != 2){
							break;
						}
						
						intent.setClass(PatientEducationLogActivity.this, PatientEducationNewActivity.class);
						intent.putExtra("patientEducation", item);
						intent.putExtra("objectType", item.getObjectType());
						intent.putExtra("patientAccountNo", patientAccountNo);
						// Request code 12 is matched in onActivityResult to reload the list from
						// page 1.
						PatientEducationLogActivity.this.startActivityForResult(intent, 12);
					}catch(Exception e){
						e.printStackTrace();
					}					
					break;				
				case R.id.tv_del_pe:
					// Deletion goes through message 21 so confirmDel builds the dialog on the
					// handler's thread.
					Message msg = handler.obtainMessage(21);
					msg.getData().putString("deletePeId", ""+item.getPeId());
					handler.sendMessage(msg);							
					break;
				}
			}
		}
		
		public class ViewHolder {
			TextView usertypeTV = null;
			TextView objectNameTV = null;
			TextView dateTV = null;
			TextView noticeTV = null;
			TextView remindTV = null;
			TextView articleTV = null;
			TextView resendTV = null;
			RelativeLayout articleRL = null;
			
			TextView delTV = null;//删除
			
			TextView successTV = null;//完成数
			TextView failureTV = null;//未完成数
		}
	}
	
	private class saveBrowseRecordsThread extends Thread {
		/**
		 * Posts a browse record for this doctor synchronously and ignores both the response and
		 * any error.
		 */
		public void run() {
			String resultJsonStr = "";
			try {
				// 交互需要的参数
				Map<String, String> sendMap = new HashMap<String, String>();
				sendMap.put("fromAccountType", "doctor");
				sendMap.put("fromAccountNo", doctorAccountNo);
				sendMap.put("objectType", " patientEducation");
				
				resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.health-gateway.example/gateway/saveBrowseRecords.action", sendMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a dialog left open by confirmDel before the activity is destroyed.
		if(existDialog!=null){
			existDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result with a data intent triggers the reload.
		if (data != null && resultCode == RESULT_OK) {
			switch (requestCode) {
			case 12:// 重新发送后返回
				refreshListView();
				break;
			}
		}
	}
	
	private void refreshListView(){
		// Starts over at page 1; the list is cleared without notifying the adapter, which is next
		// notified when afterLoadHistory handles a page with items or fails to parse.
		historyLV.setVisibility(View.VISIBLE);
		myPageNumber = 1;// 当前页码，从1开始
		historyList.clear();
		loadHistoryEducation();
	}
}
