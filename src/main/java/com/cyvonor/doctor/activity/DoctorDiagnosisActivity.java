/*
 * Lets a doctor build a list of up to ten diagnoses and returns them to the caller joined by
 * commas. Names come from three places: common and department names loaded from the server, live
 * search results, or free text typed into the search box. Worker threads do the blocking posts and
 * hand each reply to MyHandler on the UI thread as a numbered message. The handler calls the
 * after… methods, which refill the shared lists and notify their adapters. diagnoseList is shared
 * between addDiagnose, DiagnoseAdapter and confirmDiagnosis, and diagnosis holds the current
 * search text.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DiseaseAdapter;
import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyFlowLayout;
import com.cyvonor.view.MyGridView;
import com.cyvonor.view.TitleTextView;
import com.google.gson.JsonSyntaxException;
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

/**
 * Implements OnClickListener for the name chips built in the flow layouts; the annotated views use
 * click(View) instead.
 */
public class DoctorDiagnosisActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private SharedPreferences sharedata;
	private String accountNo;
	/**
	 * Read from preferences under a key that includes the account number, defaulting to 0; when it
	 * is 1, typed text is not put at the top of the search results.
	 */
	private Integer isAssistant; // 是否助理

	/**
	 * Worker threads and adapter rows send their results through this handler, so every list and
	 * view change happens on the UI thread.
	 */
	private MyHandler handler;
	private DialogSelect existDialog;
	/**
	 * Used for both the ten-item limit message and the empty-confirm message; whichever was shown
	 * last is dismissed in onDestroy.
	 */
	private DialogMsgOpt forceDialog;

	@ViewInject(id = R.id.tv_title)
	private TitleTextView pageTitleTV;
	@ViewInject(id = R.id.scrollview1)
	private ScrollView scrollview1;
	@ViewInject(id = R.id.rl_common_diagnose)
	private RelativeLayout comDiagnoseRL;
	@ViewInject(id = R.id.rl_dept_diagnose)
	private RelativeLayout deptDiagnoseRL;
	@ViewInject(id = R.id.fl_diagnose)
	private MyFlowLayout diagnoseFL;
	@ViewInject(id = R.id.fl_dept_diagnose)
	private MyFlowLayout deptDiagnoseFL;
	@ViewInject(id = R.id.et_search)
	private EditText mSearchET;
	@ViewInject(id = R.id.listView2)
	private ListView mListView2; // 搜索结果
	@ViewInject(id = R.id.diagnose_lv)
	private ListView diagnoseLV; // 已选诊断结果

	/**
	 * The click attribute routes taps on this view, and on the views below that carry it, to
	 * click(View).
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(click = "click", id = R.id.tv_confirm)
	private TextView searchConfirmTV;

	@ViewInject(click = "click", id = R.id.tv_to_sort)
	private TextView sortTV;
	@ViewInject(click = "click", id = R.id.tv_save)
	private TextView sendTV;
	@ViewInject(click = "click", id = R.id.tv_opt_confirm)
	private TextView optConfirmTV;


	/**
	 * Search results shown in mListView2; diseaseAdapter holds this same list, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	private List<ExpressInfo> diseaseList = new ArrayList<ExpressInfo>();
	private DiseaseAdapter diseaseAdapter;
	/**
	 * Comma-separated names passed in by the caller; the save button later rebuilds it.
	 */
	private String selectedItems = "";
	/**
	 * Filled only in onCreate from the passed-in names; the save button uses its keys to pick
	 * names out of allList.
	 */
	private Map<String, String> selectedMap = new HashMap<String, String>();

	/**
	 * Every name from every server group, in reply order; comList holds group 0 and deptList holds
	 * all the other groups.
	 */
	private List<AdviceVO> allList = new ArrayList<AdviceVO>();
	/**
	 * Chosen diagnoses; DiagnoseAdapter keeps this same reference, so after the adapter is built
	 * the list must be changed in place and never reassigned.
	 */
	private List<AdviceVO> diagnoseList = new ArrayList<AdviceVO>();
	private DiagnoseAdapter diagnoseAdapter;

	private List<AdviceVO> comList = new ArrayList<AdviceVO>();
	private List<AdviceVO> deptList = new ArrayList<AdviceVO>();

	private TextWatcher watcher;
	/**
	 * Current search text, set trimmed and upper-cased by the watcher and raw by the Done key;
	 * SearchDiseaseThread copies it when created and afterSearchSuccess compares against it.
	 */
	private String diagnosis = "";

	/**
	 * The newest search; MyHandler drops any search reply whose message object is not this thread.
	 */
	private SearchDiseaseThread searchThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_diagnosis);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		isAssistant = sharedata.getInt("user_is_assistant_" + accountNo, 0);
		handler = new MyHandler(this);

		selectedItems = getIntent().getStringExtra("selectedItems");
		String pageTitle = getIntent().getStringExtra("pageTitle");
		if (!UtilString.isBlank(pageTitle)) {
			pageTitleTV.setText(pageTitle);
		}

		// 已选中的诊断结果
		diagnoseList = new ArrayList<AdviceVO>();
		// Example: "A,B,A" puts A and B in selectedMap and in diagnoseList, because addDiagnose
		// skips the repeat; no ten-item limit is applied on this path.
		if (!UtilString.isBlank(selectedItems)) {
			String[] arr = selectedItems.split(",");
			if (arr != null && arr.length > 0) {
				for (int i = 0; i < arr.length; i++) {
					selectedMap.put(arr[i], arr[i]);
					addDiagnose(arr[i]);
				}
			}
		}

		// 搜索结果
		diseaseAdapter = new DiseaseAdapter(context, diseaseList);
		mListView2 = findViewById(R.id.listView2);
		mListView2.setAdapter(diseaseAdapter);
		// Tapping a result adds it to the chosen list, then puts the search box and panels back in
		// their idle state.
		mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes diseaseList directly, so when afterSearchSuccess put the typed
				// text first, position 0 is that text.
				diagnosis = diseaseList.get(position).getContent();
				DoctorDiagnosisActivity.this.afterSelectedDiagnosis(diagnosis);
				// Clearing the text runs the watcher with blank text, which sends no new search.
				mSearchET.setText("");
				cancelSearchTV.setVisibility(View.GONE);
				// Restores the idle hint at 14 dp, the same hint the focus listener sets when
				// focus is lost.
				SpannableString spannableString = new SpannableString("请输入诊断病名");
				AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
				spannableString.setSpan(ass, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mSearchET.setHint(spannableString);
				scrollview1.setVisibility(View.VISIBLE);
				mListView2.setVisibility(View.GONE);
			}
		});

		// 已选诊断结果
		diagnoseAdapter = new DiagnoseAdapter(context, diagnoseList);
		diagnoseLV = findViewById(R.id.diagnose_lv);
		diagnoseLV.setAdapter(diagnoseAdapter);

		// Starts with the chosen-names panel showing and the search list hidden.
		scrollview1.setVisibility(View.VISIBLE);
		mListView2.setVisibility(View.GONE);

		// 监听搜索文本输入
		watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				diagnosis = editable.toString();
				// Example: " flu " becomes "FLU".
				diagnosis = diagnosis.trim().toUpperCase();
				if (!UtilString.isBlank(diagnosis)) {
					// Each non-blank edit posts message 8, and each message starts a new
					// SearchDiseaseThread; earlier searches are not stopped, but only the reply to
					// the latest one is shown.
					handler.sendEmptyMessage(8); // 搜索病名
				}
			}
		};
		mSearchET.addTextChangedListener(watcher);
		// Focus swaps the panels: while focused, the search list shows with an empty hint and the
		// cancel button; on losing focus, the idle layout comes back.
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					SpannableString spannableString = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					spannableString.setSpan(ass, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(spannableString);
					mListView2.setVisibility(View.VISIBLE);
					scrollview1.setVisibility(View.GONE);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString spannableString = new SpannableString("请输入诊断病名");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					spannableString.setSpan(ass, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(spannableString);
					scrollview1.setVisibility(View.VISIBLE);
					mListView2.setVisibility(View.GONE);
				}

			}
		});
		// The Done key adds the typed text as a diagnosis even when no search result matches it.
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
				if (i == EditorInfo.IME_ACTION_DONE) {
					// The raw, untrimmed text is used here, unlike the watcher; blank text is
					// not passed to afterSelectedDiagnosis.
					diagnosis = mSearchET.getText().toString();
					if (!TextUtils.isEmpty(diagnosis.trim())) {
						DoctorDiagnosisActivity.this.afterSelectedDiagnosis(diagnosis);
					}
					mSearchET.setText("");
					return true;
				}
				return false;
			}
		});

		// Without a network connection the common and department panels are not filled.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			loadDoctorDiseases(); // 加载常见和科室病名
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open dialog before the activity is destroyed, so no dialog window stays
		// attached to it.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Scans the chosen list for an exact, case-sensitive title match and adds only when none is
	 * found; it does not check the ten-item limit, so callers must.
	 */
	private void addDiagnose(String diagnose) {
		if (diagnoseList == null) {
			diagnoseList = new ArrayList<AdviceVO>();
		}
		boolean flag = false;
		for (AdviceVO item : diagnoseList) {
			if (item.getTitle().equals(diagnose)) {
				flag = true;
				break;
			}
		}
		if (flag == false) {
			diagnoseList.add(new AdviceVO(diagnose));
		}
	}

	// 加载常见和科室病名
	private void loadDoctorDiseases() {
		// Each call starts a fresh thread, which replies with message 10 on success or 11 on
		// failure.
		GetIDoctorDiseaseListThread thread = new GetIDoctorDiseaseListThread();
		thread.start();
	}

	// 搜索病名
	private void searchDisease() {
		// searchThread is replaced before start, so a reply from any earlier thread no longer
		// matches and is dropped by the handler.
		searchThread = new SearchDiseaseThread();
		searchThread.start();
	}

	// 选择病名
	private void afterSelectedDiagnosis(String content) {
		// The limit is checked before the duplicate check, so with ten chosen even a name already
		// in the list shows the dialog.
		if (diagnoseList != null && diagnoseList.size() >= 10) {
			forceDialog = new DialogMsgOpt(context, "最多输入10个诊断", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}
		addDiagnose(content);
		// The adapter shares diagnoseList, so notifying is enough to redraw it.
		diagnoseAdapter.notifyDataSetChanged();
	}

	// 点击确认按钮
	private void confirmDiagnosis() {
		// Example: chosen A and B give "A,B"; with nothing chosen, the raw search text is used
		// instead, and blank text shows the prompt dialog.
		String diagnosis  = "";
		if (diagnoseList != null && diagnoseList.size() > 0) {
			for (AdviceVO item : diagnoseList) {
				if (diagnosis.equals("")) {
					diagnosis = item.getTitle();
				} else {
					diagnosis += "," + item.getTitle();
				}
			}
		} else {
			diagnosis = mSearchET.getText().toString();
		}
		if (!UtilString.isBlank(diagnosis)) {
			Intent intent = new Intent();
			intent.putExtra("selectedDisgnosis", diagnosis);
			// The result must be set before finish so the caller gets it under the key
			// "selectedDisgnosis".
			setResult(RESULT_OK, intent);
			this.finish();
		} else {
			forceDialog = new DialogMsgOpt(context, "请输入诊断", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
		}
	}

	// 删除选择的诊断
	private void afterDeleteDiagnosis(String deletedDiagnosis) {
		// Removes the first entry with the same title; the break is needed because going on with
		// the for-each after a remove would throw ConcurrentModificationException.
		if (UtilString.isBlank(deletedDiagnosis)) {
			return;
		}
		if (diagnoseList != null && diagnoseList.size() > 0) {
			for (AdviceVO item : diagnoseList) {
				if (item.getTitle().equals(deletedDiagnosis)) {
					diagnoseList.remove(item);
					break;
				}
			}
			// The adapter is notified even when no title matched.
			diagnoseAdapter.notifyDataSetChanged();
		}
	}

	private void afterGetDataSuccess(String jsonStr) {

		// An empty reply is ignored without a message.
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// A reply without errorCode throws JSONException, which is caught below and only
			// printed.
			String errorCode = jsonObject.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				// Clearing first makes a reload, such as the one after returning from the list
				// editor, replace the names instead of appending to them.
				allList.clear();
				comList.clear(); // 常见
				deptList.clear(); // 科室
				JSONArray diagnosisArray = jsonObject.getJSONArray("diagnosisList");
				if (diagnosisArray != null && diagnosisArray.length() > 0) {
					for (int i = 0; i < diagnosisArray.length(); i++) {
						try {
							jsonObject = diagnosisArray.getJSONObject(i);
							List<AdviceVO> voList = new ArrayList<AdviceVO>();
							JSONArray itemsArray = jsonObject.getJSONArray("items");
							if (itemsArray != null && itemsArray.length() > 0) {
								for (int j = 0; j < itemsArray.length(); j++) {
									JSONObject object = itemsArray.getJSONObject(j);
									AdviceVO vo = new AdviceVO(object.getString("name"));
									voList.add(vo);
									// The first group goes to the common panel and every later
									// group to the department panel. Example: groups of 2, 3 and 1
									// names give comList 2, deptList 4 and allList 6.
									if (i == 0) {
										comList.add(vo);
									} else {
										deptList.add(vo);
									}
									allList.add(vo);
								}
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}
				// Both flow layouts are rebuilt from the new lists.
				initCommonFlowlayoutData();
				initDeptFlowlayoutData();
			} else {
				// On a non-ACK reply the server's errorMsg is shown as a toast and the lists keep
				// their old contents.
				String errorMsg = jsonObject.getString("errorMsg");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void afterSearchSuccess(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				// Set when a returned name equals the trimmed search text exactly; the text
				// compared is the current field value, not the query the reply was for.
				boolean findTag = false; // 输入的病名是否能查到结果
				// 模糊搜索的结果
				if (diagnosis == null) {
					diagnosis = "";
				}
				List<ExpressInfo> tempList = new ArrayList<ExpressInfo>();
				JSONArray diseaseArray = jsonObject.getJSONArray("diseases");
				if (diseaseArray != null && diseaseArray.length() > 0) {
					for (int i = 0; i < diseaseArray.length(); i++) {
						JSONObject object = diseaseArray.getJSONObject(i);
						ExpressInfo expressInfo = new ExpressInfo();
						expressInfo.setContent(object.getString("name"));
						expressInfo.setKeyword(JsonUtil.getJsonStr(object, "icd"));
						if (expressInfo.getContent().equals(diagnosis.trim())) {
							findTag = true;
						}
						tempList.add(expressInfo);
					}
				}

				diseaseList.clear();
				// Example: text "FLU" with results ["INFLUENZA"] and isAssistant 0 gives FLU then
				// INFLUENZA; with isAssistant 1, or when FLU itself is returned, only the server
				// results are listed.
				if (!findTag && (isAssistant == null || isAssistant != 1)) {
					// 医生端输入的诊断不在诊断列表中，应将输入的诊断放在诊断列表前面
					ExpressInfo e = new ExpressInfo();
					e.setContent(diagnosis.trim());
					e.setKeyword("");
					diseaseList.add(e);
				}
				diseaseList.addAll(tempList);

				// The search list is shown on every successful reply, whether or not the box still
				// has focus.
				mListView2.setVisibility(View.VISIBLE);
				scrollview1.setVisibility(View.GONE);
				diseaseAdapter.notifyDataSetChanged();

			} else {
				String errorMsg = jsonObject.getString("errorMsg");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 退出页面
	private void goback() {
		DoctorDiagnosisActivity.this.finish();
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				goback();
				break;
			case R.id.tv_opt_confirm: // 确认
				confirmDiagnosis();
				break;
			case R.id.tv_cancel_search: // 取消搜索
				// Clearing the text runs the watcher with blank text, so no search is sent; focus
				// and keyboard are dropped and the chosen panel is shown.
				mSearchET.setText("");
				diagnosis = "";
				mSearchET.clearFocus();
				hideSoftKeyboard();
				scrollview1.setVisibility(View.VISIBLE);
				mListView2.setVisibility(View.GONE);
				break;
			case R.id.tv_save:
				// Rebuilds selectedItems in allList order from the passed-in names and only shows
				// it in a toast. Example: selectedMap {B, X} with allList [A, B] gives "B".
				selectedItems = "";
				if (allList != null && allList.size() > 0) {
					for (AdviceVO item : allList) {
						if (selectedMap.containsKey(item.getTitle())) {
							if (UtilString.isBlank(selectedItems)) {
								selectedItems = item.getTitle();
							} else {
								selectedItems += "," + item.getTitle();
							}
						}
					}
				}
				Toast.makeText(this, selectedItems, Toast.LENGTH_SHORT).show();
				break;
			// Opens the editable name list with request code 1; onActivityResult reloads the names
			// when it returns OK.
			case R.id.tv_to_sort:
				Intent intent = new Intent();
				intent.setClass(context, DoctorDiseaseListActivity.class);
				intent.putExtra("listEditable", "Y"); // 是否能编辑诊断列表
				startActivityForResult(intent, 1);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 1 triggers the reload; other results are ignored.
		if (resultCode == RESULT_OK && requestCode == 1) {
			loadDoctorDiseases(); // 重新加载诊断
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so the keyboard hides whichever view holds focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Static with a weak reference, so queued messages do not keep a finished activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorDiagnosisActivity> mActivity;

		MyHandler(DoctorDiagnosisActivity activity) {
			mActivity = new WeakReference<DoctorDiagnosisActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			DoctorDiagnosisActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				// Codes 10 and 11 come from the worker threads, 8 from the text watcher, 9 from
				// searches, 12 from name chips and grid items, and 13 from delete icons.
				case 10: // 获取诊断成功
					activity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 11: // 请求数据异常
					String errorMsg = msg.getData().getString("errorMsg");
					Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
					break;
				case 8: // 搜索病名
					activity.searchDisease();
					break;
				case 9: // 搜索成功
					// Compared by identity with the latest search thread, so an older reply that
					// arrives late cannot overwrite newer results.
					if (msg.obj == activity.searchThread) {
						activity.afterSearchSuccess(msg.getData().getString("resultJsonStr"));
					}
					break;
				case 12: // 选择诊断
					activity.afterSelectedDiagnosis(msg.getData().getString("selectedDisgnosis"));
					break;
				case 13: // 删除诊断
					activity.afterDeleteDiagnosis(msg.getData().getString("deleteDisgnosis"));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Tags have the form "common,3" for comList[3]; any other prefix indexes deptList. A malformed
	 * tag or an index outside the list throws, and the catch discards it.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (v instanceof TextView) {
				String id = (String) v.getTag();
				if (UtilString.isNotBlank(id)) {
					String[] idArray = id.split(",");
					String item = idArray[0];
					String index = idArray[1];
					String diagnosis = "";
					if (item.equals("common")) {
						diagnosis = comList.get(Integer.valueOf(index)).getTitle();
					} else {
						diagnosis = deptList.get(Integer.valueOf(index)).getTitle();
					}
					// The name is added through message 12, the same path that grid items use, and
					// this also applies the ten-item limit.
					Message msg = handler.obtainMessage(12);
					msg.getData().putString("selectedDisgnosis", diagnosis);
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
		}
	}

	// 已选择的诊断
	private class DiagnoseAdapter extends BaseAdapter {

		/**
		 * The same list object as diagnoseList, so changes made by the activity show up after
		 * notifyDataSetChanged.
		 */
		private List<AdviceVO> balanceList;
		private LayoutInflater inflater;

		DiagnoseAdapter(Context context, List<AdviceVO> diagnoseList) {
			this.inflater = LayoutInflater.from(context);
			this.balanceList = diagnoseList;
		}

		@Override
		public int getCount() {
			if (balanceList != null) {
				return balanceList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new row is inflated for every position; the recycled view passed in is not reused.
			view = inflater.inflate(R.layout.adaptor_diagnose_selected, null);
			TextView mTitleTV = view.findViewById(R.id.tv_item_name);
			ImageView deleteIcon = view.findViewById(R.id.delete_icon_iv);
			final AdviceVO vo = balanceList.get(position);
			if (vo != null) {
				mTitleTV.setText(vo.getTitle());
				// The row position is kept in the tag and read back at click time; the matching
				// title is then sent as message 13 and removed by afterDeleteDiagnosis.
				deleteIcon.setTag(position);
				deleteIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AdviceVO item= balanceList.get(Integer.valueOf(v.getTag().toString()));
						if (item != null) {
							Message msg = handler.obtainMessage(13);
							msg.getData().putString("deleteDisgnosis", item.getTitle());
							handler.sendMessage(msg);
						}
					}
				});
			}
			return view;
		}
	}

	// 常见病名
	private void initCommonFlowlayoutData() {
		if (diagnoseFL != null) {
			comDiagnoseRL.removeView(diagnoseFL);
		}
		diagnoseFL = ScreenUtil.createMyFlowLayout(context);
		for (int i = 0; i < comList.size(); i++) {
			TextView tv = ScreenUtil.createTextView(context, comList.get(i).getTitle(), 14, "black");
			tv.setTag("common," + i);
			tv.setOnClickListener(this);
			diagnoseFL.addView(tv);
		}
		comDiagnoseRL.addView(diagnoseFL);
	}

	// 科室诊断
	private void initDeptFlowlayoutData() {
		if (deptDiagnoseFL != null) {
			deptDiagnoseRL.removeView(deptDiagnoseFL);
		}
		deptDiagnoseFL = ScreenUtil.createMyFlowLayout(context);
		for (int i = 0; i < deptList.size(); i++) {
			TextView tv = ScreenUtil.createTextView(context, deptList.get(i).getTitle(), 14, "black");
			tv.setTag("dept," + i);
			tv.setOnClickListener(this);
			deptDiagnoseFL.addView(tv);
		}
		deptDiagnoseRL.addView(deptDiagnoseFL);
	}

	/**
	 * Shows one row per AdviceVOList, with its name and a grid of its AdviceVO items; tapping a
	 * grid item sends that title as message 12.
	 */
	private class DetailAdapter extends BaseAdapter {

		private List<AdviceVOList> balanceList;
		private LayoutInflater inflater;

		DetailAdapter(Context context, List<AdviceVOList> diagnoseList) {
			this.inflater = LayoutInflater.from(context);
			this.balanceList = diagnoseList;
		}

		@Override
		public int getCount() {
			if (balanceList != null) {
				return balanceList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view; otherwise the cached
			// ViewHolder supplies its subviews.
			if (view == null) {
				view = inflater.inflate(R.layout.adapter_doctor_diagnosis_list, null);
				holder = new ViewHolder();
				holder.nameTV = view.findViewById(R.id.tv_name);
				holder.itemGV = view.findViewById(R.id.gridView1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			AdviceVOList vo = balanceList.get(position);
			if (vo != null) {
				holder.nameTV.setText(vo.getName());
				final List<AdviceVO> itemList = vo.getVoList();
				// A new grid adapter and click listener are bound each time a row is shown, so
				// recycled rows pick up the new group's items.
				DoctorAdviceGridAdapter itemAdapter = new DoctorAdviceGridAdapter(context, itemList);
				holder.itemGV.setAdapter(itemAdapter);
				holder.itemGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AdviceVO item = itemList.get(position);
						if (item != null) {
							Message msg = handler.obtainMessage(12);
							msg.getData().putString("selectedDisgnosis", item.getTitle());
							handler.sendMessage(msg);
						}
					}
				});
			}
			return view;
		}
	}

	/**
	 * Caches the name view and grid of a DetailAdapter row so they are not looked up again on
	 * reuse.
	 */
	class ViewHolder {
		TextView nameTV;
		MyGridView itemGV;
	}

	/**
	 * 请求常见病名线程
	 */
	private class GetIDoctorDiseaseListThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				String url = "https://m.clinic.example/gateway/getDoctorDiagnosisListV3.action";
				WebRequestUtils util = WebRequestUtils.getInstance(getApplicationContext());
				// synPost blocks until the reply arrives; the reply string goes to the handler as
				// message 10 without being checked here.
				String resultJsonStr = util.synPost(url, map);
				Message msg = handler.obtainMessage(10);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 搜索病名线程
	 */
	private class SearchDiseaseThread extends Thread {

		/**
		 * As a field initializer, this runs while the thread object is built, so later edits to
		 * diagnosis do not change what this thread sends.
		 */
		private final String query = diagnosis;

		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				// The query is taken on the UI thread when this search is created.
				map.put("diseaseName", query);
				String url = "https://m.clinic.example/gateway/searchDiseaseByDeparmentV2.action";
				WebRequestUtils util = WebRequestUtils.getInstance(getApplicationContext());
				String resultJsonStr = util.synPost(url, map);
				Log.e("搜索疾病", resultJsonStr);
				Message msg = handler.obtainMessage(9);
				// Tags the reply with its thread so the handler can tell whether it belongs to the
				// newest search.
				msg.obj = this;
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Failure messages carry no thread tag, so an error from an older search is still
				// shown.
				Message msg = handler.obtainMessage(11);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg);
			}
		}
	}

}
