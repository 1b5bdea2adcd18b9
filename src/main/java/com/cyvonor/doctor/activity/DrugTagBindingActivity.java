/*
 * Lists the category tags available for one drug, lets the doctor tick or untick them, and submits
 * the ticked set for that drug. Each network call runs on its own worker thread and posts the raw
 * JSON reply to MyHandler under a message code. On the main thread, the handler hides the loading
 * dialog and routes each code to a parse or after-reply method, which updates dataList and
 * refreshes the adapter. The worker threads read the shared fields doctorAccountNo, drugId,
 * efficacyIdStr, bindOpt and tagName, so these must be set before a thread is started. Leaving the
 * page returns drugId, the tag count and whether categories were edited to the caller through
 * setResult.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DrugTagBindingAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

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
 * Relies on inherited showLoadingDialog and hideLoadingDialog; hideLoadingDialog runs for every
 * handler message.
 */
public class DrugTagBindingActivity extends BaseActivity{

	/**
	 * Holds this activity as the Context for the adapter, toasts and dialogs.
	 */
	private Activity context;
	
	/**
	 * The afinal ViewInject annotation binds the view by id, and click="click" routes its taps to
	 * click(View).
	 */
	@ViewInject(click="click",id=R.id.toback)
	private RelativeLayout iv_toback;//返回
	@ViewInject(click="click",id=R.id.rl_add_drug_tag)
	private RelativeLayout addTagRL;//添加分类
	@ViewInject(click="click",id=R.id.tv_confirm)
	private TextView bindTagTV;//添加到药箱

	@ViewInject(id=R.id.lv_drug_tag)
	private ListView mListView;
	/**
	 * Shown only when the fetched list is empty; parseDrugTagsSuccess shows either this or
	 * bindTagTV, never both.
	 */
	@ViewInject(id=R.id.empty_tv)
	private TextView emptyTV;
	private DrugTagBindingAdapter mAdapter;
	/**
	 * The adapter is built with this same list, so the parsers clear and refill it in place and
	 * then call notifyDataSetChanged instead of assigning a new list.
	 */
	private List<OptionVO> dataList;
	private MyHandler handler;
	private SharedPreferences sharedata;
	private FinalDb finalDb;

	/**
	 * Read from the "loginname" preference; it is an empty string when that key is absent.
	 */
	private String doctorAccountNo;
	private String dataJson;
	/**
	 * Comes from the "drugId" intent extra and may be null; the bind threads substitute "" for
	 * null.
	 */
	private String drugId;
	/**
	 * Set to "Y" only after the category list page reports a change; otherwise it stays null and
	 * is returned as a null extra.
	 */
	private String updateCatalog;
	/**
	 * Holds the comma-joined ids of the ticked tags for a bulk submit, e.g. "3,7", or a single id
	 * when afterSingleBindingSuccess compares it against each tag.
	 */
	private String efficacyIdStr;//疾病分类关联id字符串
	private String tagName;
	
