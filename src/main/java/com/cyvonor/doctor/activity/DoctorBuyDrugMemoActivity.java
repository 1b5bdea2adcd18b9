/*
 * Lets a doctor view and edit a drug-purchase memo for one patient, helped by a list of template
 * texts. onCreate reads the doctor account from the "data" preferences and the patient account,
 * patient info and any memo text from the intent. It then posts an asynchronous load whose
 * response reaches onSuccess and goes to MyHandler as message 2, which fills the editor and the
 * template list on the main thread. Tapping a template copies its text into the editor. The update
 * button copies the editor text into title and starts updateServiceSettingThread, whose blocking
 * post reports back as message 1, or as message 3 with a toast.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.QuicklyReplyBean;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 药品备注
 */
public class DoctorBuyDrugMemoActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	// 医生账号
	private String doctorAccountNo;
	// 患者账号
	private String patientAccountNo;
	/**
	 * Holds this activity so the adapter's inflation and the toast in afterUpdateRemindSuccess
	 * have a context.
	 */
	private Context context;
	/**
	 * Set from each update response; only the value "ACK" closes the screen.
	 */
	private String errorCode;
	@ViewInject(id = R.id.tv_fullname)
	private TextView fullnameTV;

	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView gobackIV;
	/**
	 * 文字自动监听
	 */
	private TextWatcher textWatcher;
	@ViewInject(id = R.id.et_content)
	private EditText etReturnPrice;
	@ViewInject(click = "click", id = R.id.tv_edit_bank)
	private TextView tvUpdateBtn;
	@ViewInject(click = "click", id = R.id.tv_content_length)
	private TextView contentLenTV;
	@ViewInject(click = "click", id = R.id.rl_selected_content)
	private RelativeLayout clearRL;
	/**
	 * Opened in onCreate and read for the login name, and for the big-font flag keyed by the
	 * doctor account each time a row is built.
	 */
	private SharedPreferences sharedata;

	/**
	 * Caches the two row views so getView looks them up only when a row is first inflated.
	 */
	private class ViewHolder {
		TextView tvSort;
		TextView tvName;
	}

	/**
	 * The memo text: taken from the intent, replaced by the loaded setting, and overwritten from
	 * the editor just before an update is sent.
	 */
	private String title;
	@ViewInject(id = R.id.listview)
	private ListView listView;
	private QuickReplyAdapter quickReplyAdapter;
	private List<QuicklyReplyBean> mData;
	/**
	 * Created on the main thread in onCreate, so every message it receives is handled there.
	 */
	private MyHandler handler;

	private DialogMsgOpt forceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_buy_drug);
		context = this;
		handler = new MyHandler(this);
		mData = new ArrayList<QuicklyReplyBean>();
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Defaults to an empty account when no login name has been stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		etReturnPrice.clearFocus();

		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		fullnameTV.setText(getIntent().getStringExtra("patientInfo"));
		title = getIntent().getStringExtra("buyDrugMemo");

		textWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// The counter uses the trimmed length, e.g. "  ab " shows "2/50"; it only displays the
			// count and does not cut input.
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				contentLenTV.setText(str.length() + "/" + 50);
			}
		};
		etReturnPrice.addTextChangedListener(textWatcher);
		// Setting the text after the watcher is attached makes the counter show the starting
		// length; a missing extra becomes an empty editor.
		etReturnPrice.setText(title != null ? title : "");
		// The adapter keeps the same list object as mData, so clearing and refilling mData and
		// then calling notifyDataSetChanged redraws the list.
		quickReplyAdapter = new QuickReplyAdapter(mData);
		listView.setAdapter(quickReplyAdapter);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mData directly because the adapter shows that list in
				// order.
				String labelName = mData.get(position).getContent();
				etReturnPrice.setText(labelName);
			}
		});
		// Runs last so the handler, adapter and list are ready when the response arrives.
		loadServiceSetting();
	}

	/**
	 * 加载设置
	 */
	private void loadServiceSetting() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("fromAccountNo", doctorAccountNo);
		parameters.put("patientAccountNo", patientAccountNo);
		// The result comes back through this activity's CallBack methods, with the request address
		// as the first argument of onSuccess.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.app-gateway.example/gateway/getDoctorPreMemoSetting.action", parameters,
				this);
	}

	/**
	 * 处理点击事件
	 *
	 * @param v
	 *            事件来源view
	 */
	public void click(android.view.View v) {
		// Reached through the click attribute of the @ViewInject fields; contentLenTV is wired
		// here too but falls to the default branch and does nothing.
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_selected_content:
			etReturnPrice.setText("");
			break;
		case R.id.tv_edit_bank:
			updateRemind();
			break;
		default:
			break;
		}

	}

	/**
	 * 更新提醒
	 */
	private void updateRemind() {
		// Captured on the main thread before the background thread reads title.
		title = etReturnPrice.getText().toString();
		closeKeyboard(handler, 200);
		new updateServiceSettingThread().start();
	}

	@Override
	public void onSuccess(String request, String response) {
		// Only the load request is matched; any other request gets the generic toast.
		if (TextUtils.equals(request, "https://m.app-gateway.example/gateway/getDoctorPreMemoSetting.action")) {
			// Passing the response through the handler moves the UI work onto the main thread.
			Message msg = handler.obtainMessage(2);
			msg.getData().putString("resultJsonStr", response);
			handler.sendMessage(msg);
		} else {
			String errorMsg = "";
			// errorMsg starts empty, so the fallback text is what the toast shows.
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = "请求失败，请稍后重试";
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onFailure(String response) {

	}

	@Override
	protected void onDestroy() {
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	// 在handler中取出消息并显示到界面上
	static class MyHandler extends Handler {
		WeakReference<DoctorBuyDrugMemoActivity> mActivity;

		MyHandler(DoctorBuyDrugMemoActivity activity) {
			mActivity = new WeakReference<DoctorBuyDrugMemoActivity>(activity);
		}

		/**
		 * Every message first hides the loading dialog, then dispatches on what: 1 is an update
		 * result, 2 a loaded setting, 3 an error text.
		 */
		public void handleMessage(Message msg) {
			DoctorBuyDrugMemoActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			theActivity.hideLoadingDialog();
			switch (msg.what) {

			case 1:
				theActivity.afterUpdateRemindSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 2:
				theActivity.afterLoadSetting(msg.getData().getString("resultJsonStr"));
				break;
			case 3:

				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();

				break;
			}
		}
	}

	/**
	 * Runs the update off the main thread because synPost blocks; results come back only through
	 * the handler.
	 */
	private class updateServiceSettingThread extends Thread {
		public void run() {
			super.run();
			String errorMsg = "";
			try {

				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("fromAccountNo", doctorAccountNo);
				parameters.put("fromAccountType", "doctor");
				parameters.put("patientAccountNo", patientAccountNo);
				parameters.put("buyDrugMemo", title);

				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());

				String response = instance.synPost("https://m.app-gateway.example/gateway/doctorPreMemo.action", parameters);

				// A non-null response goes out as message 1 and returns early so no error message
				// follows; a null response or an exception falls through to message 3 with its own
				// text.
				if (response != null) {
					Message msg = handler.obtainMessage(1);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", response);
					handler.sendMessage(msg);
					return;
				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(3);
			Bundle data = msg.getData();
			data.putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 加载快速回复
	 * 
	 * @param jsonStr
	 *            快速回复json
	 */
	private void afterLoadSetting(String jsonStr) {

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// The memo is replaced only when the key is present; otherwise the editor keeps the
			// intent's text.
			if (jsonObject.has("buyDrugMemo")) {
				title = jsonObject.getString("buyDrugMemo");
				etReturnPrice.setText(title != null ? title : "");
			}
			// Cleared even when "templates" is absent, so a response without it leaves an empty
			// list.
			mData.clear();
			if (jsonObject.has("templates")) {
				JSONArray quickArray = jsonObject.getJSONArray("templates");

				for (int i = 0; i < quickArray.length(); i++) {
					JSONObject row = quickArray.getJSONObject(i);
					// content and templateId are required: a row lacking either throws and jumps
					// to the catch, skipping notifyDataSetChanged.
					String sContent = row.getString("content");
					String templateId = row.getString("templateId");
					String groupId = "";
					if (row.has("groupId")) {
						groupId = row.getString("groupId");
					}
					String groupName = "";
					if (row.has("groupName")) {
						groupName = row.getString("groupName");
					}
					// Rows without seq get 9999.
					int seq = 9999;
					if (row.has("seq")) {
						seq = row.getInt("seq");
					}

					QuicklyReplyBean quicklyReplyBean = new QuicklyReplyBean();
					quicklyReplyBean.setTemplateId(templateId);
					quicklyReplyBean.setContent(sContent);
					quicklyReplyBean.setSeq(seq);

					mData.add(quicklyReplyBean);
				}
			}

			quickReplyAdapter.notifyDataSetChanged();

		} catch (Exception ex) {

		}

	}

	private void afterUpdateRemindSuccess(String jsonStr) {

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);

			// Both keys are required; if either is missing the exception ends the method with no
			// toast.
			String errorMsg = jsonObject.getString("errorMsg");
			errorCode = jsonObject.getString("errorCode");
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

			// "ACK" returns RESULT_OK to the caller and closes the screen; any other code leaves
			// it open with the server's message shown.
			if (errorCode != null && errorCode.equals("ACK")) {
				setResult(Activity.RESULT_OK);
				finish();
			} 
		} catch (Exception ex) {

		}
	}

	private class QuickReplyAdapter extends BaseAdapter {

		/**
		 * The same list instance that was passed in, not a copy.
		 */
		private List<QuicklyReplyBean> mData;

		public QuickReplyAdapter(List<QuicklyReplyBean> mData) {
			this.mData = mData;
		}

		public List<QuicklyReplyBean> getmData() {
			return mData;
		}

		public void setmData(List<QuicklyReplyBean> mData) {
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public QuicklyReplyBean getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.adapter_msgtemplate, null);
				holder.tvName = convertView.findViewById(R.id.tv_content);
				holder.tvSort = convertView.findViewById(R.id.tv_sort_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			QuicklyReplyBean quicklyReplyBean = mData.get(position);
			// The number shown is 1-based from the position, e.g. the first row shows "1", not the
			// row's seq.
			holder.tvSort.setText((position + 1) + "");
			holder.tvName.setText(quicklyReplyBean.getContent());
			// A flag of 1 sets both texts to 18 pt; any other value leaves the layout's size.
			if (sharedata.getInt("show_big_font_" + doctorAccountNo, 0) == 1) {
				holder.tvSort.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
				holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
			}
			return convertView;
		}

	}
}
