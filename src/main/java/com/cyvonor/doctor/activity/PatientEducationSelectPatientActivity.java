/*
 * Lets the user pick patients, or choose every user through the guest option, and returns the
 * choice to the calling screen as JSON. The doctor's patients are read from the local FinalDb and
 * sorted by pinyin into list. searchList is the filtered copy the adapter shows, and flagMap
 * records selections by account number. Every search and every cancel rebuilds the adapter, the
 * index keys and the SideBar through initView. Save reads the full list, not the filter, so picks
 * made under any search are kept.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.PatientSelectedAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.util.PingYinUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择推送人
 */
public class PatientEducationSelectPatientActivity extends BaseActivity {
	/**
	 * Every patient stored for this doctor; searchPatient filters from it and cancel restores
	 * searchList from it.
	 */
	private List<Patient> list;

	@ViewInject(id = R.id.rl_main)
	private RelativeLayout mainRL;
	private EditText searchET;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	// 索引字母列表
	private SideBar sideBar;
	private TextView selectorTV;
	// 索引字母
	private String keys[];
	/**
	 * Account number mapped to 2 for each selected patient. The same map is passed to every
	 * adapter rebuild, so selections survive searches.
	 */
	private HashMap<String, Integer> flagMap;

	private Context context;

	private FinalDb finalDb;
	private SharedPreferences sharedata;
	private String mAccountNo;
	@ViewInject(id = R.id.patient_listview)
	private ListView mListView;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView mAddIV;
	private ArrayList<Patient> addedList;

	private char[] sideChars;
	private List<Patient> searchList = new ArrayList<Patient>();

	private PatientSelectedAdapter mAdapter;
	private TextWatcher watcher0;
	@ViewInject(id = R.id.tv_cancel_search, click = "click")
	private TextView cancelSearchTV;