	/**
	 * Static and holding only a weak reference, so queued replies from worker threads do not keep
	 * a finished activity in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<DrugTagBindingActivity> mActivity;

		MyHandler(DrugTagBindingActivity activity) {
			mActivity = new WeakReference<DrugTagBindingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DrugTagBindingActivity theActivity = mActivity.get();
			// The activity has already been collected, so the reply is dropped.
			if(theActivity == null){
				return;
			}
			theActivity.hideLoadingDialog();
			// Codes: 4 shows an error toast, 6 handles the add-tag reply, 7 the bulk bind reply, 8
			// the single toggle reply, 101 the tag list, and 102 a failure text; any other code
			// only hides the loading dialog.
			switch (msg.what) {
			
			case 4://显示错误消息
				String errMsg = msg.getData().getString("errorMsg");
				Toast.makeText(theActivity,errMsg,Toast.LENGTH_SHORT).show();
				break;
			case 6://添加药品分类成功

				theActivity.afterAddSuccess(msg.getData().getString("resultJsonStr"));
				
				break;
			case 7://绑定药品分类成功
				
				theActivity.afterBindingSuccess(msg.getData().getString("resultJsonStr"));
				
				break;
			case 8://绑定/取消绑定单个药品分类成功
				
				theActivity.afterSingleBindingSuccess(msg.getData().getString("resultJsonStr"));
				
				break;
			case 101://解析获取药品分类信息成功并更新界面,
				theActivity.parseDrugTagsSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 102://解析获取药品分类信息失败,
				theActivity.parseDrugTagsFail(msg.getData().getString("errorMsg"));
				break;
			default:
				break;
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drug_tab_binding);
		context = this;
		//获取FinalDb对象
		finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db",true,4,
				new FinalDbUpdateListener());
		// The handler must exist before initListView, because the adapter receives it.
		handler = new MyHandler(DrugTagBindingActivity.this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		
		// Must be created before initListView, which passes this list to the adapter.
		dataList = new ArrayList<OptionVO>();
		drugId = getIntent().getStringExtra("drugId");

		
		initListView();
		// Starts the first fetch; the reply arrives later as message 101 or 102.
		loadDrugTags();
		
	}
	
	/**
	 * @description :获取所有可选药品分类
	 */
	private void loadDrugTags(){
		
		new getDrugTagsThread().start();
	}
	
