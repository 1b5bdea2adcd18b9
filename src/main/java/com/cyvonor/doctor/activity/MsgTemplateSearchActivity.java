/*
 * Lets the user search message templates by keyword and hands the chosen template's text back to
 * the calling screen. Each edit of the search box increments requestSeq and starts a
 * getMsgTemplatesThread, which posts the account number and keyword to the server and sends the
 * JSON reply, tagged with its sequence, to MyHandler on the main thread. The handler drops replies
 * that are no longer the latest and passes the rest to parseMsgTemplate. parseMsgTemplate refills
 * searchTipsList in place, and RewardAdapter displays that same list. Tapping a row returns its
 * text as the "content" extra with RESULT_OK; network and parse failures arrive as what=3 messages
 * shown as toasts.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgTemplateSearchActivity extends BaseActivity {
	private Context context;
	private SharedPreferences sharedata;
	private TextWatcher textWatcher;

	@ViewInject(id = R.id.title_tv)
	private TitleTextView pageTitleTV;
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchLL;
	@ViewInject(click = "click", id = R.id.rl_close)
	private RelativeLayout closeRL;
	@ViewInject(id = R.id.iv_close)
	private ImageView closeIV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.lv_reward)
	private ListView searchTipsLV;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;

	private RewardAdapter rewardAdapter;
	private Intent intent;
	private DialogSelect existDialog;
	private MyHandler handler;
	/**
	 * Sequence number of the latest request, changed only on the main thread. For example, typing
	 * "a" then "ab" gives sequences 1 and 2, and a late reply tagged 1 is ignored once requestSeq
	 * is 2.
	 */
	private int requestSeq = 0;

	private String searchKeyword = "";
	private String articleType = "";
	
	private String searchTipsStr = "";
	/**
	 * The adapter holds this same list instance, so it is cleared and filled in place and then
	 * notifyDataSetChanged is called; assigning a new list here would leave the adapter showing
	 * the old one.
	 */
	List<String> searchTipsList = new ArrayList<String>();
	private String journalId;
	private String catalogId;
	private String pageTitle;
	
	private String busiValue;
	private String diseaseName;
	private String busiType;
	private String doctorAccountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_template_search);

		handler = new MyHandler(this);
		context = this;
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		intent = getIntent();
		
		// Sent as fromAccountNo with every search; falls back to an empty string when no login
		// name is stored.
		doctorAccountNo = sharedata.getString("loginname", ""); 

		initCatalogView();
		initSearchView();
		mSearchET.requestFocus();
		// The keyboard request is posted through the handler and runs on the main thread after 500
		// ms, after focus has been requested.
		openKeyboard(handler,500);
	}

	/**
	 * 打开键盘
	 */
	@Override
	protected void openKeyboard(Handler handler,int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
			}
		}, delay);
	}

	private void initCatalogView() {
		rewardAdapter = new RewardAdapter(MsgTemplateSearchActivity.this, searchTipsList);
		searchTipsLV.setAdapter(rewardAdapter);
		searchTipsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter reads the same list, so the clicked position indexes it directly.
				String msgTemplateInfo = searchTipsList.get(position);
				// 返回选中的模板内容
				Intent intent = new Intent();
				intent.putExtra("content", msgTemplateInfo);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		rewardAdapter.notifyDataSetChanged();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_close:
			// setText fires the text watcher synchronously, which already starts a request for the
			// empty keyword. If that reply succeeds, it refills the list that is cleared below.
			mSearchET.setText("");
			searchKeyword = "";
			searchTipsList.clear();
			rewardAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_cancel_search:
			finish();
			hideSoftKeyboard();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// loadingDialog comes from BaseActivity; both dialogs are dismissed before the activity is
		// destroyed.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The class is static and holds the activity only weakly, so posted messages and delayed
	 * runnables do not keep a finished activity alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<MsgTemplateSearchActivity> mActivity;

		MyHandler(MsgTemplateSearchActivity activity) {
			mActivity = new WeakReference<MsgTemplateSearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MsgTemplateSearchActivity theActivity = mActivity.get();
			// If the activity has already been collected, the message is dropped.
			if (theActivity == null) {
				return;
			}
			
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1: // 请求结果
				// arg1 carries the sequence the worker captured; a mismatch means a newer edit has
				// already started another request.
				if (msg.arg1 != theActivity.requestSeq) {
					break;
				}
				theActivity.parseMsgTemplate(data.getString("resultJsonStr"));
				break;
			case 3: // 错误提示
				Toast.makeText(theActivity, data.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * 解析搜索词列表
	 * 
	 * @param resultJsonStr
	 */
	private void parseMsgTemplate(String resultJsonStr) {
		JSONObject resultJobj;
		String errorMsg = "";
		try {
			resultJobj = new JSONObject(resultJsonStr);
			// getString throws JSONException if errorCode or errorMsg is missing, which goes to
			// the catch below.
			String errorCode = resultJobj.getString("errorCode");
			errorMsg = resultJobj.getString("errorMsg");

			// Only the exact code "ACK" counts as success; anything else shows the server's
			// errorMsg and keeps the current list.
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				// When called from handleMessage, this toast is posted and shown on a later pass
				// of the message loop.
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(msg);
				return;
			}
			searchTipsList.clear();

			// A missing "templates" key throws and is handled below; an empty array leaves the
			// list empty.
			JSONArray jsonTips = resultJobj.getJSONArray("templates");
			if (jsonTips != null && jsonTips.length() > 0) {
				for (int i = 0; i < jsonTips.length(); i++) {
					JSONObject msgObj = jsonTips.getJSONObject(i);
					// Entries added before an element that lacks "content" stay in the list, but
					// the exception skips notifyDataSetChanged.
					searchTipsList.add(msgObj.getString("content"));
				}
			}
			rewardAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			errorMsg = "获取临床指南失败";
			e.printStackTrace();
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 搜索 
	 */
	private void initSearchView() {
		textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String tmpKeyWord = s.toString().trim();
				if (!tmpKeyWord.equals(searchKeyword)) {
					searchKeyword = tmpKeyWord;
				}
				// A blank keyword only hides the clear button; the list keeps its visibility and
				// contents until a reply arrives.
				if (UtilString.isNotBlank(tmpKeyWord)) {
					closeRL.setVisibility(View.VISIBLE);
					searchTipsLV.setVisibility(View.VISIBLE);
					rewardAdapter.notifyDataSetChanged();
				} else {
					closeRL.setVisibility(View.GONE);
				}
				// Every edit, including clearing the box, starts a new background request;
				// responses arrive in any order, so only the reply to the latest request
				// updates the list.
				requestSeq++;
				new getMsgTemplatesThread().start();
			}
		};

		mSearchET.addTextChangedListener(textWatcher);
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					// While focused, the hint is an empty string; otherwise it shows the prompt
					// text at 14 dip (the span's true flag means dip units).
					SpannableString cSpannableString = new SpannableString("");
					AbsoluteSizeSpan cAbsoluteSizeSpan = new AbsoluteSizeSpan(14, true);
					cSpannableString.setSpan(cAbsoluteSizeSpan, 0, cSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(cSpannableString);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString cSpannableString = new SpannableString("搜索指南制定者");
					AbsoluteSizeSpan cAbsoluteSizeSpan = new AbsoluteSizeSpan(14, true);
					cSpannableString.setSpan(cAbsoluteSizeSpan, 0, cSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(cSpannableString);
				}
			}
		});

		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key only hides the keyboard and consumes the action; searching
				// already happens on each edit.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});

	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's window token lets the keyboard be hidden whichever view has focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * 搜索列表 adapter
	 */
	private class RewardAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> mList;

		private Context context;

		RewardAdapter(Context context, List<String> msgList) {
			this.inflater = LayoutInflater.from(context);
			// The adapter keeps the caller's list reference rather than a copy.
			this.mList = msgList;

			this.context = context;
		}

		@Override
		public int getCount() {
			if(mList !=null) {
				return mList.size();
			}else {
				return 0;
			}
		}

		@Override
		public String getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String info = mList.get(position);
			// A new row is inflated on every call, and convertView is not reused.
			convertView = inflater.inflate(R.layout.adaptor_med_search_tips, null);
			TextView mName = convertView.findViewById(R.id.tv_name);
			mName.setText(UtilString.replaceLineFeed(info));
			return convertView;
		}
	}

	/**
	 * 获取消息模板
	 */
	private class getMsgTemplatesThread extends Thread {
		/**
		 * Field initialisers run on the creating thread, so seq is fixed when the thread is
		 * constructed on the main thread.
		 */
		private final int seq = requestSeq;

		@Override
		public void run() {
			try {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("fromAccountNo", doctorAccountNo);
				// searchKeyword is read when the thread runs, not when it was created, so it may
				// already reflect a later edit.
				requestParams.put("searchKeyword", (searchKeyword != null ? searchKeyword : ""));
				String requestUrl = "https://m.doctorapp.example/gateway/searchMsgTemplates.action";
				// The request is made on this worker thread; only the result string is passed back
				// to the main thread.
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(requestUrl, requestParams);

				// A null or empty reply, like any exception, falls through to the generic error
				// message below.
				if (resultJsonStr != null && resultJsonStr.length() > 0) {
					// 交给主线程解析
					Message msg = handler.obtainMessage(1);
					msg.arg1 = seq;
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Error messages carry no sequence, so a failure from an outdated request still shows
			// a toast.
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取数据失败");
			handler.sendMessage(msg);
			super.run();
		}
	}
}