	private String userJson;
	private String userType;// 群发用户类型
	@ViewInject(id = R.id.ll_send_to_guest)
	private LinearLayout guestLL;
	@ViewInject(id = R.id.tv_gotouse, click = "click")
	private TextView sendToGuestTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_patient_education_select_patient);
		selectorTV = findViewById(R.id.selector_tv);
		searchET = findViewById(R.id.search_edittext);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		try {
			// Single quotes are doubled so the account number stays inside the SQL string literal;
			// for example, a'b becomes 'a''b'.
			list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + mAccountNo.replace("'", "''") + "'",
					"nameFirstLetter asc");
			// Re-sorts by the value PingYinUtils.getPingYinChar gives for each pinyin.
			// Collections.sort is stable, so patients with equal values keep the database order by
			// nameFirstLetter. Any failure here leaves an empty list.
			Collections.sort(list, new ContentComparator());
			searchList.addAll(list);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}
		addedList = new ArrayList<Patient>();
		flagMap = new HashMap<String, Integer>();

		Intent intent = getIntent();
		userType = intent.getStringExtra("userType");
		userJson = intent.getStringExtra("userJson");
		// Preselects the patients passed in by the caller, keyed by accountNo.
		if (!UtilString.isBlank(userJson)) {
			try {
				JSONObject object = new JSONObject(userJson);
				if (object.has("patients")) {
					JSONArray array = object.getJSONArray("patients");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							flagMap.put(array.getJSONObject(i).getString("accountNo"), 2);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initView();
	}

	/**
	 * Called at the end of every initView and relies on keys having just been rebuilt. The old
	 * SideBar is removed first, so only one bar sits on the layout.
	 */
	private void resetSideBar() {
		if (sideBar != null) {
			mainRL.removeView(sideBar);
		}
		sideChars = new char[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// Each key is a single character, either A–Z or "#", so its first char is the whole
			// key.
			sideChars[i] = keys[i].toCharArray()[0];
		}
		sideBar = new SideBar(context, sideChars);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);
		// Fixes the bar at 25dp wide; the height fills the parent.
		layoutParams.width = ScreenUtil.dip2px(context, 25);

		sideBar.setLayoutParams(layoutParams);
		sideBar.setBackground(null);
		sideBar.setListView(mListView);
		sideBar.setTextView(selectorTV);
		mainRL.addView(sideBar);
	}

	/**
	 * Builds the index keys from searchList in order of first appearance, then rebuilds the
	 * adapter, listeners and SideBar. It therefore runs again after each search or cancel.
	 */
	private void initView() {
		List<String> tempList = new ArrayList<String>();
		Map<String, String> counter = new HashMap<String, String>();
		int others = 0;
		for (Patient patient : searchList) {
			String pingYin = patient.getPingyin();
			if (UtilString.isBlank(pingYin)) {
				others++;
				continue;
			}
			// Example: pinyins "ZHANG", "LI" and "wang" give "Z" and "L"; "wang" starts with 'w'
			// (119), which is outside 65–90 ('A'–'Z'), so it counts as other.
			String key = pingYin.trim().substring(0, 1);
			char keyChar = key.trim().toCharArray()[0];
			if (keyChar < 65 || keyChar > 90) {
				others++;
				continue;
			}
			if (UtilString.isNotBlank(key) && !counter.containsKey(key)) {
				counter.put(key, key);
				tempList.add(key);
			}
		}
		// Patients with blank or non-uppercase pinyin all share a single "#" key, which is always
		// last.
		if (others > 0) {
			counter.put("#", "#");
			tempList.add("#");
		}
		keys = tempList.toArray(new String[tempList.size()]);
		// The adapter is recreated with the current searchList, keys and handler, and the same
		// flagMap.
		mAdapter = new PatientSelectedAdapter(context, searchList, handler, flagMap, keys);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View root, int position, long arg3) {
				ImageView checkIconIV = root.findViewById(R.id.check_icon_iv);
				// Selection is keyed by accountNo, so the check state follows the patient across
				// different filtered lists.
				Patient patient = (Patient) parent.getItemAtPosition(position);
				String accountNo = patient.getAccountNo();
				if (!mAdapter.getMap().containsKey(accountNo)) {// 之前选项未包含。加入缓存列表。图片切换为选中图片
					mAdapter.getMap().put(accountNo, 2);
					checkIconIV.setImageResource(R.drawable.icon_gou3x);
				} else if (mAdapter.getMap().get(accountNo) == 2) {// 之前已经包含这个项目，从缓存里删除它，图标切换为未选中
					mAdapter.getMap().remove(accountNo);
					checkIconIV.setImageResource(R.drawable.unselected);
				}
			}
		});

		// initView runs again on every search; drop the previous watcher first
		if (watcher0 != null) {
			mSearchET.removeTextChangedListener(watcher0);
		}
		/**
		 * 监听EditText search 输入
		 */
		watcher0 = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// A blank box does not trigger a search, so erasing the text keeps the last filter
			// until cancel is tapped.
			public void afterTextChanged(Editable editable) {
				String content = editable.toString().trim().toUpperCase();
				if (!UtilString.isBlank(content)) {
					searchPatient(content);
				}
			}
		};
		mSearchET.addTextChangedListener(watcher0);

		/*
		 * 对搜索框的焦点进行监听，并作出相关的操作
		 */
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused, the hint is emptied and the cancel button shown; on losing focus,
				// the hint returns as 搜索 at 14dp and cancel is hidden.
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					SpannableString content = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					content.setSpan(ass, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(content);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString content = new SpannableString("搜索");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					content.setSpan(ass, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(content);
				}
			}
		});
		/**
		 * 监听搜索框的软键盘
		 */
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consumes only the search action; other editor actions fall through to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 显示取消按钮
					cancelSearchTV.setVisibility(View.VISIBLE);
					// 隐藏软键盘
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
		resetSideBar();
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/*
	 * 按钮点击事件
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			this.finish();
			break;
		// Returns the guest type with an empty userJson, so no patient list goes back.
		case R.id.tv_gotouse:// 群发用户
			Intent intent0 = new Intent();
			intent0.putExtra("userJson", "");
			intent0.putExtra("userType", "guest");
			this.setResult(RESULT_OK, intent0);
			this.finish();
			break;
		// Restores the full list, switches back from the guest panel to the list, and rebuilds the
		// index. The search text itself is left in the box.
		case R.id.tv_cancel_search:
			searchList.clear();
			searchList.addAll(list);
			handler.sendEmptyMessage(101);
			initView();
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.save_tv:
			addedList.clear();
			// Walks the full list rather than searchList, so patients selected while hidden by a
			// filter are still returned. If none is selected, save does nothing.
			for (Patient patient : list) {
				if (flagMap.containsKey(patient.getAccountNo())) {
					addedList.add(patient);
				}
			}
			if (addedList.size() > 0) {
				Intent intent = new Intent();
				try {
					JSONObject object = new JSONObject();
					object.put("userType", "patient");
					JSONArray array = new JSONArray();
					for (Patient patient : addedList) {
						JSONObject mro = new JSONObject();
						mro.put("patientId", patient.getPatientId());
						mro.put("accountNo", patient.getAccountNo());
						mro.put("patientName", patient.getFullName());
						array.put(mro);
					}
					object.put("patients", array);
					intent.putExtra("userJson", object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
			break;
		}
	}

	/**
	 * Set in the field initializer, so it exists before onCreate calls initView and passes it to
	 * the adapter. Code 100 shows the guest panel in place of the list, 101 reverses that, and any
	 * other code refreshes the adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				guestLL.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				break;
			case 101:
				guestLL.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				break;
			default:
				mAdapter.notifyDataSetChanged();
			}
		};
	};

	/**
	 * Orders patients by the int that PingYinUtils.getPingYinChar returns for their pinyin,
	 * returning -1, 0 or 1.
	 */
	private class ContentComparator implements Comparator<Patient> {

		@Override
		public int compare(Patient p1, Patient p2) {
			int stra1 = PingYinUtils.getPingYinChar(p1.getPingyin());
			int stra2 = PingYinUtils.getPingYinChar(p2.getPingyin());
			if (stra1 > stra2) {
				return 1;
			} else if (stra1 < stra2) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * 搜索
	 * 
	 * @param keyword
	 */
	private void searchPatient(String keyword) {
		// The watcher passes the keyword already trimmed, uppercased and non-blank. A patient
		// matches when full name, pinyin or account number contains it, and the continue
		// statements add each patient at most once.
		if (keyword.toString() != null && !keyword.toString().equals("")) {
			Log.e("list.size()", list.size() + "");
			String tempStr = keyword.toString();
			Log.e("String", tempStr);
			searchList.clear();
			for (Patient entity : list) {
				if (entity.getFullName() != null && entity.getFullName().contains(tempStr)) {
					searchList.add(entity);
					continue;
				}
				if (entity.getPingyin() != null && entity.getPingyin().contains(tempStr)) {
					searchList.add(entity);
					continue;
				}
				if (entity.getAccountNo() != null && entity.getAccountNo().contains(tempStr)) {
					searchList.add(entity);
					continue;
				}
			}
		} else if (keyword.toString().equals("")) {
		}
		int size = searchList.size();
		Log.e("tempList.size()", size + "");
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				Patient patient = searchList.get(i);
			}
		}
		// No match shows the guest panel instead of an empty list; any match shows the list.
		if (searchList.size() <= 0) {
			handler.sendEmptyMessage(100);
		} else {
			handler.sendEmptyMessage(101);
		}
		// Rebuilds the index keys and SideBar so they cover only the filtered patients.
		initView();
		mAdapter.notifyDataSetChanged();
	}
}