	/**
	 * @description :显示标签分类
	 */
	private void initListView(){

		mAdapter= new DrugTagBindingAdapter(context, dataList,handler);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				// Flips the tag between "Y" and "", records the matching opt ("del" or "add") in
				// bindOpt, and redraws the row; the ticked set reaches the server only when
				// confirm is tapped.
				OptionVO mOptionVO = dataList.get(position);
				//单个药品分类绑定/取消绑定
				if(null != mOptionVO.getSelected() && mOptionVO.getSelected().equals("Y")){
					mOptionVO.setSelected("");
					bindOpt = "del";
				}
				else{
					mOptionVO.setSelected("Y");
					bindOpt = "add";
				}
				
				handler.sendEmptyMessage(10);

				mAdapter.notifyDataSetChanged();
			}
		});
	}

	
	private void reloadData(){
		dataList.clear();
		initListView();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * @description :隐藏系统键盘
	 */
	private void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
    }
	private void showSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getWindow().getDecorView(), 0);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Request code 2 matches the startActivityForResult call in click; RESULT_OK means the
		// categories were edited, so the list is fetched again and the change is reported back on
		// exit.
		if(resultCode == RESULT_OK && requestCode == 2){
			//有修改分类,需要更新
			updateCatalog = "Y";
			new getDrugTagsThread().start();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Receives the taps of the three views annotated with click="click".
	 */
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			//返回
			checkBindedWhenFinish();
			break;
		case R.id.tv_confirm:
			//确定
			gotoUpdateDrugBinding();
			break;
		case R.id.rl_add_drug_tag:
			//添加药品分类,跳转药品分类列表页面
			Intent intent = new Intent();
			intent.setClass(context, DrugEfficacyListActivity.class);
			startActivityForResult(intent, 2);
			break;

		default:
			break;
		}
	}
	
	/**
	 * @description :返回绑定结果并关闭页面
	 */
	private void checkBindedWhenFinish(){
		// binded is always "Y", and tagNum counts every listed tag rather than only the ticked
		// ones: with 5 tags and 2 ticked, it is 5.
		Intent mIntent = new Intent();
		mIntent.putExtra("drugId", drugId);
		mIntent.putExtra("binded", "Y");
		mIntent.putExtra("updateCatalog", updateCatalog); 
		mIntent.putExtra("tagNum", dataList!=null?dataList.size():0); 
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	/**
	 * @description :提交已选药品分类的绑定
	 */
	private void gotoUpdateDrugBinding(){
		// Reset before joining. For example, vals 3, 5 and 7 with only 3 and 7 ticked give "3,7".
		// With nothing ticked it stays "", and that empty string is still submitted.
		efficacyIdStr = "";
		OptionVO mOptionVO ;
		for(int i=0;i<dataList.size();i++){
			mOptionVO = dataList.get(i);
			if(null != mOptionVO.getSelected() && mOptionVO.getSelected().equals("Y")){
				if(efficacyIdStr.equals(""))
					efficacyIdStr = mOptionVO.getVal();
				else
					efficacyIdStr += ","+mOptionVO.getVal();
			}
		}
		new BindingDrugTagThread().start();
	}
	
	/**
	 * @description :添加群成员
	 */
	private void startAddGroupMember(){
		showLoadingDialog("删除中");
	}

	private DialogSelect existDialog;
	@Override
	protected void onDestroy() {
		if(existDialog!=null)
			existDialog.dismiss();
		if(forceDialog!=null)
			forceDialog.dismiss();
		if(dialogInput!=null)
			dialogInput.dismiss();
		super.onDestroy();
	}

	/**
	 * @description :单个分类绑定/取消绑定成功
	 * @param resultJsonStr
	 */
	private void afterSingleBindingSuccess(String resultJsonStr) {
		// On "ACK" the local toggle is kept. On any other code, the tag whose value equals
		// efficacyIdStr is flipped back. A reply missing errorCode or errorMsg throws, and the
		// toast in the catch block is shown.
		try {
			JSONObject mJSONObject = new JSONObject(resultJsonStr);
			String errorCode = mJSONObject.getString("errorCode");
			String msg = mJSONObject.getString("errorMsg");
			
			if(errorCode.equals("ACK")){
				efficacyIdStr = "";
				return;
			}

			else{
				OptionVO tempOptionVO; 
				for(int i=0;i<dataList.size();i++){
					tempOptionVO = dataList.get(i);
					// Matches only when efficacyIdStr holds a single id; a comma-joined string
					// matches no tag.
					if(tempOptionVO.getVal().equals(efficacyIdStr)){
						
						if(null != tempOptionVO.getSelected() && tempOptionVO.getSelected().equals("Y")){
							//改回原始状态
							tempOptionVO.setSelected("");
						}
						else{
							tempOptionVO.setSelected("Y");
						}
						break;
					}
				}
			}
			efficacyIdStr = "";
			mAdapter.notifyDataSetChanged();
		} catch (Exception mE) {
			Toast.makeText(context, "保存失败",Toast.LENGTH_SHORT).show();
		}
	}
	


	/**
	 * @description :添加我的药品分类成功
	 * @param resultJsonStr
	 */
	private void afterAddSuccess(String resultJsonStr) {
		// The server's errorMsg is shown whether or not the call succeeded; on "ACK" the tag list
		// is also fetched again, so the new tag appears.
		try {
			String msg = "保存失败";
			JSONObject mJSONObject = new JSONObject(resultJsonStr);
			String errorCode = mJSONObject.getString("errorCode");
			msg = mJSONObject.getString("errorMsg");
			
			if(errorCode.equals("ACK")){
				loadDrugTags();
			}
			
			Toast.makeText(context, msg,Toast.LENGTH_SHORT).show();
		} catch (Exception mE) {
			Toast.makeText(context, "保存失败",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * @description :绑定分类更新成功
	 * @param resultJsonStr
	 */
	private void afterBindingSuccess(String resultJsonStr) {
		// On "ACK" the page closes through checkBindedWhenFinish, returning the result to the
		// caller; otherwise it stays open with the server message shown.
		try {
			String msg = "保存失败";
			JSONObject mJSONObject = new JSONObject(resultJsonStr);
			String errorCode = mJSONObject.getString("errorCode");
			msg = mJSONObject.getString("errorMsg");
			
			if(errorCode.equals("ACK")){
				Toast.makeText(context, msg,Toast.LENGTH_SHORT).show();
				checkBindedWhenFinish();
				return;
			}

			Toast.makeText(context, msg,Toast.LENGTH_SHORT).show();
		} catch (Exception mE) {
			Toast.makeText(context, "保存失败",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * @description :获取药品分类失败
	 * @param errorMsg
	 */
	private void parseDrugTagsFail(String errorMsg) {
		if(UtilString.isNotBlank(errorMsg)){
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @description :获取药品分类成功
	 * @param resultJsonStr
	 */
	private void parseDrugTagsSuccess(String resultJsonStr) {
		try {
			JSONObject mJSONObject = new JSONObject(resultJsonStr);  
            String errorCode = mJSONObject.getString("errorCode");
            // A non-ACK reply returns here, which leaves the current list untouched and shows no
            // message.
            if ((Util.isEmpty(errorCode) || !errorCode.equals("ACK"))) {            
            	return;
            }
            // The list is cleared only after an "ACK" reply, so a failed fetch keeps the tags
            // already shown.
            dataList.clear();
         
                JSONArray dataJA = mJSONObject.getJSONArray("data");
                if(null != dataJA &&dataJA.length()>0){
                	
                	JSONObject statusJO;
                    for(int i=0; i<dataJA.length(); i++) {
                    	statusJO = dataJA.getJSONObject(i);
                    	// Each array entry must carry name, efficacyId and selected; a missing key
                    	// throws JSONException, which skips the rest and falls through to the 102
                    	// message below.
                    	OptionVO tempOptionVO = new OptionVO(statusJO.getString("name"),"",statusJO.getString("efficacyId"),"","");
                    	tempOptionVO.setSelected(statusJO.getString("selected"));
                		dataList.add(tempOptionVO);
                    }
                }
                mAdapter.notifyDataSetChanged();
                
                // Swaps the empty hint and the confirm button, so confirm cannot be tapped on an
                // empty list.
                if(dataList.size()>0){
                	emptyTV.setVisibility(View.GONE);
                	bindTagTV.setVisibility(View.VISIBLE);
                }
                else{
                	emptyTV.setVisibility(View.VISIBLE);
                	bindTagTV.setVisibility(View.GONE);
                }
                return;
		} 
		catch (JsonSyntaxException mE) {
			mE.printStackTrace();
		} 
		catch (JSONException mE) {
			mE.printStackTrace();
		}

		// Reached only after a caught parse exception, because the success path returns earlier.
		Message msg = handler.obtainMessage(102);
		msg.getData().putString("errorMsg", "获取分类失败");
		handler.sendMessage(msg);
	}
	
	/**
	 * @description :显示提示消息
	 */
	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}	
	
	private DialogMsgOpt forceDialog;
	/**
	 * Holds "add" after a tick or "del" after an untick, and is sent as the opt field of the
	 * single toggle request.
	 */
	private String bindOpt="";

	/**
	 * @description :绑定/取消绑定单个药品分类
	 */
	private class singleBindingDrugTagThread extends Thread{

		@Override
		public void run() {
			// Stays "" when the reply is empty without an exception; parseDrugTagsFail then shows
			// nothing, because it ignores blank text.
			String errorMsg = "";
			try {
				//绑定/取消绑定药品分类
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("drugId", null != drugId ? drugId : "");//要设置成对应的drugId
				map.put("efficacyId", null != efficacyIdStr ? efficacyIdStr : "");//要设置成对应的分类ID
				map.put("opt", bindOpt);//要设置成对应的add/del
				WebRequestUtils mWebRequestUtils = WebRequestUtils.getInstance(getApplicationContext()); 
				String resultJsonStr = mWebRequestUtils.synPost("https://m.clinic-portal.example/gateway/bindDrugEfficacyTags.action", map);
				// 3.再发消息在主线程,修改页面
				if (resultJsonStr != null && resultJsonStr.length() > 0) {

					Message msg = handler.obtainMessage(8);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "设置药品分类失败";
			}

			Message msg = handler.obtainMessage(102);//请求失败
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
			// The thread has no Runnable target, so Thread.run does nothing here.
			super.run();
		}
	};

	/**
	 * @description :提交药品的分类绑定
	 */
	private class BindingDrugTagThread extends Thread{

		@Override
		public void run() {
			String errorMsg = "";
			try {
				//修改药品分类
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("drugId", null != drugId ? drugId : "");//要设置成对应的drugId
				map.put("efficacyIdStr", null != efficacyIdStr ? efficacyIdStr : "");//已选分类ID,逗号分隔
				WebRequestUtils mWebRequestUtils = WebRequestUtils.getInstance(getApplicationContext()); 
				String resultJsonStr = mWebRequestUtils.synPost("https://m.clinic-portal.example/gateway/addDrugEfficacyTags.action", map);
				// 3.再发消息在主线程,修改页面
				if (resultJsonStr != null && resultJsonStr.length() > 0) {

					Message msg = handler.obtainMessage(7);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "设置药品分类失败";
			}

			Message msg = handler.obtainMessage(102);//请求失败
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
			super.run();
		}
	};
	
	
	private DialogInput dialogInput;
	
	/**
	 * Guards against an empty name before the network thread is started.
	 */
	private void addDoctorDrugTag(){
		if(TextUtils.isEmpty(tagName)){
			Toast.makeText(this, "请填写分类名称", Toast.LENGTH_SHORT).show();
		} else{
			new addDoctorDrugTagThread().start();
		}
	}
	
	private class addDoctorDrugTagThread extends Thread {

		@Override
		public void run() {
			String errorMsg = "";
			try {
				//添加药品分类
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				// Set from the input dialog before this thread is started.
				map.put("tagName", tagName);
				WebRequestUtils mWebRequestUtils = WebRequestUtils.getInstance(getApplicationContext()); 
				String resultJsonStr = mWebRequestUtils.synPost("https://m.clinic-portal.example/gateway/addDoctorDrugTag.action", map);

				// 3.再发消息在主线程,修改页面
				if (resultJsonStr != null && resultJsonStr.length() > 0) {

					Message msg = handler.obtainMessage(6);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "新增分类失败";
			}

			Message msg = handler.obtainMessage(102);//请求失败
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
			super.run();
		}
	}
	/**
	 * @description :获取分类
	 */
	private class getDrugTagsThread extends Thread {

		/**
		 * Fetches every tag with its selected flag for this drug; the reply is posted as 101, or
		 * as 102 on an empty reply or an exception.
		 */
		@Override
		public void run() {
			String errorMsg = "";
			try {
				//获取药品分类
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				// Unlike the bind threads, drugId is put here without replacing null by "".
				map.put("drugId", drugId);
				WebRequestUtils mWebRequestUtils = WebRequestUtils.getInstance(getApplicationContext()); 
				String resultJsonStr = mWebRequestUtils.synPost("https://m.clinic-portal.example/gateway/getDoctorDrugEfficacyTags.action", map);

				// 3.再发消息在主线程,修改页面
				if (resultJsonStr != null && resultJsonStr.length() > 0) {

					Message msg = handler.obtainMessage(101);//请求成功
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "获取分类失败";
			}

			Message msg = handler.obtainMessage(102);//请求失败
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
			super.run();
		}
	}

	/**
	 * On confirm, a blank name shows a toast and keeps the dialog open; a non-blank name starts
	 * the add request and closes the dialog.
	 */
	private void showNameInputDialog(String title,String inputHint){
		dialogInput = new DialogInput(context, title, inputHint, null,null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	switch (v.getId()) {
				case R.id.rl_cancel:
					dialogInput.dismiss();
					break;
				case R.id.rl_confirm:
					
					// Stored in the field because addDoctorDrugTagThread reads tagName when it
					// runs.
					tagName = dialogInput.getContent();
					if(UtilString.isNotBlank(tagName)){
						addDoctorDrugTag();
						dialogInput.dismiss();
					}
					else{
						Toast.makeText(context,"名称不能为空",Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
            	
            }

        });
		dialogInput.show();
		
	}
}
