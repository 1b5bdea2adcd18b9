/*
 * Fetches the doctor's list of guide journals from the server on a background thread, groups the
 * rows by letter and shows them in a list with a letter side bar. Typing in the search box fetches
 * again with the trimmed keyword. The worker thread hands its result to MyHandler, which runs
 * parseMedGuideJournals on the main thread. That method refills the lists the adapter holds and
 * rebuilds the side bar. The handler must exist before initView gives it to the adapter, and
 * initView must run before any fetch, because parsing needs journalAdapter. Tapping a row opens
 * MedGuideListActivity with that journal's id and name.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.JournalAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Journal;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SideBar;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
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

//指南期刊列表
public class MedGuideJournalsActivity extends BaseActivity {
	@ViewInject(id = R.id.lv_journal)
	private ListView listView;
	private JournalAdapter journalAdapter = null;
	/**
	 * Row data shared with journalAdapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<Journal> lists;
	private Context context;
	private SharedPreferences sharedata;
	private boolean isUpdating;
	private String doctorAccountNo = "";

	/**
	 * One entry per group in server order, read from each group's "letter" field; used for the
	 * adapter's group headers and the side bar.
	 */
	private List<String> firstLetterList = new ArrayList<String>();
	private SideBar sideBar;
	@ViewInject(id = R.id.title_tv)
	private TitleTextView mTitleTV;				// 标题
	@ViewInject(id = R.id.rl_main)
	private RelativeLayout mainRL;				// 获取主界面
	@ViewInject(click = "click" , id = R.id.selector_tv)
	private TextView selectorTV;				// 选中首字母
	@ViewInject(click = "click" , id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;					// 搜索输入框
	@ViewInject(click = "click" , id = R.id.iv_close)
	private ImageView closeIV;					// 关闭按键
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchLL;			// 搜索框
	@ViewInject(click = "click" , id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;			// 取消操作

	/**
	 * Last trimmed search text. The worker thread reads it when it runs and sends it as the
	 * "keywords" parameter.
	 */
	private String searchKeyword = "";			// 查询关键字
	private FinalDb finalDb;
	ArrayList<String> letters = new ArrayList<String>();
	Map<String, String> lettersMap = new HashMap<String, String>();
	private TextWatcher watcher0;				// 查询输入框监听器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_med_guide_journals);
		context = this;
		// Created before initView, because the adapter is built with this handler.
		handler = new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		lists = new ArrayList<Journal>();

		String str  = sharedata.getString("doctor" + doctorAccountNo, "");
		initView();
		loadJournals();
	}

	private void loadJournals() {
		getMedGuideJournalThread myThread =  new getMedGuideJournalThread();
		myThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * R.id.toback
	 * R.id.tv_cancel_search
	 * R.id.iv_close
	 **/
	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:				 // 返回
				finish();
				break;
			case R.id.tv_cancel_search:		// 取消操作
				// Setting the text to empty fires afterTextChanged, which reloads the unfiltered
				// list when the keyword changes to blank.
				mSearchET.setText("");
				searchKeyword = "";
				mSearchET.clearFocus();
				hideSoftKeyboard();
				break;
			case R.id.iv_close:				// 点击关闭按键
				mSearchET.setText("");
				searchKeyword = "";
				break;
		}
	}
	private MyHandler handler;

	/**
	 * 解析获取到的指南期刊列表
	 * @param str
	 */
	private void parseMedGuideJournals(String str) {
		// On success it replaces lists and firstLetterList with the response groups. Any other
		// outcome posts message 3 with the server's errorMsg, or with the default text if the JSON
		// is malformed.
		boolean isSuccess = false;
		String errorCode = "";
		String errorMsg = "获取临床指南失败";
		try {
			// Message 4 has no case in MyHandler, but every message hides the loading dialog
			// first, so this closes it on both success and failure.
			handler.sendEmptyMessage(4);
			Log.e("指南===",str);
			JSONObject jsonObject = new JSONObject(str);
			errorCode = jsonObject.getString("errorCode");
			errorMsg = jsonObject.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				isSuccess = true;
			}else {
				isSuccess = false;
			}
			if (isSuccess) {
				if (lists != null && lists.size() > 0) {
					lists.clear();
				}
				if(firstLetterList != null && firstLetterList.size() > 0)
					firstLetterList.clear();

				Gson gson = new Gson();
				JSONArray jsonArray0;
				jsonArray0 = jsonObject.getJSONArray("data");
				if(jsonArray0 != null && jsonArray0.length() > 0){
					// Flattens the groups into one row list and marks each group's edges. For a
					// group "A" with items x, y and z, x gets showGroup 1, z gets hideDriver 1,
					// and y gets null for both. A group with a single item gets both flags.
					for(int i=0; i<jsonArray0.length(); i++) {
						JSONObject tmpJson = jsonArray0.getJSONObject(i);
						String letter = tmpJson.getString("letter");
						firstLetterList.add(letter);
						JSONArray jsonArrayItems = tmpJson.getJSONArray("items");
						if(jsonArrayItems!=null && jsonArrayItems.length()>0){
							for (int j = 0; j < jsonArrayItems.length(); j++) {
								Journal md = gson.fromJson(jsonArrayItems.getJSONObject(j).toString(), Journal.class);
								if(j==0)
									md.setShowGroup(1);
								else
									md.setShowGroup(null);
								if(j==jsonArrayItems.length()-1)
									md.setHideDriver(1);
								else
									md.setHideDriver(null);
								lists.add(md);
							}
						}
					}
				}
				// Runs after the lists are filled so the adapter and side bar see the new groups.
				journalAdapter.notifyDataSetChanged();
				journalAdapter.initLetter(firstLetterList);
				initSideBar();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
			errorMsg = "获取临床指南失败";
		}
		if(!isSuccess){
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		try {
			journalAdapter = new JournalAdapter(this, lists,handler);
			listView.setAdapter(journalAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Positions map straight onto lists because the adapter shows that same list.
					Journal journal = lists.get(position);
					Intent intent = new Intent(context, MedGuideListActivity.class);
					intent.putExtra("journalId", journal.getJournalId());
					intent.putExtra("pageTitle", journal.getName() );
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		initSearchView();		// 初始化搜索栏
	}

	/**
	 * 初始化搜索栏
	 */
	private void initSearchView() {
		watcher0 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
									  int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
										  int arg3) {
			}

			/**
			 * 输入框文字改变后调用此方法
			 */
			@Override
			public void afterTextChanged(Editable s) {
				// When the trimmed text changes, the new keyword is stored, and a blank keyword
				// reloads the unfiltered list. Any change while the keyword is non-blank fetches
				// with it. Typing "A" fetches with "A", and clearing the box fetches everything.
				// Adding only a trailing space still fetches, because the keyword is non-blank.
				String tmp = s.toString().trim();
				if(!tmp.equals(searchKeyword)){
					searchKeyword = tmp;
					if (!UtilString.isNotBlank(tmp)) {
						loadJournals();
					}
				}
				if (UtilString.isNotBlank(tmp)) {
					closeIV.setVisibility(View.VISIBLE);
				} else {
					closeIV.setVisibility(View.GONE);
				}
				if (UtilString.isNotBlank(searchKeyword)) {
					loadJournals();
				}
			}
		};
		// 监听在这里添加
		mSearchET.addTextChangedListener(watcher0);
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused the hint is empty and the cancel button shows. On losing focus the
				// "搜索指南制定者" hint returns, at 14sp in both cases.
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					SpannableString ss = new SpannableString("");//定义hint的值
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索指南制定者");//定义hint的值
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true 表示单位是sp
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
			}
		});
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key only hides the keyboard; the text watcher has already started the
				// fetch. Returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	};

	@Override
	public void onDestroy() {
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	private DialogSelect existDialog;

	/**
	 * 获得指南制定者
	 */
	private class getMedGuideJournalThread extends Thread{

		@Override
		public void run() {
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("keywords", searchKeyword != null ? searchKeyword : "");

				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String jsonString = web.synPost("https://m.medguide.example/gateway/getJournalList.action", params);
				if(jsonString!=null && jsonString.length()>0){
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", jsonString);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取指南制定者失败");
			handler.sendMessage(msg);
			super.run();
		}

	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference, so pending messages do not keep a destroyed activity alive;
		 * handleMessage drops messages once it is collected.
		 */
		WeakReference<MedGuideJournalsActivity> mActivity;
		MyHandler(MedGuideJournalsActivity activity) {
			mActivity = new WeakReference<MedGuideJournalsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MedGuideJournalsActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Runs for every message, so every finished request closes the loading dialog.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				case 3:
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					// Parsing happens here on the main thread because it updates the adapter and
					// adds views.
					theActivity.parseMedGuideJournals(msg.getData().getString("resultJsonStr"));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 收起软键盘
	 */
	private void hideSoftKeyboard() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
						.getWindowToken(), 0);
	}

	/**
	 * 提取首字符
	 */
	private void initSideBar(){
		// Builds one side-bar character per group. An empty letter becomes '↑'; otherwise the
		// first character of the trimmed letter is used, so " B" gives 'B'.
		char firstLetterCharList[] = new char[firstLetterList.size()];
		for(int i=0; i<firstLetterList.size(); i++){
			if(firstLetterList.get(i).equals("")){
				firstLetterCharList[i] = '↑';
				continue;
			}
			char s = firstLetterList.get(i).trim().toCharArray()[0];
			firstLetterCharList[i] = s;
		}
		// Removes the previous bar so that repeated loads, such as one per search keystroke, do
		// not stack bars.
		if(sideBar!=null){
			mainRL.removeView(sideBar);
		}
		sideBar = new SideBar(context, firstLetterCharList);
		int paddingRight = ScreenUtil.dip2px(MedGuideJournalsActivity.this, 35);		// 侧边栏宽度
		int marginTop = ScreenUtil.dip2px(MedGuideJournalsActivity.this, 60);		// 侧边栏上边距
		// The bar is 35dp wide. Its 60dp top margin is set on the first params, and the copy keeps
		// it so that RelativeLayout rules can be added.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				new ViewGroup.MarginLayoutParams(paddingRight,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		lp1.setMargins(0, marginTop, 0, 0);
		lp1 = new RelativeLayout.LayoutParams(lp1);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		lp1.addRule(RelativeLayout.BELOW, R.id.nav);
		sideBar.setLayoutParams(lp1);
		sideBar.setBackground(null);
		mainRL.addView(sideBar);
		sideBar.setListView(listView);
		sideBar.setTextView(selectorTV);
	}
}
