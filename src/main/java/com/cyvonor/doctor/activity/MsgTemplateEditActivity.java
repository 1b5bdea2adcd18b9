/*
 * Edits or creates one quick-reply template. onCreate seeds templateId, group and content from the
 * launching intent, and the group row opens a picker whose answer returns through
 * onActivityResult. Submit and delete post to the server with this activity as the callback.
 * onSuccess and onFailure turn the replies into messages 2, 3 and 4 for MyHandler, which hides the
 * loading dialog and hands the JSON to afterUpdateSuccess or afterDelSuccess. On "ACK" those set
 * RESULT_OK and finish; on any other reply they show an error dialog.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgTemplateEditActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	@ViewInject(id = R.id.et_content)
	private EditText mEditText;
	@ViewInject(id = R.id.title_tv)
	private  TitleTextView titleTV;
	private Context context;
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	private DialogSelect dialog;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	/**
	 * Empty after onCreate when adding; it is sent as-is with the add request.
	 */
	private String templateId;
	/**
	 * Normalised to "" when blank, so addMsgTempLate can refuse to submit until a group is chosen.
	 */
	private String selectedGroupId;
	private String selectedGroupName;
	private String content;
	/**
	 * Carries server replies from the request callbacks to handleMessage, where the screen is
	 * updated.
	 */
	private MyHandler handler;

	@ViewInject(id = R.id.tv_selected_group)
	private TextView selectedGroupTV;
	@ViewInject(id = R.id.tv_selected_group_tips)
	private TextView selectedGroupTipsTV;

	@ViewInject(click="click",id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(click="click",id = R.id.btn_submit)
	private Button mConfirmBtn;
	@ViewInject(click="click",id=R.id.rl_group)
	private RelativeLayout groupRL;
	@ViewInject(click="click",id=R.id.rl_del)
	private RelativeLayout delRL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
        setContentView(R.layout.activity_edit_msgtemplate);
        handler=new MyHandler(this);

		// The login name, or "" if none is stored, is sent as the account number in both add and
		// delete requests.
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

		Intent receIntent=getIntent();
		templateId=receIntent.getStringExtra("templateId");
		selectedGroupId=receIntent.getStringExtra("groupId");
		selectedGroupName=receIntent.getStringExtra("groupName");

		if(UtilString.isBlank(selectedGroupId)){
			selectedGroupId="";
		}

		// Exactly one of the chosen-name label and the hint label is visible at a time.
		if(UtilString.isNotBlank(selectedGroupName)){
			selectedGroupTV.setText(selectedGroupName);
			selectedGroupTV.setVisibility(View.VISIBLE);
			selectedGroupTipsTV.setVisibility(View.GONE);
		}else {
			selectedGroupName="";
			selectedGroupTV.setVisibility(View.GONE);
			selectedGroupTipsTV.setVisibility(View.VISIBLE);
		}

		// A blank id means a new template, so the title uses the add wording; otherwise it uses
		// the edit wording.
		if(UtilString.isBlank(templateId)){
			templateId="";
			titleTV.setText("新增快捷回复");
		}else {
			titleTV.setText("修改快捷回复");
		}

		// The delete row depends on whether content arrived, not on templateId, so it shows only
		// when existing text was passed in.
		content=receIntent.getStringExtra("content");
		if(UtilString.isBlank(content)){
			delRL.setVisibility(View.GONE);
		}else {
			delRL.setVisibility(View.VISIBLE);
			mEditText.setText(content);
		}
    }

	/**
	 * Bound to the four views through the click attribute of ViewInject.
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				hideSoftkeyboard();
				finish();
				break;
			case R.id.btn_submit:
				addMsgTempLate();
				break;
			case R.id.rl_del:
				// Only the confirm button shows the loading dialog and sends the delete; cancel
				// just closes the dialog.
				existDialog = new DialogSelect(context, "确定删除吗？", "", "确定", "取消",new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								showLoadingDialog("处理中");
								deleteMsgTempById();
								break;
						}
					}
				});
				existDialog.show();
				break;
			case R.id.rl_group:
				Intent intent=new Intent();
				intent.setClass(context,MsgTemplateGroupEditActivity.class);
				intent.putExtra("fromActivity","selectGroup");
				// Request code 30 must match the check in onActivityResult.
				startActivityForResult(intent,30);
				break;
		}
	}

	private void hideSoftkeyboard() {
		if(mEditText!=null){
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the picker returns a blank name, the earlier selection is kept and only the label
		// visibility is re-synced. For example, with group A chosen before, a blank answer leaves
		// A selected.
		if(resultCode==RESULT_OK && requestCode==30){
			String groupName=data.getStringExtra("groupName");
			String groupId=data.getStringExtra("groupId");
			if(UtilString.isNotBlank(groupName)){
				selectedGroupId=groupId;
				selectedGroupName=groupName;
				selectedGroupTV.setText(groupName);
				selectedGroupTV.setVisibility(View.VISIBLE);
				selectedGroupTipsTV.setVisibility(View.GONE);
			}else {
				if(UtilString.isNotBlank(selectedGroupName)){
					selectedGroupTV.setVisibility(View.VISIBLE);
					selectedGroupTipsTV.setVisibility(View.GONE);
				}else {
					selectedGroupTV.setVisibility(View.GONE);
					selectedGroupTipsTV.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void addMsgTempLate(){
		// The trimmed text is stored in the field because afterUpdateSuccess returns it to the
		// caller.
		content=mEditText.getText().toString().trim();

		if(TextUtils.isEmpty(content)){
			Toast.makeText(this,"请填写快捷回复内容",Toast.LENGTH_SHORT).show();
			return;
		}

		// For example, a new template whose intent carried no groupId stops here until a group is
		// picked.
		if(TextUtils.isEmpty(selectedGroupId)){
			Toast.makeText(this,"请选择分组",Toast.LENGTH_SHORT).show();
			return;
		}

		Map<String,String> map=new HashMap<>();
		map.put("fromAccountNo", doctorAccountNo);
		map.put("content", content);
		map.put("groupId",""+selectedGroupId);
		map.put("templateId",""+templateId);
		// Both requests use this activity as the callback, so onSuccess tells the replies apart by
		// URL.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctor-app.example/gateway/addDoctorMsgTemplates.action", map, this);
	}

	private void deleteMsgTempById(){
		Map<String,String> map=new HashMap<>();
		map.put("templateId", templateId);
		map.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctor-app.example/gateway/delDoctorMsgTemplates.action", map, this);
	}

	@Override
	public void onLoading(long total, long current) {

	}

	@Override
	public void onSuccess(String url, String result) {
		// A URL matching neither branch sends no message, so no handler work or dialog hiding
		// happens for it.
		if(TextUtils.equals(url,"https://m.doctor-app.example/gateway/addDoctorMsgTemplates.action")){
			Message msg=handler.obtainMessage(3);
			Bundle b=new Bundle();
			b.putString("resultJsonStr",result);
			msg.setData(b);
			handler.sendMessage(msg);
		}else if(url.equals("https://m.doctor-app.example/gateway/delDoctorMsgTemplates.action")){
			Message msg=handler.obtainMessage(4);
			Bundle b=new Bundle();
			b.putString("resultJsonStr",result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String error) {
		// A failure of either request leads to the same network-error toast.
		handler.sendEmptyMessage(2);
	}

	/**
	 * Static, with a weak reference, so queued messages don't keep a destroyed activity alive; if
	 * it has been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<MsgTemplateEditActivity> mActivity;
		MyHandler(MsgTemplateEditActivity activity) {
			mActivity = new WeakReference<MsgTemplateEditActivity>(activity);
		}
		@Override
		public void handleMessage(final Message msg) {
			MsgTemplateEditActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Runs before every message code, so any reply closes the dialog opened for delete.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				case 2:
					Toast.makeText(theActivity,"网络异常",Toast.LENGTH_SHORT).show();
					break;
				case 3:
					theActivity.afterUpdateSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 4:
					theActivity.afterDelSuccess(msg.getData().getString("resultJsonStr"));
					break;
			}
		}
	}

	/**
	 * Saving succeeds only when errorCode equals "ACK". A missing key or bad JSON throws, and any
	 * other code falls through; both reach the error dialog below.
	 */
	private void afterUpdateSuccess(String resultJsonStr){
		try {
			JSONObject jsonObject=new JSONObject(resultJsonStr);
			String errorCode=jsonObject.getString("errorCode");
			if(TextUtils.equals("ACK",errorCode)){
				hideSoftkeyboard();
				Toast.makeText(context,"保存成功",Toast.LENGTH_SHORT).show();
				Intent data=new Intent();
				data.putExtra("content",content);
				// The caller gets the saved text and group under content, selectedGroupId and
				// selectedGroupName.
				data.putExtra("selectedGroupId",""+selectedGroupId);
				data.putExtra("selectedGroupName",""+selectedGroupName);
				setResult(RESULT_OK,data);
				finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showError("保存失败");
	}

	/**
	 * Same "ACK" rule as saving, but the result carries no extras.
	 */
	private void afterDelSuccess(String resultJsonStr){
		try {
			JSONObject jsonObject=new JSONObject(resultJsonStr);
			String errorCode=jsonObject.getString("errorCode");
			if(TextUtils.equals("ACK",errorCode)){
				Toast.makeText(context,"删除成功",Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showError("删除失败");
	}

	/**
	 * The parameter shadows the content field, so the message text never touches the template
	 * text.
	 */
	private void showError(String content){
		forceDialog = new DialogMsgOpt(context, content, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					// Only the confirm button closes this dialog.
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						break;
				}
			}
		});
		forceDialog.show();
	}

	@Override
	protected void onDestroy() {
		if(existDialog!=null){
			existDialog.dismiss();
		}
		if(forceDialog!=null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

}
