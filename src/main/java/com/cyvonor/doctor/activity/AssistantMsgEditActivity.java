/*
 * Lets a doctor write a text message to one patient and send it, and offers a bottom popup of
 * saved quick-reply templates sorted into groups. onCreate reads the doctor account from
 * preferences and reads the patient account and any prefilled text from the launching intent.
 * Every request posts through WebRequestUtils with this activity as callback. onSuccess picks a
 * handler message code by the exact request URL, and MyHandler then calls the matching after…
 * method. The popup asks for the groups first. The selected groupId drives the template request,
 * and tapping a template copies its text into the editor.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.MsgTemplateMemberBean.TemplatesBean;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.SwipeListView;
import com.cyvonor.view.TitleTextView;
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
 * Implements the network callback so results arrive in onSuccess/onFailure, and implements
 * OnClickListener for the popup's cancel, add and background views, while title-bar views reach
 * click(View) through the ViewInject bindings.
 */
@SuppressWarnings("deprecation")
public class AssistantMsgEditActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String>, View.OnClickListener {

	@ViewInject(id = R.id.title_tv)
	private TitleTextView titleTV;
	/**
	 * The "click" attribute names the method the injection wires up, so rl_save, toback and
	 * tv_view_pics all end in click(View).
	 */
	@ViewInject(click = "click", id = R.id.rl_save)
	private RelativeLayout saveRL;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.et_content)
	private EditText mEditText;
	private SharedPreferences sharedata;
	/**
	 * Network callbacks are funnelled through this handler so every UI update runs on the main
	 * thread; the message codes used are 2, 3, 9, 31, 90, 91 and 110.
	 */
	private MyHandler handler;
	private Context context;
	private DialogSelect dialog;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private String patientAccountNo;
	private String doctorAccountNo;
	private String actualPatientId;
	/**
	 * Each send path overwrites this with the editor's current text before building its request.
	 */
	private String content;
	private String recordId;
	@ViewInject(id = R.id.tv_view_pics, click="click")
	private TextView chatPicsTV;
	private SwipeListView lvAnswer = null;
	private PopupWindow window;
	private QuickReplyAdapter mAdapter;
	/**
	 * QuickReplyAdapter keeps this same list instance, so results are cleared and refilled in
	 * place and then announced with notifyDataSetChanged; assigning a new list here would leave
	 * the adapter showing the old one.
	 */
	private ArrayList<TemplatesBean> mData;
	private HorizontalListView groupLV=null;
	private HorizontalListAdapter hAdapter;
	private ArrayList<OptionVO> groupList;
	private int status=1;
	/**
	 * gotoViewPics stops with a toast while this list is empty.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	
	private TextView tvCancel;
	private TextView tvAdd;
	
	/**
	 * mContent, mId and mIsSend hold the arguments of the most recent getMsgTempById call.
	 */
	private String mContent;
	private int mId;
	private ProgressBar pb2;
	private boolean mIsSend;
	/**
	 * The currently selected template group: a blank groupId makes afterGetGroupSuccess pick the
	 * first returned group, and both values are passed to MsgTemplateEditActivity on add.
	 */
	private String groupId, groupName;
	private ArrayList<TemplatesBean> groupId1List;
	private ArrayList<TemplatesBean> groupId2List;
	/**
	 * Set when a row is swiped away; used by the delete request and again to find the bean to drop
	 * after the server acknowledges.
	 */
	private String templateId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_assistant_msg_edit);
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty account when no login name was ever stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		Intent intent = getIntent();
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		content = intent.getStringExtra("content");
		// Prefilled text is placed with the caret at its end so typing continues after it.
		if(UtilString.isNotBlank(content)){
			mEditText.setText(content);
			mEditText.setSelection(content.length());
		}
		// Created here, before the popup exists, so the adapter built later wraps this exact list.
		mData = new ArrayList<TemplatesBean>();
		
		groupId1List = new ArrayList<TemplatesBean>();
		groupId2List = new ArrayList<TemplatesBean>();
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.rl_save:
			gotoSaveRecord();
			break;
		case R.id.toback:
			this.finish();
			break;
		case R.id.tv_view_pics:
			showQuickReply();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the untrimmed text, while updateDiagnosisRecord checks it trimmed: input "   " passes
	 * this test but stops with a toast there.
	 */
	private void gotoSaveRecord() {
		content = mEditText.getText().toString();
		if (UtilString.isBlank(content)) {
			Toast.makeText(context, "请输入消息内容", Toast.LENGTH_SHORT).show();
		} else {
			updateDiagnosisRecord();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 27 is the one gotoViewPics uses; only a non-blank returned text replaces
		// the editor contents.
		if (resultCode == RESULT_OK && requestCode == 27) {
			String content = intent.getStringExtra("content");
			if(UtilString.isNotBlank(content)){
				mEditText.setText(content);
				mEditText.setSelection(content.length());
			}
		}
	}
	
	private void addMsgTempLate(){
		content = mEditText.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			Toast.makeText(this, "请填写快捷回复", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", doctorAccountNo);
		params.put("patientAccountNo", patientAccountNo);
		params.put("recordContent", content);
		params.put("actualPatientId", ""+actualPatientId);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/addDiagnosisRecord.action", params, this);
	}
	
	// 医生回复
	private void updateDiagnosisRecord() {
		content = mEditText.getText().toString().trim();
		if(TextUtils.isEmpty(content)){
			Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", doctorAccountNo);
		params.put("toAccountNo", patientAccountNo);
		params.put("content", content);
		params.put("messageType", "text");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/assSendMsg.action", params, this);
	}

	/**
	 * Matches each response by its exact URL and forwards the body under "resultJsonStr" to the
	 * handler, so the UI work runs in handleMessage; a URL not listed here, such as
	 * addDiagnosisRecord, is dropped.
	 */
	@Override
	public void onSuccess(String requestUrl, String resultJsonStr) {
		if (TextUtils.equals(requestUrl, "https://m.clinic.example/gateway/assSendMsg.action")) {
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		}else if(TextUtils.equals(requestUrl, "https://m.clinic.example/gateway/getDoctorMsgTemplatesV2.action")){
			Message msg = handler
					.obtainMessage(9);
			msg.getData().putString("resultJsonStr",
					resultJsonStr);
			handler.sendMessage(msg);
		}else if (TextUtils.equals(requestUrl, "https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action")) {
			Message msg = handler.obtainMessage(90);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		}else if (TextUtils.equals(requestUrl, "https://m.clinic.example/gateway/addDoctorMsgTemplates.action")) {
			Message msg = handler.obtainMessage(31);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		}else if(requestUrl.equals("https://m.clinic.example/gateway/delDoctorMsgTemplates.action")){
			Message msg = handler
					.obtainMessage(110);
			msg.getData().putString("resultJsonStr",
					resultJsonStr);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String error) {
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onLoading(long count, long current) {
	}

	/**
	 * Opens the picture preview for result code 27 and sends the editor text along so the preview
	 * can hand back an edited version.
	 */
	private void gotoViewPics() {
		if(filePaths.size()<=0){
			Toast.makeText(context, "暂无聊天图片", Toast.LENGTH_SHORT).show();
			return;
		}
		String currentUrl="";
		String content = mEditText.getText().toString();
		Intent intent = new Intent(context,PictureMultiPreviewInputActivity.class);
		intent.putExtra("currentUrl", currentUrl);
		intent.putStringArrayListExtra("imgUrls", filePaths);
		intent.putExtra("content", content==null?"":content);
		intent.putExtra("cacheFolder", "chat");
		startActivityForResult(intent, 27);
	}

	/**
	 * Only errorCode "ACK" counts as sent, which hides the keyboard and empties the editor; any
	 * other code shows a failure toast, and unparsable JSON or a missing errorCode is only logged.
	 */
	private void afterUpdateSuccess(String resultJsonStr) {
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			String errorCode = json.getString("errorCode");
			if (TextUtils.equals("ACK", errorCode)) {
				if (mEditText != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
				mEditText.setText("");
				Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new one-button dialog each call and keeps it in forceDialog so onDestroy can
	 * dismiss it.
	 */
	private void showError(final String content){
		forceDialog = new DialogMsgOpt(context, content, "确定",new View.OnClickListener() {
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
	
	@Override
	protected void onDestroy() {
		if(null != existDialog){
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	// 显示快捷回复
	private void showQuickReply() {
		if (window == null) {
			View view = View.inflate(this, R.layout.pop_answer, null);
			lvAnswer = view.findViewById(R.id.lv_answer);
			TextView tvEmpty = view.findViewById(R.id.tv_empty);
			pb2 = view.findViewById(R.id.pb_loading);
			View view_bg=view.findViewById(R.id.view_bg);
			
			groupLV=view.findViewById(R.id.h_listview);
			tvCancel = view.findViewById(R.id.tv_cancel);
			tvAdd = view.findViewById(R.id.tv_add);
			
			lvAnswer.setEmptyView(tvEmpty);
			lvAnswer.setVerticalScrollBarEnabled(false);
			
			tvCancel.setOnClickListener(this);
			tvAdd.setOnClickListener(this);
			view_bg.setOnClickListener(this);
			mAdapter = new QuickReplyAdapter(mData);
			// The swiped row view is removed at once and the server delete is posted; mData itself
			// changes only after the delete is acknowledged.
			mAdapter.setRightItemClickListener(new ChatActivity.onRightItemClickListener() {
				@Override
				public void onRightItemClick(View v, int position) {
					if(mData.get(position) != null)
					{
						lvAnswer.deleteItem((View) v.getParent());
						templateId = mData.get(position).getTemplateId()+"";
						deleteMsgTempById();
					}
				}
			});
			lvAnswer.setAdapter(mAdapter);
			// A template tap replaces, not appends to, the editor text and closes the popup.
			lvAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					String content = mData.get(position).getContent();
					mData.get(position).getTemplateId();
					mEditText.setText(content);
					if(null != window){
						window.dismiss();
					}
				}
			});
			groupList = new ArrayList<OptionVO>();
			hAdapter = new HorizontalListAdapter(this, groupList);
			groupLV.setAdapter(hAdapter);
			// Marks only the tapped group "Y", clears the rest, stores its id and name, then
			// message 91 reloads the templates for that group.
			groupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					
					OptionVO selOptionVO = groupList.get(position);
					if(selOptionVO==null){
						return;
					}
					groupId = selOptionVO.getVal();
					groupName = selOptionVO.getName();
					for (OptionVO checkOptionVO :  groupList) {
						checkOptionVO.setSelected("");
					}
					selOptionVO.setSelected("Y");
					hAdapter.notifyDataSetChanged();
					handler.sendEmptyMessage(91);
				}
			});
			// Spans the full width and is anchored to the bottom of the activity's decor view.
			window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setFocusable(true);
			window.setOutsideTouchable(true);
			window.setAnimationStyle(R.style.mypopwindow_anim_style);
			window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		} else {
			status = 1;
			window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
		// 隐藏软键盘
		if (mEditText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		// 获取分组
		getMsgTemplateGroups();
		
	}

	// 快捷回复滑动删除
	public interface onRightItemClickListener {
	    void onRightItemClick(View v, int position);
	}

	/**
	 * 获取分组
	 */
	private void getMsgTemplateGroups() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action", params, this);
	}

	/**
	 * 删除模板
	 */
	private void deleteMsgTempById() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("templateId", templateId);
		params.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/delDoctorMsgTemplates.action", params, this);
	}

	/**
	 * 获取模板
	 */
	private void getMsgTempById(boolean isSend, String mcontent, int id) {
		getMsgTempById(null, isSend, mcontent, id);
	}
	
	/**
	 * Shows the given spinner, records the arguments, and requests the templates for the current
	 * groupId (an empty string when none is set); the reply is routed as message 9.
	 */
	private void getMsgTempById(ProgressBar pb, boolean isSend, String mcontent, int id) {
		if(pb!=null){
			pb.setVisibility(View.VISIBLE);
		}
		mIsSend = isSend;
		mContent = mcontent;
		mId = id;
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo);
		params.put("groupId", groupId==null?"":groupId);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/getDoctorMsgTemplatesV2.action", params, this);
	}
	
	/**
	 * Hides the popup spinner, then rebuilds mData in place from the Gson-parsed templates; any
	 * exception, such as bad JSON or null templates, is swallowed.
	 */
	private void afterLoadQuickReplySuccess(String resultJsonStr) {
		try {
			if(pb2 != null)
			{
				pb2.setVisibility(View.GONE);
			}
			mData.clear();
			Gson gson = new Gson();
			MsgTemplateMemberBean data = gson.fromJson(resultJsonStr, MsgTemplateMemberBean.class);
			List<TemplatesBean> templateList = data.getTemplates();
			
			for (TemplatesBean templatesBean : templateList) {
				templatesBean.getGroupId();
				mData.add(templatesBean);
				
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 快捷回复
	 *
	 */
	private class QuickReplyAdapter extends BaseAdapter {

		private List<TemplatesBean> mData;
		private ChatActivity.onRightItemClickListener mListener;
		public List<TemplatesBean> getmData() {
			return mData;
		}

		public void setmData(List<TemplatesBean> mData) {
			this.mData = mData;
		}

		public QuickReplyAdapter(List<TemplatesBean> data){
			mData = data;
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}
		
		@Override
		public TemplatesBean getItem(int position) {
			return mData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(context, R.layout.adapter_msgtemplate, null);
				holder.tvName=convertView.findViewById(R.id.tv_content);
				holder.tvSort = convertView.findViewById(R.id.tv_sort_num);
				holder.item_left = convertView.findViewById(R.id.item_left);
				holder.item_right = convertView.findViewById(R.id.item_right);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			holder.item_left.setLayoutParams(layoutParams1);
			
			// LinearLayout.LayoutParams takes pixels, so the delete panel is 130 px wide
			// regardless of screen density.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(130, ViewGroup.LayoutParams.MATCH_PARENT);
			holder.item_right.setLayoutParams(layoutParams);
			holder.item_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mListener != null)
					{
						mListener.onRightItemClick(v,position);
					}
				}
			});
			
			TemplatesBean orderVO = mData.get(position);
			// Numbers are 1-based: position 0 shows "1".
			holder.tvSort.setText(position+1+"");
			holder.tvName.setText(orderVO.getContent());
			// Alternates row backgrounds: even positions white, odd positions gray.
			if(position%2==0){
				 holder.item_left.setBackgroundColor(context.getResources().getColor(R.color.white));  
			}else{
				holder.item_left.setBackgroundColor(context.getResources().getColor(R.color.bg_gray)); 
			}
			return convertView;
		}

		private class ViewHolder{
			TextView tvName;
			TextView tvSort;
			RelativeLayout item_left;
			RelativeLayout item_right;
		}
		public void setRightItemClickListener(ChatActivity.onRightItemClickListener listener) {
		    mListener = listener;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add:
			Intent intent1 = new Intent(this,MsgTemplateEditActivity.class);
			intent1.putExtra("groupName", groupName);
			intent1.putExtra("groupId", groupId);
			startActivityForResult(intent1, 28);
			break;
		case R.id.tv_cancel:
			if(window != null)
			{
				window.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the activity only weakly so queued messages do not keep a destroyed activity alive;
	 * each message first hides the loading dialog.
	 */
	static class MyHandler extends Handler {
		WeakReference<AssistantMsgEditActivity> mActivity;

		MyHandler(AssistantMsgEditActivity activity) {
			mActivity = new WeakReference<AssistantMsgEditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AssistantMsgEditActivity theActivity = mActivity.get();
			// The activity was already collected, so the message is dropped.
			if (theActivity == null) {
				return;
			}
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 3:
				theActivity.afterUpdateSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 2:
				if (theActivity.pb2 != null) {
					theActivity.pb2.setVisibility(View.GONE);
				}
				Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
			break;
			case 91:
				// Sent by a group tap: reload templates for the newly chosen group with the popup
				// spinner.
				theActivity.getMsgTempById(theActivity.pb2, false, null, -1);
				break;
			case 10:
				theActivity.gotoViewPics();
				break;
			case 11:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 9:
				theActivity.afterLoadQuickReplySuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 90:
				theActivity.afterGetGroupSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 31:
				theActivity.afterAddMsgTemplate(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 110:
				theActivity.afterDelQuickReplySuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 获取分组
	 * @param responseJsonStr
	 */
	private void afterGetGroupSuccess(String responseJsonStr){
		groupList.clear();
		try {
			JSONObject json = new JSONObject(responseJsonStr);
			if(json.has("groups")){
				JSONArray dataArray = json.getJSONArray("groups");
				for(int i=0; i<dataArray.length(); i++){
					JSONObject item = dataArray.getJSONObject(i);
					String groupName =item.getString("groupName");
					String groupId =item.getString("groupId");
					OptionVO orderVO = new OptionVO(groupName, "", groupId, "", "");
					if (UtilString.isBlank(this.groupId)) {
						orderVO.setSelected("Y");
						this.groupId = orderVO.getVal();
						this.groupName = orderVO.getName();
						getMsgTempById(pb2, false, null, -1);
					}else if(this.groupId.equals(orderVO.getVal())){
						orderVO.setSelected("Y");
					}
					groupList.add(orderVO);
				}
				hAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * 添加模板
	 * @param responseJsonStr
	 */
	private void afterAddMsgTemplate(String responseJsonStr){
		try {
			JSONObject json = new JSONObject(responseJsonStr);
			String errorMsg = json.getString("errorMsg");
			
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除快捷回复
	 * 
	 * @param responseJsonStr
	 */
	private void afterDelQuickReplySuccess(String responseJsonStr) {
		try {
			JSONObject json = new JSONObject(responseJsonStr);
			String errorCode = json.getString("errorCode");
			if (TextUtils.equals("ACK", errorCode)) {
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				for (TemplatesBean bean : mData) {
					if (templateId.equals(bean.getTemplateId()+"")) {
						mData.remove(bean);
						break;
					}
				}
				
				getMsgTempById(pb2, false, null, -1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
