/*
 * Shows the logged-in doctor's doctor friends in one pinyin-sorted list, plus the doctor's local
 * patients unless the group type is "doctor", and lets the user pick accounts as group members.
 * Rows come from the local FinalDb store. When no doctors are stored, a worker thread fetches the
 * friend list and sends the reply to MyHandler on the main thread. PatientPinYinTask then fills in
 * pinyin and first letters before initListView builds the adapter and side bar. Typing in the
 * search box filters accountList into dataList through PatientSearchTask, and an empty query
 * rebuilds the full list. The done button returns selectedList to the caller when no group number
 * was passed; otherwise it posts the new members to the server and finishes on an ACK reply.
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
import com.cyvonor.doctor.adapter.PatientDoctorGroupAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientSideBarVO;
import com.cyvonor.util.PingYinUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SideBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientDoctorGroupActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private RelativeLayout iv_toback;
	@ViewInject(id = R.id.title_tv)
	private TextView tv_title;
	@ViewInject(click = "click", id = R.id.add_patient)
	private RelativeLayout iv_add_patient;
	@ViewInject(id = R.id.patient_list)
	private ListView mListView;
	private Activity context;
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	private Doctor currDoctor;
	private FinalDb finalDb;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	private TextWatcher watcher0;
	private String searchKeyword = "";
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout RLloading;
	private PatientDoctorGroupAdapter mAdapter;
	@ViewInject(id = R.id.tv_add_patient)
	private TextView addPatientTV;
	private SideBar sideBar;
	@ViewInject(id = R.id.selector_tv)
	private TextView selectorTV;
	/**
	 * Local patients of the logged-in doctor; left empty when groupType is "doctor", so only
	 * doctor rows are shown then.
	 */
	private List<Patient> patientList = new ArrayList<Patient>();
	/**
	 * Rows the adapter shows: either the full pinyin-processed accountList or the result of the
	 * last search.
	 */
	private List<Patient> dataList;
	/**
	 * Doctor friends turned into Patient rows with accountType "doctor" and an empty pingyin, so
	 * they sort ahead of every patient.
	 */
	private List<Patient> doctorList;
	/**
	 * Doctors followed by patients; the source for pinyin processing and searching, and the order
	 * used when rebuilding selectedList.
	 */
	private List<Patient> accountList;
	/**
	 * First letters collected over every pinyin pass; entries are only ever added, with
	 * firstLetterMap preventing duplicates, so letters from earlier loads stay.
	 */
	private List<String> firstLetterList = new ArrayList<String>();
	private Map<String, String> firstLetterMap = new HashMap<String, String>();
	/**
	 * Per-account state: 1 marks a preselected account that already belongs to the group, 2 one
	 * that is chosen but not yet added to it.
	 */
	private HashMap<String, Integer> flagMap;
	private PatientSearchTask patientSearchTask;
	private MyHandler handler;
	/**
	 * Holds the preselected accounts from the intent on entry; rebuilt from selectedPatientMap
	 * when done is pressed and returned to the caller.
	 */
	private ArrayList<Patient> selectedList;
	private Map<String, Patient> selectedPatientMap;
	/**
	 * Account numbers counted against the member limit, preselected ones included; a tap is
	 * refused once it holds 199 entries.
	 */
	private ArrayList<String> addedList;

	private String groupType;
	private String groupNo;

	private DialogSelect existDialog;
	/**
	 * Set by addMemberToGroup and read by addGroupMemberThread, so it must be built before the
	 * thread starts.
	 */
	private String dataJson;// 群成员json

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_doctor_group);
		context = this;
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",
				true, 4, new FinalDbUpdateListener());

		// Created on the main thread; worker threads post their results to it so that UI work runs
		// on the main thread.
		handler = new MyHandler(this);

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// The login name keys the cached doctor JSON and every local query; it falls back to an
		// empty string when none is stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!doctorJson.equals("")) {
			Gson gson = new Gson();
			// Malformed cached JSON is only logged, which leaves currDoctor null.
			try {
				currDoctor = gson.fromJson(doctorJson, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		groupNo = getIntent().getStringExtra("groupNo");

		groupType = getIntent().getStringExtra("groupType");
		// A missing or blank type is treated as "team", which includes patients; only "doctor"
		// hides them.
		if (UtilString.isBlank(groupType)) {
			groupType = "team";
		}

		doctorList = new ArrayList<Patient>();
		accountList = new ArrayList<Patient>();
		dataList = new ArrayList<Patient>();
		flagMap = new HashMap<String, Integer>();

		addedList = new ArrayList<String>();

		selectedPatientMap = new HashMap<String, Patient>();
		selectedList = (ArrayList<Patient>) getIntent().getSerializableExtra(
				"selectedList");
		if (selectedList == null) {
			selectedList = new ArrayList<Patient>();
		}

		// Seeds addedList, selectedPatientMap and flagMap from the preselected accounts so they
		// count toward the member limit and are returned again on done; three accounts make the
		// button read "完成(3)".
		if (selectedList != null && selectedList.size() > 0) {
			for (Patient patient : selectedList) {
				addedList.add(patient.getAccountNo());

				selectedPatientMap.put(patient.getAccountNo(), patient);

				if (patient.getExited() != null) {
					flagMap.put(patient.getAccountNo(), 1);// 已存在
				} else {
					flagMap.put(patient.getAccountNo(), 2);// 已选择，未加入群
				}
			}
			addPatientTV.setText("完成(" + selectedList.size() + ")");
		}

		// Order matters: the watcher is attached first, and initListView sets an adapter over the
		// still-empty dataList, which the finished PatientPinYinTask later replaces.
		initSearchView();

		initData();

		initListView();
	}

	private void initData() {
		// Patients load only for non-doctor groups; the where clause keeps this doctor's non-guest
		// rows and leaves out two fixed account numbers.
		if (!groupType.equals("doctor")) {
			patientList = finalDb.findAllByWhere(Patient.class,
					"doctorAccountNo='" + escapeSql(doctorAccountNo)
							+ "' and guest =0"
							+ " and accountNo!='ananfordoctor'"
							+ " and accountNo!='80581058' ");
		}

		// This local list shadows the doctorList field. Stored doctors are used at once; only an
		// empty result starts the server request, whose reply later reaches initDoctorList through
		// MyHandler.
		List<Doctor> doctorList = finalDb.findAllByWhere(Doctor.class,
				"doctorAccountNo='" + escapeSql(doctorAccountNo) + "'");
		if (doctorList != null && doctorList.size() > 0) {
			initDoctorList(doctorList);
		} else {
			new GetDoctorFriendsThread().start();
		}
	}

	// 转义单引号，避免拼接到查询条件中出错
	private String escapeSql(String value) {
		// Doubling each quote keeps the value inside its quoted literal, e.g. a'b becomes a''b;
		// null is passed through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs from onCreate and again after every load or search, so each call builds a new adapter
	 * and side bar rather than only notifying.
	 */
	private void initListView() {
		Collections.sort(firstLetterList, new LetterComparator());
		// Maps each sorted first letter to its index, keying the blank doctor letter as "医生";
		// letters "", "L", "Z" give 医生→0, L→1, Z→2.
		Map<String, Integer> sideSelectorMap = new HashMap<>();

		for (int i = 0; i < firstLetterList.size(); i++) {
			String firstLetter = firstLetterList.get(i);
			if (UtilString.isBlank(firstLetter)) {
				firstLetter = "医生";
			}
			sideSelectorMap.put(firstLetter, i);
		}

		// Sorting by pingyin puts doctors, whose pingyin is empty, first, and names stored as "{}"
		// after Z, since '{' follows 'Z' in ASCII.
		Collections.sort(dataList, new ContentComparator());
		mAdapter = new PatientDoctorGroupAdapter(context, dataList, handler,
				flagMap, sideSelectorMap);
		mListView.setAdapter(mAdapter);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						ImageView rightIV = (ImageView) view
								.findViewById(R.id.check_icon_iv);

						Patient patient = (Patient) parent
								.getItemAtPosition(position);
						String accountNo = patient.getAccountNo();
						// A row already in the map is either preselected or newly chosen; only
						// rows not yet in the map are added here, subject to the limit.
						if (!mAdapter.getMap().containsKey(accountNo)) {// 点击以后添加
							// The limit counts addedList: with 199 entries already held, a further
							// tap only shows the toast.
							if (addedList.size() >= (200 - 1)) {
								Toast.makeText(
										context,
										"每个群最多" + (200) + "人",
										Toast.LENGTH_SHORT).show();
							} else {
								mAdapter.getMap().put(accountNo, 2);// 点击后,手机端加入群,服务器未添加
								addedList.add(accountNo);

								selectedPatientMap.put(accountNo, patient);

								rightIV.setImageResource(R.drawable.icon_gou3x);
							}
						} else {
							// Only flag-2 rows can be unticked; accounts already in the group stay
							// ticked.
							if (mAdapter.getMap().get(accountNo) == 2) {// 点击后移除
								mAdapter.getMap().remove(accountNo);

								addedList.remove(accountNo);

								selectedPatientMap.remove(accountNo);

								rightIV.setImageResource(R.drawable.unselected);
							}
						}

						// Message 10 updates the done-button count after every tap.
						handler.sendEmptyMessage(10);
					}
				});

		// Doctor groups get no side bar; all of their rows share the blank letter.
		if (!groupType.equals("doctor")) {
			initSideBar();

			sideBar.setListView(mListView);
			sideBar.setTextView(selectorTV);
		}
	}

	/**
	 * Wraps each doctor in a Patient row so doctors and patients share one adapter; the empty
	 * pingyin and order 0 sort doctors ahead and give them the blank first letter.
	 */
	private void initDoctorList(List<Doctor> doctorList) {
		this.doctorList.clear();
		for (Doctor doctor : doctorList) {
			Patient patient = new Patient();
			patient.setAccountNo(doctor.getAccountNo());
			patient.setFullName(doctor.getName());
			patient.setPic(doctor.getPic());
			patient.setAccountType("doctor");
			patient.setPingyin("");
			patient.setPingyinOrderNo(0);

			this.doctorList.add(patient);
		}

		reloadData();
	}

	/**
	 * Rebuilds accountList as doctors then patients and starts a pinyin pass, which copies
	 * accountList in its onPreExecute.
	 */
	private void reloadData() {
		accountList.clear();
		accountList.addAll(doctorList);
		if (patientList != null && patientList.size() > 0) {
			accountList.addAll(patientList);
		}

		new PatientPinYinTask().execute();
	}

	private void initSearchView() {
		watcher0 = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This local keyword shadows the field; comparing the two skips events whose
				// trimmed text is unchanged, such as an added trailing space.
				String searchKeyword = s.toString().trim();

				if (!searchKeyword.equals(PatientDoctorGroupActivity.this.searchKeyword)) {
					PatientDoctorGroupActivity.this.searchKeyword = searchKeyword;

					// A cleared query reloads the full list instead of searching.
					if (UtilString.isBlank(searchKeyword)) {
						reloadData();
					} else {
						new PatientSearchTask().execute();
					}
				}
			}
		};

		mSearchET.addTextChangedListener(watcher0);
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The focused hint is empty and the unfocused hint shows 搜索, both at 14dp.
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);

					SpannableString ss = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);

				} else {
					cancelSearchTV.setVisibility(View.GONE);

					SpannableString ss = new SpannableString("搜索");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
			}
		});

		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isEnterOp = false;
				// Returns true only for the search action, consuming it; other actions keep their
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();

					isEnterOp = true;
				}
				return isEnterOp;
			}
		});
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Bound through ViewInject's click attribute for the back, done and cancel-search views.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.add_patient:
			// selectedList is rebuilt in accountList order from selectedPatientMap; preselected
			// accounts that are not in accountList follow at the end.
			selectedList.clear();
			Map<String, Patient> remainingMap = new HashMap<String, Patient>(selectedPatientMap);
			for (Patient patient : accountList) {
				if (selectedPatientMap.containsKey(patient.getAccountNo())) {
					selectedList.add(patient);
					remainingMap.remove(patient.getAccountNo());
				}
			}
			selectedList.addAll(remainingMap.values());

			// Without a group number the screen acts as a picker and returns the selection; with
			// one, it adds the members to that group on the server.
			if (UtilString.isBlank(groupNo)) {
				Intent intent = new Intent();
				intent.putExtra("selectedList", selectedList);
				setResult(Activity.RESULT_OK, intent);

				finish();
			} else {
				addMemberToGroup();
			}

			break;
		case R.id.tv_cancel_search:
			// Clearing the text fires the watcher, which reloads the full list before focus and
			// the keyboard are dropped.
			mSearchET.setText("");
			searchKeyword = "";
			mSearchET.clearFocus();
			hideSoftKeyboard();
			break;
		}
	}

	/**
	 * Collects, in accountList order, chosen accounts whose flag is absent or 2, so members
	 * already in the group are not sent again.
	 */
	private void addMemberToGroup() {
		ArrayList<Patient> memberList = new ArrayList<Patient>();
		for (Patient patient : accountList) {
			if (selectedPatientMap.containsKey(patient.getAccountNo())) {

				if (!flagMap.containsKey(patient.getAccountNo())
						|| (flagMap.get(patient.getAccountNo()) != null && flagMap
								.get(patient.getAccountNo()) == 2)) {// 没有存在，加入

					memberList.add(patient);
				}

			}
		}

		// When no new account is chosen, it stops here with a prompt and sends no request.
		if (memberList.size() <= 0) {
			showMsg("请选择新增的群成员");
			return;
		}

		try {
			// Payload shape: {groupNo, members: [{accountNo, accountType, nickname}, ...]}.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("groupNo", groupNo);

			JSONArray jsonArray = new JSONArray();
			for (Patient member : memberList) {
				addGroupMemberJson(jsonArray, member.getFullName(),
						member.getAccountNo(), member.getAccountType());
			}
			jsonObject.put("members", jsonArray);

			dataJson = jsonObject.toString();
			Log.e("dataJon========", dataJson);
		} catch (Exception e) {

		}

		if (UtilString.isBlank(dataJson)) {
			showMsg("请选择新增的群成员");
			return;
		}

		// The request is sent only after the user confirms in this dialog.
		existDialog = new DialogSelect(context, "确定添加群聊成员吗？", "", "确定",
				"取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:
							existDialog.dismiss();

							startAddGroupMember();
							break;

						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						}
					}
				});
		existDialog.show();
	}

	private void startAddGroupMember() {
		// MyHandler hides this loading dialog on any message, and the thread posts message 3 or 4
		// on each path.
		showLoadingDialog("添加中");

		new addGroupMemberThread().start();
	}

	private class addGroupMemberThread extends Thread {
		@Override
		public void run() {
			super.run();

			String errorMsg = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("dataJson", dataJson);

				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic-gateway.example/gateway/doctorAddGroupMember.action", params);
				// A non-null reply goes to message 3; a null reply falls through to message 4 with
				// 更新失败.
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(3);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);

					return;
				}

				errorMsg = "更新失败";

			} catch (Exception e) {
				errorMsg = "网络异常，请稍后重试";
				e.printStackTrace();
			}

			Message msg = handler.obtainMessage(4);
			Bundle bundle = msg.getData();
			bundle.putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	private void addGroupMemberJson(JSONArray jsonArray, String fullName,
			String accountNo, String accountType) {
		try {
			// Rows without a type are sent as "patient"; doctor rows carry "doctor" from
			// initDoctorList.
			if (UtilString.isBlank(accountType)) {
				accountType = "patient";
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("accountNo", accountNo);
			jsonObject.put("accountType", accountType);
			jsonObject.put("nickname", fullName);

			jsonArray.put(jsonObject);
		} catch (Exception e) {

		}
	}

	/**
	 * Builds an uppercase initials string: each char above 128 becomes the first letter of its
	 * first pinyin reading, other chars are kept. "张三" gives "ZS" and "Li Na" gives "LI NA"; a
	 * result not starting with A-Z, as from "1号", becomes "{}".
	 */
	private String getPingYin(String inputString) {
		if (inputString == null || inputString.trim().equals("")) {
			return "";
		}

		String output = "";
		char[] input = inputString.trim().toCharArray();
		String[] temp = null;
		for (int i = 0; i < input.length; i++) {
			if (input[i] > 128) {// 汉字
				temp = PinyinHelper.toHanyuPinyinStringArray(input[i]);
				if (temp != null) {
					output += temp[0].charAt(0);
				} else {
					output += input[i];// 没找到汉字
				}
			} else {// 英文
				output += input[i];
			}
		}

		output = output.toUpperCase().trim();
		if (output.toCharArray().length > 0) {
			char firstChar = output.toCharArray()[0];
			if (firstChar >= 'A' && firstChar <= 'Z') {
				return output;
			} else {
				return "{}";
			}
		} else {
			return "{}";
		}

	}

	/**
	 * Maps a leading A-Z to 1-26, e.g. "ZS" gives 26; anything else, including "{}" or empty,
	 * gives 27.
	 */
	private int getPingYinOrderNo(String pingyin) {
		if (pingyin == null || pingyin.equals("")) {
			return 27;
		}

		char[] pinyinChar = pingyin.trim().toCharArray();
		char char0 = pinyinChar[0];
		Log.e("char", char0 + "");

		if (char0 >= 'A' && char0 <= 'Z') {
			// ('A'-64)
			return char0 - 65 + 1;
		}

		return 27;
	}

	/**
	 * Sets pingyin, order number and first letter on each row off the main thread, then swaps the
	 * result into dataList and rebuilds the list.
	 */
	class PatientPinYinTask extends AsyncTask<Void, Void, PatientSideBarVO> {
		private List<Patient> sourceList;
		private List<String> letterList = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			RLloading.setVisibility(View.VISIBLE);
			// Snapshotting on the main thread gives the background loop a stable list, though the
			// Patient objects in it are shared and changed in place.
			sourceList = new ArrayList<Patient>(accountList);
			super.onPreExecute();
		}

		@Override
		protected PatientSideBarVO doInBackground(Void... params) {
			PatientSideBarVO vo = new PatientSideBarVO();

			List<Patient> patientList = new ArrayList<Patient>();
			for (int i = 0; i < sourceList.size(); i++) {
				Patient patient = sourceList.get(i);

				String firstLetter = "";
				// Doctor rows keep an empty first letter and order 0; a patient's pingyin is
				// computed only when none is stored.
				if (patient.getAccountType() != null
						&& patient.getAccountType().equals("doctor")) {
					patient.setPingyinOrderNo(0);
				} else {
					if (UtilString.isBlank(patient.getPingyin())) {
						patient.setPingyin(getPingYin(patient.getFullName()));
					}

					patient.setPingyinOrderNo(getPingYinOrderNo(patient
							.getPingyin()));

					// A blank pingyin comes only from a blank name and is shown under "#"; "{}"
					// yields the letter "{".
					if (UtilString.isNotBlank(patient.getPingyin())) {
						firstLetter = patient.getPingyin().trim().toUpperCase()
								.substring(0, 1);
					} else {
						firstLetter = "#";
					}
				}

				patient.setFirstLetter(firstLetter);

				if (!letterList.contains(firstLetter)) {
					letterList.add(firstLetter);
				}

				patientList.add(patient);
			}

			vo.setPatientList(patientList);

			return vo;
		}

		@Override
		protected void onPostExecute(PatientSideBarVO vo) {
			RLloading.setVisibility(View.GONE);
			dataList.clear();
			dataList.addAll(vo.getPatientList());
			// Merges this pass's letters into firstLetterList without duplicates; initListView
			// sorts them afterwards.
			for (String letter : letterList) {
				if (!firstLetterMap.containsKey(letter)) {
					firstLetterMap.put(letter, letter);
					firstLetterList.add(letter);
				}
			}

			initListView();
			mAdapter.notifyDataSetChanged();

			super.onPostExecute(vo);
		}
	}

	@Override
	protected void onDestroy() {
		if (this.existDialog != null) {
			this.existDialog.dismiss();
		}

		super.onDestroy();
	}

	class PatientSearchTask extends AsyncTask<Void, Void, List<Patient>> {
		@Override
		protected void onPreExecute() {
			RLloading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected List<Patient> doInBackground(Void... params) {
			List<Patient> patientList = new ArrayList<Patient>();
			for (Patient patient : accountList) {
				boolean flag = false;

				// Matches are tried in turn until one hits: name substring (case-sensitive),
				// stored initials, full name pinyin, memo substring, full memo pinyin, then memo
				// initials; the pinyin checks ignore case. E.g. "zs" finds "张三" by its initials
				// "ZS".
				if (!UtilString.isBlank(searchKeyword)) {
					int matchNum = 0;

					if (patient.getFullName() != null
							&& patient.getFullName().indexOf(searchKeyword) >= 0) {
						matchNum++;
					}

					if (matchNum == 0 && patient.getPingyin() != null
							&& patient.getPingyin().toUpperCase()
									.indexOf(searchKeyword.toUpperCase()) >= 0) {
						matchNum++;
					}

					if (matchNum == 0) {
						String pingYinAll = PingYinUtils.getAllPingYin(patient
								.getFullName());
						if (pingYinAll != null
								&& pingYinAll.toUpperCase().indexOf(
										searchKeyword.toUpperCase()) >= 0) {
							matchNum++;
						}
					}

					if (matchNum == 0) {// memo
						if (patient.getMemo() != null
								&& patient.getMemo().indexOf(searchKeyword) >= 0) {
							matchNum++;
						}
					}

					if (matchNum == 0) {
						String memoPingyinAll = PingYinUtils.getAllPingYin(patient.getMemo());
						if (memoPingyinAll != null
								&& memoPingyinAll.toUpperCase().indexOf(searchKeyword.toUpperCase()) >= 0) {
							matchNum++;
						}
					}

					if (matchNum == 0) {
						String memoFL = getPingYin(patient.getMemo());
						Log.e("memoFL====", memoFL);
						if (memoFL != null && memoFL.toUpperCase().indexOf(searchKeyword.toUpperCase()) >= 0) {
							matchNum++;
						}
					}

					if (matchNum == 0) {
						flag = false;
					} else {
						flag = true;
					}
				} else {
					flag = true;
				}

				if (flag) {
					patientList.add(patient);
				}
			}

			return patientList;
		}

		@Override
		protected void onPostExecute(List<Patient> patientList) {
			RLloading.setVisibility(View.GONE);
			// initListView sorts these results by pingyin again before they are shown.
			dataList.clear();
			dataList.addAll(patientList);

			initListView();
			mAdapter.notifyDataSetChanged();

			super.onPostExecute(patientList);
		}
	}

	private class GetDoctorFriendsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);

				// Only the first page of up to 100 friends is requested.
				params.put("pageNumber", "1");
				params.put("pageSize", "100");

				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic-gateway.example/gateway/getDoctorFriends.action", params);
				// A reply goes to message 1; a null reply posts nothing, and a thrown error posts
				// message 4.
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);

					return;
				}
			} catch (Exception e) {
				Message msg = handler.obtainMessage(4);
				Bundle bundle = msg.getData();
				bundle.putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(msg);
			}

			super.run();
		}
	}

	private void showMsg(String info) {
		Toast.makeText(PatientDoctorGroupActivity.this, info,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only errorCode ACK returns selectedList and closes. Otherwise the server's errorMsg is
	 * shown, or 群成员新增失败 when that field is missing or the reply is not JSON.
	 */
	private void afterAddMemberSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}

		String errorMsg = "群成员新增失败";
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				Intent intent = new Intent();
				intent.putExtra("selectedList", selectedList);
				setResult(Activity.RESULT_OK, intent);

				finish();

				return;
			}

			errorMsg = jsonObject.getString("errorMsg");
		} catch (Exception e) {
		}

		showMsg(errorMsg);
	}

	/**
	 * On ACK, each returned doctor is tagged with the logged-in account, stored locally and passed
	 * to initDoctorList, then message 2 refreshes the adapter; other codes or a reply that is not
	 * JSON leave the list unchanged.
	 */
	private void afterGetDataSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				JSONArray jsonArray = jsonObject.getJSONArray("doctors");

				List<Doctor> doctorList = new ArrayList<Doctor>();
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						Doctor doctor = new Gson()
								.fromJson(jsonArray.getJSONObject(i)
										.toString(), Doctor.class);
						doctor.setDoctorAccountNo(doctorAccountNo);

						updateDoctorToLocal(doctor);

						doctorList.add(doctor);
					}
				}

				initDoctorList(doctorList);
				handler.sendEmptyMessage(2);
			}

		} catch (JSONException e) {

		}
	}

	private void refreshListView() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Deleting before saving keeps one row per doctor and logged-in account, so repeated fetches
	 * replace rows instead of duplicating them.
	 */
	private void updateDoctorToLocal(Doctor doctor) {
		try {
			finalDb.deleteByWhere(Doctor.class, "accountNo='"
					+ escapeSql(doctor.getAccountNo())
					+ "' and doctorAccountNo='" + escapeSql(doctorAccountNo) + "'");

			finalDb.save(doctor);

		} catch (Exception e) {

		}
	}

	private class ContentComparator implements Comparator<Patient> {
		@Override
		public int compare(Patient lhs, Patient rhs) {
			// A null pingyin sorts after any non-null one.
			if (lhs.getPingyin() == null) {
				return 1;
			} else if (rhs.getPingyin() == null) {
				return -1;
			}

			return lhs.getPingyin().compareTo(rhs.getPingyin());
		}
	}

	private class LetterComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}

	/**
	 * Side bar letters follow the sorted firstLetterList; the blank doctor letter is replaced by a
	 * fixed character.
	 */
	private void initSideBar() {
		Collections.sort(firstLetterList, new LetterComparator());
		char[] sideBarLetters = new char[firstLetterList.size()];
		for (int i = 0; i < firstLetterList.size(); i++) {
			if (firstLetterList.get(i).equals("")) {
				sideBarLetters[i] = 8593;
			} else {
				sideBarLetters[i] = firstLetterList.get(i).trim().toCharArray()[0];
			}
		}

		// Removing the previous side bar first leaves only one in the layout across repeated
		// initListView calls.
		if (sideBar != null) {
			mainRL.removeView(sideBar);
		}

		sideBar = new SideBar(context, sideBarLetters);
		// The bar is 35dp wide with a 60dp top margin, aligned right and below the nav view.
		int width = ScreenUtil.dip2px(this, 35);
		int height = ScreenUtil.dip2px(this, 60);

		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
				new ViewGroup.MarginLayoutParams(width,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		lp0.setMargins(0, height, 0, 0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lp0);

		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.BELOW, R.id.nav);
		sideBar.setLayoutParams(lp);
		sideBar.setBackground(null);

		mainRL.addView(sideBar);
	}

	@ViewInject(id = R.id.rl_main)
	private RelativeLayout mainRL;

	/**
	 * Holding the activity weakly keeps queued messages from keeping a finished activity alive;
	 * once it is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientDoctorGroupActivity> mActivity;

		MyHandler(PatientDoctorGroupActivity activity) {
			mActivity = new WeakReference<PatientDoctorGroupActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			PatientDoctorGroupActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			// Each message hides the loading dialog first, whatever its code.
			activity.hideLoadingDialog();

			switch (msg.what) {
			case 1:// 服务器返回 医生好友列表
				activity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
			    break;

			case 2:
				activity.refreshListView();
				break;

			case 3:
				activity.afterAddMemberSuccess(msg.getData().getString("resultJsonStr"));
				break;

			case 4:// 添加失败
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;

			case 10:// 刷新
				activity.refreshSelectedNum();
				break;
			}
		}
	}

	/**
	 * Counts selectedPatientMap, preselected accounts included: two picks give "完成(2)", none gives
	 * "完成".
	 */
	private void refreshSelectedNum() {
		if (selectedPatientMap.size() > 0) {
			addPatientTV.setText("完成(" + selectedPatientMap.size() + ")");
		} else {
			addPatientTV.setText("完成");
		}
	}

}
