/*
 * Shows the members of a chat group and lets the user mark some of them for removal, then asks the
 * server to remove the marked ones. The full member list arrives in the launching intent as
 * accountList. dataList is the list the adapter displays, and the search box rebuilds it as a name
 * filter over accountList. Both lists hold the same Patient objects, so the delSelected mark
 * survives filtering and is read back from accountList. Confirming in the dialog sends the members
 * to the server on a worker thread, and MyHandler carries the result back to the main thread. On
 * success the removed members are returned to the caller.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ChatGroupMemberListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SideBar;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGroupMemberListActivity extends BaseActivity{
	
	private Activity context;
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout RLloading;
	@ViewInject(id = R.id.rl_main)
	private RelativeLayout mainRL;
	private TextWatcher watcher;
	private ChatGroupMemberListAdapter mAdapter;
	/**
	 * Unfiltered member list and the single source for counting and deleting selections; search
	 * never shrinks it.
	 */
	private List<Patient> accountList;
	@ViewInject(click="click",id=R.id.toback)
	private RelativeLayout iv_toback;
	@ViewInject(click="click",id=R.id.add_patient)
	private RelativeLayout iv_add_patient;
	@ViewInject(id=R.id.tv_add_patient)
	private TextView addPatientTV;
	@ViewInject(id=R.id.patient_list)
	private ListView mListView;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(click="click",id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	private String searchKeyword = "";
	
	private PatientSearchTask patientSearchTask;
	@ViewInject(id=R.id.selector_tv)
	private TextView selectorTV;
	private FinalDb finalDb;
	private SideBar sideBar;
	
	/**
	 * Handed to the adapter and only refilled in place (clear then addAll), so it always holds a
	 * subset of accountList's objects.
	 */
	private List<Patient> dataList;
	private HashMap<String,Integer> flagMap;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	
	private Map<String,Patient> selectedPatientMap;
	private String groupNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_group_member_list);
		context=this;
		finalDb=FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        // Must exist before initListView, because the adapter receives it and row clicks send
        // message 10 through it.
        handler= new MyHandler(this);	
		//加载账户信息
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		flagMap = new HashMap<String, Integer>();
		selectedPatientMap=new HashMap<String,Patient>();
		groupNo = getIntent().getStringExtra("groupNo");
		dataList = new ArrayList<Patient>();
		// The extra must be an ArrayList of Patient or the cast throws; a missing extra gives
		// null, which the next check turns into an empty list.
		accountList = (ArrayList<Patient>)getIntent().getSerializableExtra("selectedList");
		if(accountList == null){
			accountList = new ArrayList<Patient>();
		}
		initSearchView();
		if(accountList != null && accountList.size() > 0){
			// Copies references, so marking a displayed row also marks the same Patient inside
			// accountList.
			dataList.addAll(accountList);
		}
		initListView();
	}

	private void initListView() {
		
		mAdapter = new ChatGroupMemberListAdapter(context, dataList,handler,flagMap);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Patient selectedPatient=dataList.get(position);
				// Selection is a toggle between null (not marked) and 1; any non-null value counts
				// as marked when counting and deleting.
				if(selectedPatient.getDelSelected() == null){
					selectedPatient.setDelSelected(1);
				}else{
					selectedPatient.setDelSelected(null);
				}
				// 10: 刷新已选数量
				handler.sendEmptyMessage(10);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * 初始化SearchView
	 */
	private void initSearchView() {
		
		
		watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String searchStr= s.toString().trim();
				
				// Compares trimmed text, so typing "Li" and then "Li " starts no second search.
				if(!searchStr.equals(searchKeyword)){
					searchKeyword = searchStr;
					// A blank keyword restores the full list directly, without a background task.
					if(UtilString.isBlank(searchKeyword)){
						reloadData();
					}else{
						// 开始搜索
						new PatientSearchTask().execute();
					}	
				}
			}
		};
		mSearchET.addTextChangedListener(watcher);
		
		//搜索输入框的监听
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){	
					cancelSearchTV.setVisibility(View.VISIBLE);
					// While focused the hint is emptied, and on blur the search hint comes back;
					// both use a 14dp size span.
					SpannableString ss = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);  	  
					ss.setSpan(ass, 0, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					mSearchET.setHint(ss);		}
				else{
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);  	  
					ss.setSpan(ass, 0, ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					mSearchET.setHint(ss);
				}
			}
		});
		//软键盘搜索事件
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key only closes the keyboard, because filtering already ran on each
				// text change.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * 刷新加载数据
	 */
	private void reloadData() {
		// Refills from accountList and rebuilds the adapter; marks set earlier are kept because
		// the objects are the same.
		dataList.clear();
		dataList.addAll(accountList);
		initListView();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 隐藏键盘
	 */
	private void hideSoftKeyboard(){
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))  
		.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void click(View v){
		switch (v.getId()) {
		case R.id.add_patient:
			delMemberToGroup();
			break;
		case R.id.toback:
			finish();
			break;
		case R.id.tv_cancel_search:
			// Clearing the text fires the watcher, which sees a blank keyword and reloads the full
			// list.
			mSearchET.setText("");
			searchKeyword = "";
			mSearchET.clearFocus();
			hideSoftKeyboard();
			break;
		}
	}
	/**
	 * Rebuilt on each delete attempt and sent back to the caller in the result intent once the
	 * server confirms.
	 */
	private ArrayList<Patient> delSelectedList = new ArrayList<Patient>();
	private void delMemberToGroup(){
		delSelectedList = new ArrayList<Patient>();
		// Walks accountList rather than dataList, so marked members hidden by the current filter
		// are still included.
		for (Patient member : accountList) {
			if(member.getDelSelected() != null ){
				delSelectedList.add(member);
			}
		}
		if(delSelectedList == null || delSelectedList.size() <= 0){
			showMsg("请选择要删除群成员");
			return;
		}
		try {
			// Body shape is {"groupNo":...,
			// "members":[{"accountNo","accountType","nickname"},...]}, stored in dataJson for the
			// worker thread.
			JSONObject groupMemberJson = new JSONObject();
			groupMemberJson.put("groupNo", groupNo);
			JSONArray memberJson = new JSONArray();
			for (Patient member : delSelectedList) {
				addGroupMemberJson(memberJson, member.getAccountNo(), member.getFullName(),member.getAccountType());
			}
			groupMemberJson.put("members", memberJson);
			dataJson = groupMemberJson.toString();
			Log.e("dataJon========", dataJson);
		} catch (Exception e) {
		}
		if(UtilString.isBlank(dataJson)){
			showMsg("请选择要删除群成员");
			return;
		}
		// Nothing is sent until the user confirms; cancel only closes the dialog.
		existDialog = new DialogSelect(context, "确定删除群聊成员吗？", "", "确定", "取消",new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					
					existDialog.dismiss();
					
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					startDelGroupMember();
					break;
				}
			}
		});
		existDialog.show();
	}
	private MyHandler handler;
	/**
	 * Static with a weak reference, so queued messages do not keep a finished activity alive, and
	 * messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		
        WeakReference<ChatGroupMemberListActivity> mActivity;  
  
        MyHandler(ChatGroupMemberListActivity activity) {  
            mActivity = new WeakReference<ChatGroupMemberListActivity>(activity);  
        }  
          
        @Override  
        public void handleMessage(Message msg) {  
        	ChatGroupMemberListActivity theActivity = mActivity.get();  
            if(theActivity == null){  
                return;  
            }
            // Runs for every message, including the selection-count refresh.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
			// 3 carries the raw server reply, 4 an error text to toast, and 10 asks for the
			// selection count to be redrawn.
			case 3:
				String resultJsonStr3 = msg.getData().getString("resultJsonStr");
				theActivity.afterDelMemberSuccess(resultJsonStr3);
				break;
			case 4:
				theActivity.showMsg(msg.getData().getString("errorMsg"));
				break;
			case 10:
				theActivity.refreshSelectedNum();
				break;
			}
        }
    }
	private DialogSelect existDialog;
	private String dataJson;
	/**
	 * The loading dialog stays up until the handler receives message 3 or 4 from the thread.
	 */
	private void startDelGroupMember(){
		showLoadingDialog("删除中");
		new delGroupMemberThread().start();
	} 
	
	/**
	 * A non-null reply of any content goes out as message 3 and is judged later; a null reply
	 * gives a generic failure, and an exception gives a network error text.
	 */
	private class delGroupMemberThread extends Thread{
		@Override
		public void run() {
			super.run();
			Message msg = null;
			try {
				Map<String,String> params = new HashMap<String,String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("dataJson", dataJson);
				String resultString = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/doctorDelGroupMember.action", params);
				if(resultString != null ){
					msg= handler.obtainMessage(3);
					msg.getData().putString("resultJsonStr", resultString);
					handler.sendMessage(msg);
					return;
				}
				msg = handler.obtainMessage(4);
				msg.getData().putString("errorMsg", "删除成员失败");
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				msg = handler.obtainMessage(4);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * A blank account type falls back to "patient"; JSON errors skip that member silently.
	 */
	private void addGroupMemberJson(JSONArray memberJson,String accountNo,String nickname,String accountType){
		try {
			if(UtilString.isBlank(accountType)){
				accountType = "patient";
			}
			JSONObject object1 = new JSONObject();
			object1.put("accountNo", accountNo);
			object1.put("accountType", accountType);
			object1.put("nickname", nickname);
			memberJson.put(object1);
		} catch (Exception e) {
		}
	}
	@Override
	protected void onDestroy() {
		if(existDialog != null){
			existDialog.dismiss();
		}
		if(forceDialog != null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Counts across accountList, not just visible rows; for example, 2 marked gives the label
	 * "完成(2)", and 0 gives the plain label.
	 */
	private void refreshSelectedNum() {
		int count = 0;
		if(accountList != null && accountList.size() > 0){
			for(Patient data:accountList){
				if(data.getDelSelected() != null){
					count++;
				}
			}
		}
		if(count > 0){
			addPatientTV.setText("完成("+count+")");
		}else{
			addPatientTV.setText("完成");
		}
	}
	/**
	 * Only errorCode "ACK" counts as success; its dialog's confirm returns delSelectedList with
	 * RESULT_OK and closes. Any other code toasts the server's errorMsg. Unparsable JSON or a
	 * missing key falls through to the generic message.
	 */
	private void afterDelMemberSuccess(String resultJsonStr) {
		if(TextUtils.isEmpty(resultJsonStr)){
			return;
		}
		String errorMsg = "群成员删除失败";
		try {
			JSONObject resultJson = new JSONObject(resultJsonStr);
			String errorCode = resultJson.getString("errorCode");
			if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
				forceDialog = new DialogMsgOpt(context,"群成员删除成功","确定" ,new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (id == R.id.rl_confirm_btn) {
							forceDialog.dismiss();
							Intent data=new Intent();
							data.putExtra("delSelectedList", delSelectedList);
							setResult(RESULT_OK, data);
							finish();
						}
					}
				});
				forceDialog.show();
				return;
			}else{
				errorMsg = resultJson.getString("errorMsg");
				showMsg(errorMsg);
				return;
			}
		} catch (Exception e) {
		}
		showMsg(errorMsg);
	}
	private DialogMsgOpt forceDialog;
	private void showMsg(final String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	class PatientSearchTask extends AsyncTask<Void, Void, List<Patient>> {

		
		
		@Override
		protected void onPreExecute() {
			RLloading.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}
		@Override
		protected List<Patient> doInBackground(Void... params) {
			// 可以根据具体需求进行过滤
			List<Patient> dataList=new ArrayList<Patient>();
			// Keeps members whose full name contains the keyword as a substring, as well as those
			// with a null name; for example, "Li" keeps "Li Wei" and drops "Zhang Min".
			for(Patient temp : accountList){
				if(UtilString.isBlank(searchKeyword) || temp.getFullName() == null
						|| temp.getFullName().indexOf(searchKeyword) >= 0){
					dataList.add(temp);
				}
			}
			return dataList;
		}

		@Override
		protected void onPostExecute(List<Patient> result) {
			RLloading.setVisibility(View.GONE);
			// Runs on the main thread and writes the activity's dataList; the list in
			// doInBackground is a local with the same name.
			dataList.clear();
			dataList.addAll(result);
			initListView();
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
}
