/*
 * Lets the doctor pick one of their own patients to send a prescription to, and returns that
 * choice as this activity's result. Patients are read from the local FinalDb for the account
 * stored under "loginname". Each one is given a pingyin key and order number, then filtered by the
 * search text and sorted. The rows are posted to MyHandler as message 8, which swaps them into the
 * adapter's list on the UI thread. Tapping a row starts LoadActualPatientThread, which fetches
 * that patient's actual-patient records from the server or the database and then posts message 11
 * to open a confirmation dialog. Avatars are loaded only for visible rows, through picUrls, which
 * is kept in the same order as the rows.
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
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Patient;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SideBar;
import com.google.gson.Gson;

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
import org.json.JSONObject;

/**
 * The server request that matters here is made with the blocking synPost call in
 * LoadActualPatientThread, not through these callback methods.
 */
public class PrescribePatientPickActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;

	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;

	@ViewInject(click = "click", id = R.id.sideBar)
	private SideBar indexBar;

	@ViewInject(id = R.id.patient_list)
	private ListView patientlistView;

	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchLL;

	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;

	@ViewInject(click = "click", id = R.id.toback) // 返回
	private ImageView mBackIV;
	private Context context;
	@ViewInject(click = "click", id = R.id.doctorlist_iv_select_city)
	private ImageView selectCityIV;
	@ViewInject(click = "click", id = R.id.selector_tv)
	private TextView selectorTV;
	private TextWatcher watcher;
	private FinalDb finalDb;
	/**
	 * Set in onCreate from the "loginname" preference, and empty when that is missing; it scopes
	 * the patient query and is sent with every actual-patient request.
	 */
	private String doctorAccountNo = "";

	/**
	 * Holds one avatar URL per row of lists, at the same index; only message 8 rewrites it.
	 */
	private List<String> picUrls;

	/**
	 * While true, the next onScroll that reports visible rows loads their images once and then
	 * clears the flag.
	 */
	private boolean mFirstIn;

	/**
	 * mStart and mEnd are the visible range from the last onScroll; both are 0 until the first
	 * scroll, which showRowPic takes to mean no range is known yet.
	 */
	private int mStart;
	private int mEnd;
	@ViewInject(click = "click", id = R.id.add_patient)
	private RelativeLayout addPatientRL;
	private DoctorListAdapter doctorListAdapter;
	private SharedPreferences sharedata;
	private MyHandler handler;
	private Patient patient;
	/**
	 * lists is the same list object the adapter shows, so it is only changed in place; localLists
	 * caches every patient row read from the database for this doctor.
	 */
	private List<Patient> lists;
	private List<Patient> localLists;

	private int pickPatient = 1;

	private LruCacheImageLoader lruCacheImageLoader;

	/**
	 * Holds the trimmed text of the search box; filterPatient reads it on a background thread.
	 */
	private String searchKeyword = "";

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a finished
	 * activity alive; every message first hides the loading dialog.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribePatientPickActivity> mActivity;

		MyHandler(PrescribePatientPickActivity activity) {
			mActivity = new WeakReference<PrescribePatientPickActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribePatientPickActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				case 1:// 页面刷新
					Log.e("页面刷新", "页面刷新");
					theActivity.refreshPatientList();
					break;
				case 8:// 页面刷新
					// A filter pass sends its rows and their picture URLs in obj; they replace the
					// adapter's list and the loader's URLs here, on the UI thread, before the refresh.
					if (msg.obj != null) {
						Pair<List<Patient>, List<String>> page = (Pair<List<Patient>, List<String>>) msg.obj;
						theActivity.lists.clear();
						theActivity.lists.addAll(page.first);
						theActivity.picUrls.clear();
						theActivity.picUrls.addAll(page.second);
					}
					theActivity.refreshDataset();
					break;
				// Posted by the text watcher whenever the trimmed keyword changes.
				case 5:
					theActivity.searchPatient();
					break;
				// Posted by LoadActualPatientThread once actualPatientList is filled from the
				// server or the database.
				case 11:
					theActivity.afterLoadedActualPatient();
					break;
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patientlist);
		context = this;
		lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
		mFirstIn = true;
		picUrls = new ArrayList<String>();
		handler = new MyHandler(this);
		// The same finalDb serves both the Patient queries and the ActualPatient saves, deletes
		// and queries.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		localLists = new ArrayList<Patient>();
		lists = new ArrayList<Patient>();
		watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The comparison uses trimmed text, so an edit that only adds spaces does not
				// search again; it only re-shows the visible images.
				String str = s.toString().trim();
				if (!str.equals(searchKeyword)) {
					searchKeyword = str;
					handler.sendEmptyMessage(5);
				} else {
					mFirstIn = true;
					showRowPic();
				}
			}
		};
		mSearchET.addTextChangedListener(watcher);
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					// While focused, the hint is empty; once focus is lost, the search hint comes
					// back at 14 dip, since AbsoluteSizeSpan is built with dip set to true.
					SpannableString ss = new SpannableString("");
					AbsoluteSizeSpan fs = new AbsoluteSizeSpan(14, true);
					ss.setSpan(fs, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索");
					AbsoluteSizeSpan fs = new AbsoluteSizeSpan(14, true);
					ss.setSpan(fs, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
			}
		});

		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key only hides the keyboard, because filtering already runs on every
				// text change.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
		initView();
		// The task starts after initView, so the adapter already exists when its message 8
		// refreshes the list.
		new InitViewTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.tv_cancel_search:
				// Clearing the text fires the watcher at once, which posts a search for the full
				// list when the keyword was not empty.
				mSearchET.setText("");
				searchKeyword = "";
				mSearchET.clearFocus();
				hideSoftKeyboard();
				break;
		}
	}

	private DialogSelect existDialog;

	/**
	 * Runs on the UI thread through message 11, after LoadActualPatientThread has filled
	 * actualPatientList.
	 */
	private void afterLoadedActualPatient() {
		hideLoadingDialog();
		// A screen left while the records loaded has no window to ask on.
		if (!isFinishing()) {
			returnTo();
		}
	}

	/**
	 * Confirm returns the patient from the tapped row, patientAccountNo and actualPatientList
	 * together; cancel only closes the dialog and keeps this screen open.
	 */
	private void returnTo () {
		existDialog = new DialogSelect(context, "发送处方给：" + patient.getFullName() + "？", "", "确定", "取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;

							case R.id.rl_confirm:
								existDialog.dismiss();
								// The launching intent is reused, so the caller's own extras
								// travel back along with the added ones.
								Intent intent = getIntent();
								intent.putExtra("doctorAccountNo", doctorAccountNo);
								intent.putExtra("patientAccountNo", patientAccountNo);
								intent.putExtra("userId", patient.getAccountNo());
								intent.putExtra("patient", patient);
								intent.putExtra("actualPatientList",actualPatientList);
								intent.putExtra("guest",patient.getGuest()+"");
								intent.putExtra("noNeedPhoto",true);
								intent.putExtra("entryClass", "PrescribePatientPickActivity");
								setResult( Activity.RESULT_OK,intent);
								finish();
								break;
						}
					}
				});
		existDialog.show();
	}

	/**
	 * Every change to the rows goes through here, so initCatalogMap always runs before the adapter
	 * redraws.
	 */
	private void refreshDataset() {
		doctorListAdapter.initCatalogMap();
		doctorListAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs after every layout pass. It reads the real first and last visible positions, with the
	 * last one included, and loads their images.
	 */
	private void showRowPic() {
		if (mStart == 0 && mEnd == 0) {
			return;
		}
		mStart = patientlistView.getFirstVisiblePosition();
		mEnd = patientlistView.getLastVisiblePosition();
		lruCacheImageLoader.loadTagImageViewInListView(mStart, mEnd, picUrls,
				patientlistView);
	}

	private LocalSearchTask searchTask = null;

	private void searchPatient() {
		// A running search is cancelled before a new one starts. The cancelled task still sends its
		// rows to the handler, but onPostExecute is skipped for it.
		if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
			searchTask.cancel(true);
		}
		searchTask = new LocalSearchTask();
		searchTask.execute();
	}

	/**
	 * Runs on the UI thread for message 1. The title shows the count before the reload, and
	 * filterPatient runs on this thread; its rows arrive later as message 8.
	 */
	private void refreshPatientList() {
		if (lists.size() > 0) {
			mTitleTV.setText("患者" + "  ( " + lists.size() + " )");
		}
		mFirstIn = true;
		loadPatient();
		refreshDataset();
	}

	/**
	 * The database is queried only while the cache is empty. Single quotes in the account name are
	 * doubled, so a name such as O'Neil becomes 'O''Neil' and cannot end the SQL literal early.
	 */
	private void loadPatient() {
		try {
			if (localLists == null || localLists.size() <= 0) {
				localLists = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + doctorAccountNo.replace("'", "''") + "' ");
			}
			filterPatient();
		} catch (Exception e) {
			e.printStackTrace();
			lists = new ArrayList<Patient>();
		}
	}

	/**
	 * Runs the first load off the UI thread, then connects the side index bar to the list once
	 * loading is done.
	 */
	class InitViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			loadPatient();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// This message 8 carries no obj, so it only redraws; the rows that filterPatient
			// posted from the background are already queued ahead of it.
			handler.sendEmptyMessage(8);
			indexBar.setListView(patientlistView);
			indexBar.setTextView(selectorTV);
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Runs the filter again off the UI thread for each new keyword; its rows are delivered through
	 * message 8.
	 */
	class LocalSearchTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			filterPatient();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			if (isCancelled()) {
				return;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			refreshDataset();
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Each Patient object here is shared with localLists, so the pingyin and order number set
	 * below stay on the cached objects for later passes.
	 */
	private void filterPatient() {
		// lists and picUrls are read on the UI thread, so the rows are built into new lists here,
		// which message 8 carries to the handler.
		List<Patient> rows = new ArrayList<Patient>();
		List<String> urls = new ArrayList<String>();
		for (Patient patient : localLists) {
			// The account number "ananfordoctor" is never listed, whatever the search keyword is.
			if (patient.getAccountNo().equals("ananfordoctor")) {
				continue;
			}
			// A blank keyword keeps every row. Otherwise a row matches on its name, on its pingyin
			// containing the upper-cased keyword, or on its account number, so "zs" matches a
			// pingyin of "ZS".
			if (UtilString.isBlank(searchKeyword)) {
				rows.add(patient);
			} else {
				if (patient.getFullName() != null && patient.getFullName().contains(searchKeyword)) {
					rows.add(patient);
				} else if (patient.getPingyin().contains(searchKeyword.toUpperCase())) {
					rows.add(patient);
				} else if (patient.getAccountNo().contains(searchKeyword)) {
					rows.add(patient);
				} else {
					continue;
				}
			}
			// Names that do not start with A–Z get the pingyin "{}" and order 27. '{' comes right
			// after 'Z' in character order, so these rows sort after all the lettered ones.
			if (patient.getPingyin() == null || patient.getPingyin().equals("")) {
				if (patient.getFullName() != null) {
					String pingyin = getPingYin(patient.getFullName());
					patient.setPingyin(pingyin);
					int pingyinOrderNo = getPingYinOrderNo(pingyin);
					patient.setPingyinOrderNo(pingyinOrderNo);
				} else {
					patient.setPingyin("{}");
					patient.setPingyinOrderNo(27);
				}
			} else {
				String pingyin = patient.getPingyin();
				String orderNo = pingyin.toUpperCase().trim();
				// Only the first character of the upper-cased, trimmed copy is tested; a stored
				// pingyin that passes the test is kept as it is.
				if (orderNo.toCharArray().length > 0) {
					char hh = orderNo.toCharArray()[0];
					if (hh <= 'Z' && hh >= 'A') {
						int pingyinOrderNo = getPingYinOrderNo(pingyin);
						patient.setPingyinOrderNo(pingyinOrderNo);
					} else {
						patient.setPingyin("{}");
						patient.setPingyinOrderNo(27);
					}
				} else {
					patient.setPingyin("{}");
					patient.setPingyinOrderNo(27);
				}
			}
		}
		// urls is built in the same order as the sorted rows, so the image loader can index
		// both by row position.
		if (rows.size() > 0) {
			Collections.sort(rows, new ContentComparator());
			for (Patient patient : rows) {
				String pic = patient.getPic();
				// A missing picture gets the default icon for the patient's sex, and a null sex
				// counts as "男". The account number is appended as a query, so each patient's URL
				// is distinct.
				if (UtilString.isBlank(pic)) {
					String sex =patient.getSex() ;
					if(sex==null){
						sex = "男" ;
					}
					if (sex.equals("女")) {
						pic = "/media/account/icon_women.png" + "?" + patient.getAccountNo();
					} else {
						pic = "/media/account/icon_man.png" + "?" + patient.getAccountNo();
					}
				}
				// A path without "http" gets the image host put in front of it; full URLs are left
				// unchanged.
				if (pic.indexOf("http") < 0) {
					pic = "https://image.clinic-app.example" + pic;
				}
				urls.add(pic);
			}
			int count = rows.size();
			if (count > 0) {
				int n = 0;
				// move entries with order number 0 to the end of the list
				while (rows.get(0) != null && rows.get(0).getPingyinOrderNo() == 0) {
					// The cap of count moves makes the loop end even when every row has order
					// number 0.
					if (n >= count)
						break;
					Patient firstPatient = rows.get(0);
					rows.remove(firstPatient);
					rows.add(firstPatient);
					n++;
				}
			}
		}
		handler.obtainMessage(8, Pair.create(rows, urls)).sendToTarget();
	}

	/**
	 * For request 56, the returned contactPatient is confirmed in a dialog and sent back in a
	 * fresh intent that carries only "patient".
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 56) {
				if (intent != null) {
					patient = (Patient) intent.getSerializableExtra("contactPatient");
					if(patient != null){
						existDialog = new DialogSelect(context, "发送处方给：" + patient.getFullName() + "？", "", "确定", "取消",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										switch (v.getId()) {
											case R.id.rl_cancel:
												existDialog.dismiss();
												break;

											case R.id.rl_confirm:
												existDialog.dismiss();
												Intent intent = new Intent();
												intent.putExtra("patient", patient);
												setResult(Activity.RESULT_OK, intent);
												finish();
												break;
										}
									}
								});
						existDialog.show();
					}
				}
			}
		}
	}

	/**
	 * The adapter is given lists itself, so message 8 can update the rows in place and then notify
	 * it.
	 */
	private void initView() {
		try {
			if (lists.size() > 0) {
				mTitleTV.setText("患者" + "  ( " + lists.size() + " )");
			}
			doctorListAdapter = new DoctorListAdapter(this,
					lists, 1, handler, doctorAccountNo, pickPatient);
			patientlistView.setAdapter(doctorListAdapter);
			patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listview, View view,
										int position, long id) {
					Intent intent = new Intent();
					// Position 0 opens NewPatientActivity with request code 1; onActivityResult
					// acts only on request 56.
					if (position == 0) {
						intent.setClass(context, NewPatientActivity.class);
						startActivityForResult(intent, 1);
					} else {
						if (position >= 1) {
							Log.e("患者详情", "患者详情");
							patient = (Patient) listview
									.getItemAtPosition(position);
							if (patient != null) {
								// Rows with no account number are ignored, because the
								// actual-patient request needs one.
								if (patient.getAccountNo() != null && !patient.getAccountNo().equals("")) {
									patientAccountNo = patient.getAccountNo();
									loadActualPatient(patient);
								}
							}
						}
					}

				}
			});
			patientlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Images load only once scrolling stops; while the list is moving, pending
					// loads are cancelled.
					if (scrollState == SCROLL_STATE_IDLE) {
						lruCacheImageLoader.loadTagImageViewInListView(mStart, mEnd, picUrls, patientlistView);
					} else {
						lruCacheImageLoader.cancelAllTask();
					}
				}

				@Override
				public void onScroll(AbsListView view, int start, int total, int end) {
					mStart = start;
					// The parameters are the first visible item, the visible count and the total,
					// so mEnd is one past the last visible row: if the first is 10 and 8 are
					// visible, the range is 10 to 18.
					mEnd = start + total;
					if (mFirstIn && total > 0) {
						lruCacheImageLoader.loadTagImageViewInListView(mStart, mEnd, picUrls, patientlistView);
						mFirstIn = false;
					}
				}
			});

			// This listener is never removed, so after every layout, once a range is known, the
			// visible images are requested again.
			patientlistView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					showRowPic();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Stops pending image loads and writes the "isFirstPatientList" flag as false in the data
		// preferences.
		lruCacheImageLoader.cancelAllTask();
		sharedata.edit().putBoolean("isFirstPatientList", false).commit();
		super.onStop();
	}

	@Override
	public void onDestroy() {

		// The dialog is dismissed here so its window does not outlive the activity.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * A null pingyin sorts after any non-null one; otherwise plain String order applies, which
	 * puts "{}" after names beginning with A–Z.
	 */
	private class ContentComparator implements Comparator<Patient> {
		@Override
		public int compare(Patient patient1, Patient patient2) {
			if (patient1.getPingyin() == null) {
				return 1;
			}
			if (patient2.getPingyin() == null) {
				return -1;
			}
			return patient1.getPingyin().compareTo(patient2.getPingyin());
		}
	}

	/**
	 * For each character, PinyinHelper gives its readings, or null for a character that is not
	 * Chinese. The first letter of the first reading is kept, and any other character is kept as
	 * it is. For example, 张三 gives "ZS", while a name starting with a digit gives "{}".
	 */
	private String getPingYin(String src) {
		String initials = "";
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(ch);
			if (pinyins != null) {
				initials += pinyins[0].charAt(0);
			} else {
				initials += ch;
			}
		}
		String pingyin = initials.toUpperCase().trim();
		if (pingyin.toCharArray().length > 0) {
			char hh = pingyin.toCharArray()[0];
			if (hh <= 'Z' && hh >= 'A') {
				return pingyin;
			}
		}
		return "{}";
	}

	/**
	 * Maps the first character 'A'..'Z' to 1..26, so 'C' gives 3; any other character, and a null
	 * or empty name, gives 27.
	 */
	private int getPingYinOrderNo(String name) {
		int num = 27;
		if (name != null && !name.equals("")) {
			char hh = name.trim().toCharArray()[0];
			if (hh <= 'Z' && hh >= 'A') {
				num = hh - 'A' + 1;
			}
		}
		return num;
	}

	@Override
	public void onSuccess(String url, String result) {

	}

	@Override
	public void onFailure(String url) {
		if (TextUtils.equals( url, "https://m.clinic-app.example/gateway/getDoctorPatients.action")){
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideSoftKeyboard () {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
				0);
	}

	private String patientAccountNo;
	ArrayList<ActualPatient> actualPatientList = new ArrayList<ActualPatient>();
	/**
	 * Runs off the UI thread, reading patientAccountNo as set by the row tap just before it
	 * started.
	 */
	private class LoadActualPatientThread extends Thread {

		@Override
		public void run() {
			try {
				// The list is cleared first, so records from a patient tapped earlier are not
				// returned for this one.
				actualPatientList.clear();
				if (TextUtils.isEmpty(patientAccountNo)) {
					return;
				}
				if(TextUtils.isEmpty(doctorAccountNo))return;

				WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
				Map<String, String> map = new HashMap<>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("patientAccountNo", patientAccountNo);
				// A blocking POST. The reply counts as good only when errorCode is "ACK", and the
				// records are read from its "actualPatients" array.
				String result = webRequestUtils.synPost("https://m.clinic-app.example/gateway/getDoctorActualPatientsV2.action", map);
				if (result != null && result.length() > 0) {
					Log.e("获取处方药品明细返回值", result);
					JSONObject jsonObject1 = new JSONObject(result);
					String errorCode = jsonObject1.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray jsonArray = jsonObject1.getJSONArray("actualPatients");
						if (jsonArray != null && jsonArray.length() > 0) {
							actualPatientList.clear();
							// Local records for this patient are replaced only when the server
							// returns a non-empty array; otherwise the old local rows stay and are
							// loaded below.
							deleteActualPatient();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject dirJsonobject = jsonArray.getJSONObject(i);
								ActualPatient actualPatient = new Gson().fromJson(dirJsonobject.toString(), ActualPatient.class);
								if (actualPatient != null) {
									// Each record is tagged with the patient's account number,
									// because the local delete and query filter on that column.
									actualPatient.setPatientAccountNo(patientAccountNo);
									actualPatientList.add(actualPatient);
                                    finalDb.save(actualPatient);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// When the server gave nothing, or the request threw, the records come from the local
			// database instead.
			if (actualPatientList.size() <= 0) {
				loadActualPatientsFromLocal();
			}
		      // Sends the result back to the UI thread, where message 11 shows the confirmation
		      // dialog.
		      handler.sendEmptyMessage(11);
			super.run();

		}
	}
	/**
	 * Shows the loading dialog, which the handler hides when message 11 arrives.
	 */
	private void loadActualPatient (Patient patient) {
        showLoadingDialog();
		Thread thread = new LoadActualPatientThread();
		thread.start();
	}
	private void deleteActualPatient () {
		try {
			if (TextUtils.isEmpty(patientAccountNo)) {
				return;
			}
			// Deletes only this patient's rows, with quotes doubled as in the patient query.
			finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='" + patientAccountNo.replace("'", "''") + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadActualPatientsFromLocal () {
		try {
			// Replaces the list object rather than filling it, with the newest actualPatientId
			// first; returnTo reads whichever object the field holds.
			actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class
			  ,  "patientAccountNo='" + patientAccountNo.replace("'", "''") + "'", "actualPatientId desc");
			if (actualPatientList == null) {
				actualPatientList = new ArrayList<ActualPatient>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
