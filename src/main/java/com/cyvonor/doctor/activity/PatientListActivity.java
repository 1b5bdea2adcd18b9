/*
 * Shows a doctor's patients from the local database, filtered by a search keyword and ordered by
 * the uppercase initials of each name, and keeps that local copy in step with the server.
 * Background tasks, worker threads and network callbacks hand their results on by posting numbered
 * messages to MyHandler. On the main thread, the handler turns each code into one step, such as
 * applying a filter result (17), starting a sync (6), reloading (1) or parsing a response (15,
 * 16). The adapter draws the lists field, localLists holds the rows read from the database, and
 * optLists holds the newest filter result passed across by the handler. In the default mode the
 * screen also listens for broadcasts that add, update, delete or mark patients, while the two
 * picker modes hand a chosen patient back to the caller.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.PatientState;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SideBar;
import com.cyvonor.view.TitleTextView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 就诊人列表
 */
public class PatientListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id=R.id.patient_list)
    private ListView patientlistView;
    /**
     * Created in onCreate on the main thread, so every message it receives is handled there;
     * worker code reaches the views only through it.
     */
    private MyHandler handler;
    @ViewInject(click="click",id= R.id.sideBar)
    private SideBar indexBar;
    /**
     * Built once in initView around the lists object; the refresh paths change lists in place with
     * clear and addAll and then call refreshDataset.
     */
    private DoctorListAdapter doctorListAdapter = null;
    /**
     * Read from the "loginname" preference; when empty, loadDoctorPatients returns at once and
     * every database query matches only rows saved with an empty doctor account.
     */
    private String doctorAccountNo = "";
    @ViewInject(click="click",id=R.id.selector_tv)
    private TextView selectorTV;
    private Context context;
    /**
     * Set to true when a patient-list request is sent, and cleared by afterLoadPatientList or by
     * onFailure for that request, so a second sync cannot start while one is pending.
     */
    private boolean isUpdating; //同一时间只能有一个病员更新线程
    private Doctor doctor;
    @ViewInject(click="click",id=R.id.add_patient)
    private RelativeLayout addPatientRL;	//增加病员
    private FinalDb finalDb;
    /**
     * The rows the adapter shows; position 0 of the list view is a header entry, so patient i sits
     * at view position i + 1.
     */
    private List<Patient> lists;
    /**
     * All database rows for this doctor; filterPatient reads this and never writes it.
     */
    private List<Patient> localLists;//本地数据库
    /**
     * Set only by the handler from a message object, then copied into lists by afterFilterPatient
     * or refreshPatientList.
     */
    private List<Patient> optLists;//临时数据库
    private Patient patient;
    /**
     * Taken from the "pickPatient" intent extra. Mode 0 registers the broadcast receivers and
     * opens records; modes 1 and 2 retitle the screen and return a patient through setResult.
     */
    private Integer pickPatient = 0; 	//0到指定区域，表示选择病人1表示用来选择病人返回参数,2表示用来选择病人转诊
    private SharedPreferences sharedata;
    /**
     * Account of the patient last chosen or created; it is what goes back to the caller and what
     * LoadActualPatientThread queries.
     */
    private String patientAccountNo; //点击转诊的病人的账号
    @ViewInject(click="click",id=R.id.toback)
    private ImageView mBackIV;			//返回按钮
    @ViewInject(click="click",id=R.id.doctorlist_iv_select_city)
	private ImageView selectCityIV;		//选择城市按钮
    @ViewInject(id=R.id.title_tv)
	private TitleTextView mTitleTV;		//抬头
    private NewPatientReceiver newPatientReceiver;
    private UpdatePatientReceiver updatePatientReceiver;
    private DeletePatitentReceiver deletePatientReceiver;
    private InvitePatientReceiver invitePatientReceiver;
    private PatientLoadSuccessReceiver patientLoadReceiver = null;
    /**
     * Last summary parsed by afterLoadPatientSummary; refreshTask reads it on a background thread.
     */
    private PatientState patientState;
    /**
     * One avatar address per filtered row, in the same sorted order, rebuilt on each non-empty
     * filter.
     */
    private List<String> picUrls;
    /**
     * Sent as latestQueryDate so the server can return only the changes since that time;
     * afterLoadPatientList stores a new value after each accepted response.
     */
    private String latestQueryDate;// 上次更新的日期，第一次获得病员，然后每次新增病员或删除病员或修改病员信息
    private String today;
    /**
     * Preference defaults to true, so the first sync ignores latestQueryDate and asks for the full
     * list; a successful sync stores false.
     */
    private boolean force_update_patient = false;
    private RequestQueue requestQueue;

    @ViewInject(id=R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(id=R.id.search_edittext)
	private EditText mSearchET;
    @ViewInject(click="click",id=R.id.tv_cancel_search)
	private TextView cancelSearchTV; //取消搜索
	/**
	 * Trimmed text of the search box; the watcher compares against it so retyping the same text
	 * does not start another search.
	 */
	private String searchKeyword = "";
	/**
	 * First and last visible row positions, kept by the scroll listener and showRowPic.
	 */
	private int mStart, mEnd;
	/**
	 * True until the list first reports visible rows after a (re)load.
	 */
	private boolean mFirstIn;

    private TextWatcher watcher;
    private LruCacheImageLoader lruCacheImageLoader;
    /**
     * Only the newest search task is kept, so searchPatient can cancel one still running.
     */
    private LocalSearchTask searchTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patientlist);
        context = this;
        lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
		mFirstIn = true;
		picUrls = new ArrayList<String>();
        handler = new MyHandler(this);
        // Opens the local database at schema version 4 with debug output on; schema upgrades go
        // through FinalDbUpdateListener.
        finalDb = FinalDb.create(
                MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
		pickPatient    = getIntent().getIntExtra("pickPatient",0);
		localLists	   = new ArrayList<Patient>();
		lists          = new ArrayList<Patient>();
		optLists       = new ArrayList<Patient>();
		// The doctor profile is cached as JSON under "doctor" plus the account; if it is missing
		// or malformed, doctor stays null and shareToPatient then does nothing.
		String str = sharedata.getString("doctor"+doctorAccountNo,"");
		force_update_patient= sharedata.getBoolean("force_update_patient_version_2", true);
		if(!str.equals("")){
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(str, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// Receivers are registered only in the plain list mode; onDestroy unregisters only the
		// non-null ones, which matches this branch.
		if(pickPatient==0){
			newPatientReceiver = new NewPatientReceiver();
			updatePatientReceiver = new UpdatePatientReceiver();
			deletePatientReceiver = new DeletePatitentReceiver();
			invitePatientReceiver = new InvitePatientReceiver();
			IntentFilter intentFilter = new IntentFilter("chat.newpatientDoctor");
			registerReceiver(newPatientReceiver, intentFilter);
			IntentFilter intentFilter2 = new IntentFilter();
			intentFilter2.addAction("action.updatePatient");
			registerReceiver(updatePatientReceiver, intentFilter2);
			IntentFilter intentFilter3 = new IntentFilter();
			intentFilter3.addAction("action.deletePatient");
			registerReceiver(deletePatientReceiver,intentFilter3);
			IntentFilter intentFilter4 = new IntentFilter();
			intentFilter4.addAction("activity.invitePatient");
			registerReceiver(invitePatientReceiver,intentFilter4);//邀请患者更新列表
			if(patientLoadReceiver==null){
		    	patientLoadReceiver = new PatientLoadSuccessReceiver();
		    	IntentFilter intentFilter5 = new IntentFilter();
		    	intentFilter5.addAction("activity.patient.load.success");
				registerReceiver(patientLoadReceiver, intentFilter5);
		    }
		}else{
			mTitleTV.setText("选择患者");
			addPatientRL.setVisibility(View.GONE);
		}

		// Only a change in the trimmed text starts a search, via message 5. For example, typing
		// "ab" then "ab " trims both to "ab", so the second edit just records the visible row
		// range.
		watcher=new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				if (!str.equals(searchKeyword)) {
					searchKeyword = str;
					handler.sendEmptyMessage(5);// 搜索病员
				}else{
					// 显示行图片
					mFirstIn = true;
					mStart = patientlistView.getFirstVisiblePosition();
					mEnd = patientlistView.getLastVisiblePosition();
				}
			}
		};

		mSearchET.addTextChangedListener(watcher);
		// The hint is rebuilt with a 14dp size span each time, empty while focused and showing the
		// search prompt otherwise.
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
	                SpannableString spannableString = new
	                        SpannableString("");
	                AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);
	                spannableString.setSpan(ass, 0, spannableString.length(),
	                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                mSearchET.setHint(spannableString);
	            } else { // 此处为失去焦点时的处理内容
					cancelSearchTV.setVisibility(View.GONE);
	                SpannableString spannableString = new
	                        SpannableString("搜索");
	                AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);
	                spannableString.setSpan(ass, 0, spannableString.length(),
	                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                mSearchET.setHint(spannableString);
	            }
			}
		});

		// The search key only shows the cancel button and hides the keyboard; the search itself
		// already ran as the text changed.
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 搜索按钮
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();// 隐藏键盘
					return true;
				}
				return false;
			}
		});

        // The adapter must exist before InitViewTask posts message 17, because afterFilterPatient
        // calls refreshDataset on it.
        initView();
		isUpdating = false;
		// 上次更新成功通知会修改此值
		latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist", "");
		// Loads from the database off the main thread, then asks the server for the patient
		// summary.
		InitViewTask task=new InitViewTask();
		task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * doInBackground reads and filters the local rows, posting message 17, or posts message 6 when
     * there are none. onPostExecute then runs on the main thread to request the status summary.
     */
    class InitViewTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			loadPatient();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			updatePatientState();
			super.onPostExecute(result);
		}
	}

	/**
	 * Bound through the ViewInject click attributes on the back button, add row, side bar and
	 * cancel text.
	 */
	public void click(View view) {
    	switch(view.getId()){
    	case R.id.toback:
    		//返回
    		finish();
    		break;
    	case R.id.add_patient:
    		Intent intent=new Intent();
    		//跳转到添加就诊人页面
    		intent.setClass(this, NewPatientActivity.class);

	    	// The new patient comes back as request code 1 in onActivityResult.
	    	startActivityForResult(intent,1);
    		  		break;
    	// Clearing the text fires the watcher, which posts a search when the keyword was not
    	// already empty; the keyword is then reset and the keyboard hidden.
    	case R.id.tv_cancel_search:
    		// 清空搜索内容，返回默认搜索状态
			mSearchET.setText("");
			searchKeyword = "";
			mSearchET.clearFocus();
			hideSoftKeyboard();
    		break;
    	}
    }

	/**
	 * 过滤就诊人信息后
	 */
	private void afterFilterPatient() {
        // Runs on the main thread for message 17 and makes the filter result the shown list; an
        // empty result leaves the previous title in place.
        if(optLists!=null){
        	lists.clear();
        	lists.addAll(optLists);
        }
		if(lists!=null&&lists.size()>0){
			mTitleTV.setText("患者列表( "+lists.size()+" )");
		}
        refreshDataset();
	}

    /**
     * 所有实际就诊人加载完成后
     */
    private void afterLoadedActualPatient(){
    	
    	// Runs for message 11 once LoadActualPatientThread ends, after closing the loading dialog.
    	hideLoadingDialog();
		// A screen left while the records loaded has no window to ask on.
		if(isFinishing()){
			return;
		}

		// Mode 1 asks to confirm sending to the patient; mode 2 lets the user pick one of that
		// patient's actual patients.
		if(pickPatient==1){
			//当pickPatient==1时，是专门返回选择完病员的信息的
			returnTo();
		}else if(pickPatient==2){
			// 去选择就诊人
			showActualPatientSelect();
		}
    }
/**
 * Filled by LoadActualPatientThread and read on the main thread only after message 11 arrives.
 */
ArrayList<ActualPatient> actualPatientList = new ArrayList<ActualPatient>();
	private String patientInfo; //当前就诊人病情描述
	private String actualPatientId; //当前就诊人id
	/**
	 * 显示实际患者选择对话框
	 */
	private void showActualPatientSelect(){
		// The choice returns as request code 14 with the option value, which is the actual patient
		// id.
		if(TextUtils.isEmpty(patientAccountNo)){
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("title","请选择就诊人");
		intent.putExtra("options",genActualPatientOptions());
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent,14);
	}

	/**
	 * Entries without an id are skipped, and a blank sex or an age that is missing or not above 0
	 * is left out. For example, name "Li", sex "女", age 30 gives the label "Li 女 30岁" with value
	 * "30"'s owner id as text.
	 */
	private ArrayList<OptionVO> genActualPatientOptions(){

		ArrayList<OptionVO> options = new ArrayList<OptionVO>();
		for(ActualPatient ap: actualPatientList){
			if(ap.getActualPatientId()==null){
				continue;
			}
			String cn = ap.getFullName();
			if(!UtilString.isBlank(ap.getSex())){
				cn += " "+ap.getSex();
			}
			if(ap.getAge()!=null&&ap.getAge()>0){
				cn += " "+ap.getAge() + "岁";
			}
			options.add(new OptionVO(cn,null,ap.getActualPatientId()+"",null,null));
		}
		return options;
	}

	/**
     * 返回转诊页面
     */
    private void returnToReferral(){
    	// Reuses the launching intent, so the caller gets back its own extras plus the chosen
    	// account.
    	Intent intent = getIntent();
		intent.putExtra("patientAccountNo", patientAccountNo);
		setResult(RESULT_OK, intent);
		finish();
    }
private DialogSelect existDialog ;
    /**
     * 返回选择病员信息
     */
	private void returnTo() {
		// Cancel only closes the dialog. Confirm returns the patient, its account and the actual
		// patient list to the caller and finishes; onDestroy also dismisses the dialog.
		existDialog = new DialogSelect(context,
				"发送处方给："+patient.getFullName()+"？",
				"",
				"确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						Intent intent = getIntent();
						intent.putExtra("doctorAccountNo",doctorAccountNo);
						intent.putExtra("patientAccountNo",patientAccountNo);
						intent.putExtra("userId",patient.getAccountNo());
						intent.putExtra("patient",patient);
						intent.putExtra("actualPatientList", actualPatientList);
						intent.putExtra("noNeedPhoto", true);
						intent.putExtra("guest", patient.getGuest()+"");
						intent.putExtra("entryClass","PatientListActivity");
						setResult(RESULT_OK,intent);
						finish();
						break;
					default:
						break;
				}

			}
		});
		existDialog.show();
	}
    /**
     * 改变页面显示
     */
    private void refreshDataset() {
		// The catalog map is rebuilt before notifying, so the index sections match the rows just
		// put in lists.
		doctorListAdapter.initCatalogMap();
		doctorListAdapter.notifyDataSetChanged();
	}

    /**
	 * 获得视图中的所有条目并处理
	 */
	private void showRowPic() {
		// Both positions are 0 before any scroll has been reported, and then nothing is recorded.
		if (mStart == 0 && mEnd == 0) {
			return;
		}
		mStart = patientlistView.getFirstVisiblePosition();
		mEnd = patientlistView.getLastVisiblePosition();
	}

	/**
	 * A still-running search is cancelled with interruption before the next starts; its result
	 * comes back as message 1.
	 */
	private void searchPatient(){
		if(searchTask!=null&&searchTask.getStatus()== AsyncTask.Status.RUNNING) {
			searchTask.cancel(true);
		}
		searchTask = new LocalSearchTask();
		searchTask.execute();
	}


    /**
     * 初步同步数据
     */
	private void syncDoctorPatients(){
		// Called for message 6, which is posted when the local database has no rows or the server
		// count differs from the local one.
		loadDoctorPatients(context,doctorAccountNo);
	}

    /**
     * Reached through message 55, whose data bundle carries the patient; with no cached doctor
     * profile nothing opens.
     */
    private void shareToPatient(Patient patient){
        if(doctor==null){
        	return;
        }
        Intent intent = new Intent();
        intent.setClass(context, CustomShareBoard.class);
        intent.putExtra("inviteOption", 2);
        intent.putExtra("inviteDoctor", 0);
        intent.putExtra("doctor",doctor);
        if(patient!=null){
        	intent.putExtra("patient",patient);
        }
        startActivity(intent);
    }
    /**
     * Handles message 1. It copies the newest filter result into lists and then runs loadPatient
     * synchronously, which re-reads the database and posts another message 17 or 6 with a fresh
     * result.
     */
    private void refreshPatientList() {
    	if(optLists!=null){
    		lists.clear();
    		lists.addAll(optLists);
    	}
    	if(lists.size()>0){
    		mTitleTV.setText("患者列表( "+lists.size()+" )");
    	}
		mFirstIn = true;
		loadPatient();
		refreshDataset();
	}

	/**
	 * Runs for message 100, when a sync brought no patients. It reloads the rows for this doctor
	 * and filters them again, posting message 17.
	 */
	private void showPatientSize() {
		localLists = finalDb.findAllByWhere(Patient.class,
				"doctorAccountNo=" + sqlValue(doctorAccountNo) + " ");
		if (localLists!=null&&localLists.size() > 0) {
			mTitleTV.setText("患者列表( "+lists.size()+" )");
		}else{
			mTitleTV.setText("患者列表");
		}
		filterPatient(17);
	}

	/**
	 * Any database error leaves the shown list replaced by an empty one; a null or empty result
	 * posts message 6 to fetch from the server instead.
	 */
	private void loadPatient(){
		try {
			localLists = finalDb.findAllByWhere(Patient.class,
					"doctorAccountNo=" + sqlValue(doctorAccountNo) + " ");
			if (localLists == null) {
				handler.sendEmptyMessage(6);
				return;
			}
			if(localLists.size() == 0){
				handler.sendEmptyMessage(6);
				return;
			}
			filterPatient(17);
		} catch (Exception e) {
			e.printStackTrace();
			lists=new ArrayList<Patient>();
		}
	}


	/**
	 * 搜索病历
	 */
	private void filterPatient(int handleCode){

		// optLists is read on the UI thread, so the rows are built in a new list, which the message
		// carries to the handler to take its place
		List<Patient> rows = new ArrayList<Patient>();
		// filterPatient builds the rows matching searchKeyword from localLists, fills their pinyin
		// fields, sorts them and posts them with handleCode (17 from the load paths, 1 from a
		// search). Rows with the fixed account number in the literal are never listed.
		for (Patient p : localLists) {
			if (p.getAccountNo().equals("ananfordoctor")) {
				continue;
			}

			// A blank keyword keeps every row. Otherwise a row matches on its name, tags, account
			// or pinyin initials; the initials are compared against the uppercased keyword, so
			// "zs" finds a row with pinyin "ZS".
			if (UtilString.isBlank(searchKeyword)) {
				rows.add(p);
			} else {

				if (p.getFullName() != null && p.getFullName().contains(searchKeyword)) {
					rows.add(p);
				} else if (p.getTags() != null && p.getTags().contains(searchKeyword)) {
					rows.add(p);
				} else if (p.getPingyin() != null && p.getPingyin().contains(searchKeyword.toUpperCase())) {
					rows.add(p);
				} else if (p.getAccountNo() != null && p.getAccountNo().contains(searchKeyword)) {
					rows.add(p);
				} else {
					continue;
				}
			}

			// Missing initials are derived from the name; a row with no name gets "{}" and order
			// number 27. The order number runs from 1 for A to 26 for Z, with 27 for anything
			// else.
			if (p.getPingyin() == null || p.getPingyin().equals("")) {

				if (p.getFullName() != null) {
					String pinyin = getPingYin(p.getFullName());
					p.setPingyin(pinyin);
					int n = getPingYinOrderNo(pinyin);
					p.setPingyinOrderNo(n);
				} else {
					p.setPingyin("{}");
					p.setPingyinOrderNo(27);
				}

			} else {
				//防止出现负数
				String tmp = p.getPingyin();
				// Stored initials whose first character is outside A–Z are reset to "{}" with
				// order 27, so every row ends with an order between 1 and 27.
				tmp = tmp.toUpperCase().trim();
				if (tmp.toCharArray().length > 0) {
					char a = tmp.toCharArray()[0];
					if (a >= 65 && a <= 90) {
						p.setPingyinOrderNo(getPingYinOrderNo(p.getPingyin()));
					} else {
						p.setPingyin("{}");
						p.setPingyinOrderNo(27);
					}
				} else {
					p.setPingyin("{}");
					p.setPingyinOrderNo(27);
				}
			}
		}

		// Sorting by the initials string puts "{}" after all letters, because '{' has a higher
		// character code than 'Z'. A row with no picture gets a default avatar chosen by sex
		// (missing means male), with the account appended as a query so each row has its own
		// address.
		if (rows.size() > 0) {
			Collections.sort(rows, new ContentComparator());
			picUrls.clear();
			for(Patient p : rows){
				String url = p.getPic();
				if(UtilString.isBlank(url)){
					String sex = p.getSex();
					if(sex==null){
						sex = "男";
					}
					String cn = "/media/account/icon_man.png";
					if(sex.equals("女")){
						cn = "/media/account/icon_women.png";
					}
					url = cn+"?"+p.getAccountNo();
				}
				if(url.indexOf("http")<0){
                    url = "https://image.doctor-app.example"+url;
				}
				picUrls.add(url);
			}
			// Rows at the front whose order number is 0 are moved to the end one at a time; the
			// loop stops after num moves or at the first row with another number.
			int num = rows.size();
			if (num > 0) {
				if (rows.get(0) != null
						&& rows.get(0).getPingyinOrderNo() == 0) {
					for (int i = 0; i < num
							&& rows.get(0).getPingyinOrderNo() == 0; i++) {
						Patient b = rows.get(0);
						rows.remove(b);
						rows.add(b);
					}
				}
			}
		}
		// The new list travels in the message, so the handler swaps it in on the main thread.
		handler.obtainMessage(handleCode, rows).sendToTarget();
	}

    /**
     * addLetter keeps each letter once in letters, in first-seen order, using the map as the
     * membership check.
     */
    Map<String, String> lettersMap = new HashMap<String, String>();
	ArrayList<String> letters = new ArrayList<String>();

	private void addLetter(String tmp){

		if (!lettersMap.containsKey(tmp)) {
			lettersMap.put(tmp, tmp);
			letters.add(tmp);
		}
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent intent){
		if (resultCode == RESULT_OK){
			/**更新*/
			if (requestCode == 56 && intent!=null) {
				// Request 56: the first listed row with that account and guest value 1 is set to 2
				// and written back, then the adapter redraws.
				Toast.makeText(context, "更新", Toast.LENGTH_SHORT).show();
				Log.e("更新", "更新啊");

				String patientAccountNo = intent.getStringExtra("patientAccountNo");
				if (patientAccountNo != null && patientAccountNo.length() > 0) {
					for(Patient p:lists){
						if (p.getAccountNo().equals(patientAccountNo)&&p.getGuest()==1) {
							p.setGuest(2);
							finalDb.update(p);
							break;
						}
					}
					doctorListAdapter.notifyDataSetChanged();
				}

			}else if(requestCode==1){
			/**获取患者*/
        	Serializable seri = intent.getSerializableExtra("patient");
        	// Request 1: the new patient from NewPatientActivity. Its initials are filled, the
        	// list is rebuilt from the database, and in the picker modes the patient goes straight
        	// back to the caller.
        	this.patient = (Patient) seri;
        	if(patient!=null){
        		patientAccountNo = patient.getAccountNo();
        		initPatientPinYing(patient);

				//refresh patient list
        		localLists.clear();
    			refreshPatientList();

				if(pickPatient==1){
					returnTo();
				}else if(pickPatient==2 ){
					returnToReferral();
				}
        	}

			} else if (requestCode == 14) {
				// 选择完就诊人
				patientInfo = intent.getStringExtra("content");
				// Request 14: the value picked in the bottom dialog; a blank value returns
				// nothing.
				actualPatientId = intent.getStringExtra("voValue");
				if(!UtilString.isBlank(actualPatientId)) {
					returnToReferral();
				}
			} else if(requestCode == 2) {
				//病友
			} else if(requestCode ==27) {
				//查看就诊人基本信息
				String deleteAccountNo = intent!=null?intent.getStringExtra("deleteAccountNo"):"";
				// Request 27: the record screen closed. If it reports a deleted account, the rows
				// are cleared, otherwise they are re-read; either way refreshPatientList then
				// reloads from the database.
				if(UtilString.isBlank(deleteAccountNo)) {
					this.localLists = finalDb.findAllByWhere(Patient.class,
							"doctorAccountNo=" + sqlValue(doctorAccountNo) + " ");
				} else {
					this.localLists.clear();
				}
				refreshPatientList();
			}
       }

	}

	/**
	 * 为老的方法加拼音
	 */
	public List<Patient> updatePatient() {
		// Reads this doctor's rows, fills their initials and order numbers in the same way as
		// filterPatient, and returns them sorted; a database error gives an empty list. Nothing is
		// written back to the database here.
		List<Patient> list = null;
		try {
			list = finalDb.findAllByWhere(Patient.class,
					"doctorAccountNo=" + sqlValue(doctorAccountNo));
			for (Patient p : list) {
				if (p.getPingyin() == null || p.getPingyin().equals("")) {

					if (p.getFullName() != null) {
						String pinyin = getPingYin(p.getFullName());
						p.setPingyin(pinyin);
						int n = getPingYinOrderNo(pinyin);
						p.setPingyinOrderNo(n);
					}else{
						p.setPingyin("{}");
						p.setPingyinOrderNo(27);
					}

				} else {

					//防止出现负数
					String tmp = p.getPingyin();
					tmp = tmp.toUpperCase().trim();
					if(tmp.toCharArray().length>0){
						char a = tmp.toCharArray()[0];
						if(a>=65&&a<=90){
							p.setPingyinOrderNo(getPingYinOrderNo(p.getPingyin()));
						}else{
							p.setPingyin("{}");
							p.setPingyinOrderNo(27);
						}
					}else{
						p.setPingyin("{}");
						p.setPingyinOrderNo(27);
                    }

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}

		if (list.size() > 0) {
			/** ************ 以下处理列表中首字母为“{}”的情况 **************** */
			Collections.sort(list, new ContentComparator());
			int num = list.size();
			if (num > 0) {
				if (list.get(0) != null && list.get(0).getPingyinOrderNo() == 0) {
					for (int i = 0; i < num && list.get(0).getPingyinOrderNo() == 0; i++) {
						Patient b = list.get(0);
						list.remove(b);
						list.add(b);
					}

				}
			}
		}
		return list;
	}


	/**
	 * The adapter and listeners are set only once, while the adapter is still null; any error
	 * during setup is printed and the screen stays without them.
	 */
	private void initView() {
        try {
		if (null == doctorListAdapter) {
			doctorListAdapter = new DoctorListAdapter(this, lists,
					1, handler,doctorAccountNo,pickPatient);
			patientlistView.setAdapter(doctorListAdapter);
			if(pickPatient!=0){
				patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
						Intent intent = new Intent();

						// In the picker modes, position 0 opens the new-patient form. Any other
						// row picks that patient, returning it at once for mode 2 and loading its
						// actual patients first for mode 1.
						if (aPosition == 0) {
							//点击了新增就诊人
							intent.setClass(context, NewPatientActivity.class);
							startActivityForResult(intent,1);
						} else if(aPosition >= 1) {
							Log.e("患者详情","患者详情");
							patient = (Patient) aParent.getItemAtPosition(aPosition);
							if (patient != null && patient.getAccountNo() != null && !patient.getAccountNo().equals("")) {
								patientAccountNo = patient.getAccountNo();
								if (pickPatient == 2) {
									returnToReferral();
								} else {
									//选择就诊人
									loadActualPatient(patient);
								}
							}
						}
					}
				});
			}else{
				patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
						Intent intent = new Intent();

						if (aPosition == 0) {
							if(pickPatient!=0){
								//点击了新增就诊人
								intent.setClass(context, NewPatientActivity.class);
								startActivityForResult(intent,1);
							} else {
								intent.setClass(context,PatientGroupActivity.class );
								startActivityForResult(intent,2);
							}

						} else if(aPosition >= 1) {
							// Position 0 is the header entry, so the patient is at aPosition - 1
							// in lists; the record screen reports back as request 27.
							Patient patient = lists.get(aPosition-1);
							intent.putExtra("doctorAccountNo",doctorAccountNo);
							intent.putExtra("patientAccountNo",patient.getAccountNo());
							intent.putExtra("userId",patient.getAccountNo());
							intent.putExtra("guest","" + patient.getGuest());
							intent.setClass(context, PatientRecordActivity.class);
							startActivityForResult(intent,27);
						}
					}
				});
			}
			// Records the visible range on each scroll and clears mFirstIn once rows are visible.
			patientlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					mStart = firstVisibleItem;
					mEnd = firstVisibleItem + visibleItemCount;
					// 首次进入页面调用
					if (mFirstIn && visibleItemCount > 0) {
						mFirstIn = false;
					}

				}
			});

			// Runs after every layout pass of the list, keeping the visible range current.
			patientlistView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// 显示行图片
					showRowPic();

				}
			});

			// The side bar scrolls this list and shows the letter being touched in selectorTV.
			indexBar.setListView(patientlistView);
			indexBar.setTextView(selectorTV);//用来显示所选的是什么
			}
	        } catch (Exception e) {
				e.printStackTrace();
			}
	}

    /**
     * 同步接口数据
     * @param context
     * @param doctorAccountNo 医生账号
     */
    private void loadDoctorPatients(final Context context,final String doctorAccountNo) {
    	// Returns without a request when there is no account or network, or when a sync is already
    	// pending.
    	if(doctorAccountNo==null||"".equals(doctorAccountNo)) {
    		return;
    	}
    	if (!NetworkUtil.isNetworkAvail(MyApplication
    			.getInstance())) {
    		return;
    	}
        if (isUpdating) {
            return;
        }
        isUpdating = true;

        // Asks for up to 3000 patients in one page; the answer arrives in onSuccess or onFailure.
        String url = "https://m.doctor-app.example/gateway/getDoctorPatients.action";
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("pageSize", "3000");
        // A forced update drops the date, so the server returns the full list instead of changes.
        if(force_update_patient) {
        	latestQueryDate = null;
        }
        if(latestQueryDate!=null) {
        	params.put("latestQueryDate", latestQueryDate);
        	Log.e("患者列表上次更新事件",latestQueryDate);
        }
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(url,params,this);
    }

    @Override
	public void onPause() {
		super.onPause();
	}

    @Override
	public void onStop() {
    	// Records that the patient list has been shown once, committing synchronously.
    	sharedata.edit().putBoolean("isFirstPatientList", false).commit();
		super.onStop();
	}

    /**
     * Each receiver registered in onCreate is unregistered and nulled, and an open confirm dialog
     * is dismissed so it does not outlive the window.
     */
    @Override
	public void onDestroy(){
        if(newPatientReceiver != null)
        {
            context.unregisterReceiver(newPatientReceiver);
            newPatientReceiver = null;
        }
        if(updatePatientReceiver != null)
        {
            context.unregisterReceiver(updatePatientReceiver);
            updatePatientReceiver = null;
        }
        if(deletePatientReceiver != null)
        {
            context.unregisterReceiver(deletePatientReceiver);
            deletePatientReceiver = null;
        }
        if(invitePatientReceiver != null)
        {
            context.unregisterReceiver(invitePatientReceiver);
            invitePatientReceiver =null;
        }
        if(patientLoadReceiver!=null){
        	context.unregisterReceiver(patientLoadReceiver);
        	patientLoadReceiver =null;
        }

        if(existDialog!=null) {
        	existDialog.dismiss();
        }
		super.onDestroy();
	}

	/**
	 * Runs filterPatient off the main thread; the result reaches the screen as message 1.
	 */
	class LocalSearchTask extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			filterPatient(1);
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			if (this.isCancelled())
				return;
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

    /**
     * Applies the server summary to the local rows. If the server lists patients but their count
     * differs from the local count, it posts message 6 for a full sync instead. Any error is
     * ignored.
     */
    class refreshTask extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {

			try {

				if ((patientState.getPatients().size() > 0)
						&& (patientState.getPatients().size() != localLists.size())) {
					handler.sendEmptyMessage(6);
					return null;
				}
				//获取到所有状态
				List<PatientState.State> states = patientState.getPatients();
				// Each state is matched to a row by its initial account number, so a row whose
				// account has been changed is still found.
				for (PatientState.State state : states) {
					for (Patient p : localLists) {
						if (!p.getAccountNo().equals(state.getInitAccountNo())) {
							continue;
						}

						//更新标签
						if (state.getTags() != null) {
							p.setTags(state.getTags());
							finalDb.update(p, "accountNo=" + sqlValue(p.getAccountNo()));
						}

						String newAccountNo = state.getAccountNo();
						int guest = state.getGuest();

						// A state with an empty new account and an unchanged guest value needs no
						// write beyond the tags.
						if (TextUtils.equals(newAccountNo, "") && p.getGuest() == guest) {
							continue;
						}

						// The update uses the old account in its condition, because the row's key
						// is changed in the same step. For example, a state with initial "a1", new
						// "a2" and guest 2 rewrites the row where accountNo is "a1".
						String initAccountNo = p.getAccountNo();
						if (!TextUtils.isEmpty(newAccountNo)) {
							//修改病员账号
							p.setAccountNo(newAccountNo);
						}
						p.setGuest(guest);
						finalDb.update(p, "accountNo=" + sqlValue(initAccountNo));
						Log.e("数据库保存的患者(后)",p.getAccountNo()+"---"+p.getGuest());
						Log.e("更新","更新");
					}
				}
			} catch (Exception e) {
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}
    /**
     * 通过handler异步更新界面
     */
    static class MyHandler extends Handler {

    	/**
    	 * A weak reference, so pending messages do not keep a closed screen in memory; messages
    	 * arriving after it is collected are dropped.
    	 */
    	WeakReference<PatientListActivity> mActivity;

    	MyHandler(PatientListActivity activity) {
    		mActivity = new WeakReference<PatientListActivity>(activity);
    	}

    	@Override
    	public void handleMessage(Message aMsg) {
    		// Every message first closes the loading dialog, whatever its code.
    		PatientListActivity activity = mActivity.get();
    		if (activity != null) {
    			activity.hideLoadingDialog();
    			switch (aMsg.what) {
				case 1:
					//充网络返回修改了本地数据库相关数据后
					Log.e("页面刷新","页面刷新");
					if (aMsg.obj != null) {
						activity.optLists = (List<Patient>) aMsg.obj;
					}
					activity.refreshPatientList();
					break;
				case 6:
					//同步患者列表
					activity.syncDoctorPatients();
					break;
				case 11:
					//就诊人加载完成
					activity.afterLoadedActualPatient();
					break;
				case 15:
					activity.afterLoadPatientList(aMsg.getData().getString("resultJsonStr"));
					break;
				case 16:
					activity.afterLoadPatientSummary(aMsg.getData().getString("resultJsonStr"));
					break;
    			case 17:
					activity.optLists = (List<Patient>) aMsg.obj;
					activity.afterFilterPatient();
        			break;
    			case 100:
        			activity.showPatientSize();
        			break;
    			case 5:
					activity.searchPatient();
					break;
    			case 8:
					activity.refreshDataset();
	                break;
    			case 55:
    				activity.shareToPatient((Patient)aMsg.getData().getSerializable("patient"));
    				break;
    			default:
    				break;
    			}
    		}
    	}
    }

    /**
     * Handles message 15 on the main thread. The pending flag is cleared first, so a bad response
     * still allows a new sync, and only an "ACK" error code goes further.
     */
    private void afterLoadPatientList(String resultJsonStr){

			try{
				isUpdating = false;
				Log.e("获取患者列表",String.valueOf(resultJsonStr.length()));
			final PatientList patientList = new Gson().fromJson(resultJsonStr,PatientList.class);

			if (patientList == null) { return;}
			String errorCode = patientList.getErrorCode();
			if(errorCode==null||!errorCode.equals("ACK")) {
				return;
			}

			// The database work runs on a new thread. It stores the sync time and clears the
			// forced-update flag, deletes removed patients, saves new ones, and posts message 1
			// when patients came back or 100 when none did.
			new Thread() {
				 @Override
				 public void run() {
					String now2 = UtilDate.formatDateToString(new Date(), UtilDate.SOMEDATEANDTIME_EN);
					sharedata.edit().putString("lastdatetoupdatepatientlist", now2).putBoolean("force_update_patient_version_2", false).commit();
					ArrayList<Patient> noneFriends = patientList.getDeletedPatients();
					ArrayList<Patient> patients = patientList.getPatients();
					 if(noneFriends!=null&&noneFriends.size()>0){
						 for (Patient none : noneFriends) {
							 Log.e("被动删除患者1",String.valueOf(none.getFullName()));
							 try {
								 finalDb.deleteByWhere(Patient.class,"accountNo=" + sqlValue(none.getAccountNo()));
							 } catch (Exception ex) {
								 ex.printStackTrace();
							 }
						 }
					 }

					if (patients != null&&patients.size()>0) {
						for (Patient p: patients) {
							Log.e("新增的患者",String.valueOf(p.getFullName()));
							try {
								Patient p2 = DBUtil.getPatient(finalDb,p.getAccountNo());
								// A patient already saved for the same doctor is left as it is;
								// one saved under another doctor is deleted and saved again under
								// this doctor.
								if(p2==null||!p2.getDoctorAccountNo().equals(p.getDoctorAccountNo())) {
									if(p2!=null){
										finalDb.deleteByWhere(Patient.class, "accountNo=" + sqlValue(p2.getAccountNo()));
									}
									p.setDoctorAccountNo(doctorAccountNo);
									finalDb.save(p);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						handler.sendEmptyMessage(1);
					}else{
						handler.sendEmptyMessage(100);
					}

					sharedata.edit().putString("patientlistupdatedate2" + doctorAccountNo,today).commit();
					super.run();
				 }
			 }.start();
		}catch (Exception e ) {

		}
	}

	/**
	 * Each response is handed to the handler as message 15 or 16, so parsing and list changes
	 * happen on the main thread; a blank body is ignored.
	 */
	@Override
	public void onSuccess(String path, String result) {
		if(UtilString.isBlank(result)) {
			return;
		}
		if(TextUtils.equals(path, "https://m.doctor-app.example/gateway/getDoctorPatients.action")) {
			if(result!=null){
				Message msg = handler.obtainMessage(15);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			}
		} else if(TextUtils.equals(path, "https://m.doctor-app.example/gateway/getDoctorPatientsSummary.action")) {
			Message msg = handler.obtainMessage(16);
			msg.getData().putString("resultJsonStr", result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String path) {
		// Only a failed patient-list request clears the pending flag; a failed summary needs no
		// cleanup.
		if(TextUtils.equals(path, "https://m.doctor-app.example/gateway/getDoctorPatients.action")) {
			isUpdating = false;
		}
	}

	@Override
	public void onLoading(long total, long current) {

	}

	/**
	 * The summary is requested only in the plain list mode with a network available.
	 */
	public void updatePatientState() {

		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
    		return;
    	}
		if(pickPatient!=0) {
			return;
		}
		String url = "https://m.doctor-app.example/gateway/getDoctorPatientsSummary.action";
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(url,params,this);
	}
	/**
	 * Handles message 16; with an "ACK" error code the states are applied by refreshTask in the
	 * background. Parse errors are ignored.
	 */
	private void afterLoadPatientSummary(String resultJsonStr) {
		try {
			Log.e("成功获取医生所属患者的状态","成功获取医生所属患者的状态");
		patientState = new Gson().fromJson(resultJsonStr,PatientState.class);
		String errorCode = patientState.getErrorCode();
		if(TextUtils.isEmpty(errorCode)||!errorCode.equals("ACK")) return;
			new refreshTask().execute((Void)null);
		}catch (Exception e ) {

		}

	}

	/**
	 * Fills the initials and order number of one patient. Stored initials of "{}" are run through
	 * getPingYin again, which returns "{}" because '{' is not a letter, so such a patient keeps
	 * order 27.
	 */
	private void initPatientPinYing(Patient patient) {
		if (patient == null) {
			return;
		}
		String pinyin = patient.getPingyin();
		if (pinyin != null && !pinyin.equals("") && !pinyin.equals("null")) {
			if ("{}".equals(pinyin.trim())) {
				pinyin = getPingYin(pinyin);
			}
			//防止出现负数
			String tmp = pinyin.toUpperCase().trim();
			if (tmp.toCharArray().length > 0) {
				char a = tmp.toCharArray()[0];
				if (a >= 65 && a <= 90) {
					patient.setPingyinOrderNo(getPingYinOrderNo(pinyin));
				} else {
					patient.setPingyin("{}");
					patient.setPingyinOrderNo(27);
				}
			} else {
				patient.setPingyin("{}");
				patient.setPingyinOrderNo(27);
			}
		} else if (patient.getFullName() != null) {
			pinyin = getPingYin(patient.getFullName());
			Log.e("拼音调用", pinyin);
			patient.setPingyin(pinyin);
			patient.setPingyinOrderNo(getPingYinOrderNo(pinyin));
		} else {
			patient.setPingyin("{}");
			patient.setPingyinOrderNo(27);
		}
	}

    /**
     * 新增病员广播
     */
    private class NewPatientReceiver extends BroadcastReceiver{

        /**
         * Only broadcastID 1 is handled. A patient already in lists is ignored; otherwise its
         * details are fetched with a Volley POST, saved and put into the sorted list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int broadcastID = intent.getIntExtra("broadcastID",-1);
            switch (broadcastID) {
                case 1:
                	Log.e("新增患者广播1","启动");
                    String patientAccountNo = intent.getStringExtra("patient");
                    Log.e("新增患者号",patientAccountNo+"   ====");
                    boolean isSame =false;

                    if(patientAccountNo!=null){
                    	for(Patient patient:lists){
							if(patient==null||patient.getAccountNo()==null){
								continue;
							}
							if(patientAccountNo.equals(patient.getAccountNo())){
								isSame =true;
								Log.e("新增患者","不可以新增");
								break;
							}
						}
                    }

                    if(patientAccountNo!=null && !isSame){
                    	Log.e("新增患者","可以新增");
						StringRequest stringRequest = new StringRequest(Request.Method.POST,
								"https://m.doctor-app.example/gateway/getPatientV3.action", new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Gson gson =new Gson();
								com.cyvonor.model.Result result = gson.fromJson(response,com.cyvonor.model.Result.class);
								Log.e("patientListFragment收到新患者信息", response);
								// Volley delivers the response on the main thread, so the list can
								// be changed here directly.
								if(result!= null&&result.getErrorCode()!=null&&"ACK".equals(result.getErrorCode())){

									Patient patient = gson.fromJson(response, Patient.class);
									if (patient != null) {
										Log.e("patient!=null","来自网络");
										String pinyin = patient.getPingyin();
										String tmp;
										int n ;
										// Initials that are present must start with A–Z; otherwise
										// they are reset to "{}". Missing initials are built from
										// the name, as in filterPatient.
										if (pinyin != null&& !pinyin.equals("")&& !pinyin.equals("null")) {
											//防止出现负数
											tmp =  pinyin;
											tmp = tmp.toUpperCase().trim();
											if(tmp.toCharArray().length>0){
												char a = tmp.toCharArray()[0];
												if(a>=65&&a<=90){
													n = getPingYinOrderNo(pinyin);
													patient.setPingyinOrderNo(n);
												}else{
													patient.setPingyin("{}");
													patient.setPingyinOrderNo(27);
												}
											}else{
												patient.setPingyin("{}");
												patient.setPingyinOrderNo(27);
											}

										} else if (patient.getFullName() != null) {
											pinyin = getPingYin(patient.getFullName());
											Log.e("拼音调用",pinyin);
											patient.setPingyin(pinyin);
											n = getPingYinOrderNo(pinyin);
											patient.setPingyinOrderNo(n);
										}else{
											patient.setPingyin("{}");
											patient.setPingyinOrderNo(27);
										}
										patient.setDoctorAccountNo(doctorAccountNo);
										Log.e("新增患者信息",""+patient.toString());
										savePatient(patient);
										Log.e("新增患者信息插入数据库","成功");

										// The patient goes in before the first row whose initials
										// are not lower than its own, or at the end if all are
										// lower. For example, with rows "AB" and "LM", "CD" passes
										// "AB" and is inserted at index 1 before "LM".
										synchronized (lists) {
											if (lists != null) {
												if(lists.size()==0){
													lists.add(patient);
													handler.sendEmptyMessage(1);
												}else{
													int n2 = lists.size();
													for (int i = 0; i < n2; i++) {
														Log.e(pinyin,lists.get(i).getPingyin());
														if (pinyin.compareTo(lists.get(i)
																.getPingyin()) > 0) {
															Log.e( pinyin,"大于成立");
															if (i == n2 - 1) {
																Log.e("加入集合中", "加入集合中,位置n-1");
																lists.add(patient);
																handler.sendEmptyMessage(1);
															}
														} else {
															if (!patient.getAccountNo().equals(lists.get(i).getAccountNo())) {
																Log.e("加入集合中","加入集合中,位置"+i);
																lists.add(i, patient);
																handler.sendEmptyMessage(1);
																break;
															}
														}
													}
												}
											}
										}

									}

								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(context, "加载新患者失败", Toast.LENGTH_SHORT).show();
							}
						}) {
							@Override
							protected Map<String, String> getParams() throws AuthFailureError {
								// The request is signed with the uppercase hex MD5 of the field
								// names and values joined with a fixed key.
								Map<String, String> map = new HashMap<String, String>();
								map.put("fromAccountNo", doctorAccountNo);
								map.put("patientAccountNo", patientAccountNo);
								map.put("partner", "APP");
								String string = "doctorAccountNo"+doctorAccountNo+"patientAccountNo"+patientAccountNo+"partnerAPP"+"SIGN_KEY_PLACEHOLDER";
								String sign = new String(Hex.encodeHex(DigestUtils.md5(string.getBytes()))).toUpperCase();
								map.put("sign", sign);
								return map;
							}
						};
						// One request queue is created on first use and reused for later
						// broadcasts.
						if (requestQueue == null) {
							requestQueue = Volley.newRequestQueue(getApplicationContext());
						}
						requestQueue.add(stringRequest);

                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新病员广播
     */
    private class UpdatePatientReceiver extends BroadcastReceiver {

        /**
         * Handles an edited patient. If it is listed, the old row is removed, the fresh details
         * are fetched synchronously on a new thread and saved, and the row is put back in initials
         * order.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("更新患者广播","启动");
            String patientAccountNo = intent.getStringExtra("patient");
            int patientGuest = intent.getIntExtra("patientGuest",0);

            boolean isSame =false;
            if(patientAccountNo!=null){
            	for(final Patient patient:lists){
					if(patient==null||patient.getAccountNo()==null){
						continue;
					}
					if(patientAccountNo.equals(patient.getAccountNo())){
						Log.e("删除原成员","删除原成员");
						isSame=true;
						// The loop stops right after the removal, so the iteration does not
						// continue over the changed list.
						lists.remove(patient);
						break;
					}
				}
                if(isSame){
                	new Thread(){
               		 @Override
               		 public void run() {

               			 try {
            				 Map<String, String> params = new HashMap<String, String>();
            			     params.put("patientAccountNo", patientAccountNo);
            			     params.put("fromAccountNo", doctorAccountNo);
            			     String response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getPatientV3.action", params);
            			     Gson gson =new Gson(); 
            			     com.cyvonor.model.Result result = gson.fromJson(response,com.cyvonor.model.Result.class);
            			     Log.e("patientListFragment收到患者信息",response);
            			     if(result!=null&&result.getErrorCode()!=null&&"ACK".equals(result.getErrorCode())){
                					Patient patient = gson.fromJson(response, Patient.class);
									if (patient != null) {
										Log.e("patient!=null","来自网络");
										String pinyin = patient.getPingyin();
			            				String tmp;
			            				int n ;
			            				if (pinyin != null&& !pinyin.equals("")&& !pinyin.equals("null")) {
			            					//防止出现负数
			            					tmp =  pinyin;
			            					tmp = tmp.toUpperCase().trim();
			            					if(tmp.toCharArray().length>0){
			            						char a = tmp.toCharArray()[0];
			            						if(a>=65&&a<=90){
			            							n = getPingYinOrderNo(pinyin);
					            					patient.setPingyinOrderNo(n);
			            						}else{
			            							patient.setPingyin("{}");
						            				patient.setPingyinOrderNo(27);
			            						}
			            					}else{
			            						patient.setPingyin("{}");
					            				patient.setPingyinOrderNo(27);
			            					}
			            					
			            				} else if (patient.getFullName() != null) {
			            					pinyin = getPingYin(patient.getFullName());
			            					Log.e("拼音调用",pinyin);
			            					patient.setPingyin(pinyin);
			            					n = getPingYinOrderNo(pinyin);
			            					patient.setPingyinOrderNo(n);
			            				}else{
			            					patient.setPingyin("{}");
				            				patient.setPingyinOrderNo(27);
			            				}
			            				patient.setDoctorAccountNo(doctorAccountNo);
			            				savePatient(patient);
			            				// lists is the adapter's list: the row is put in on the UI thread, placed by the pinyin set on
			            				// the patient above
			            				handler.post(new Runnable() {
			            					@Override
			            					public void run() {
	                					synchronized(lists){
	                						if (lists != null) {
	            								if(lists.size()==0){
	            									lists.add(patient);
	            								}else{
	            									int n2 = lists.size();
	            									
	            	        						// Same placement as for new patients: before the
	            	        						// first row whose initials are not lower, or at the
	            	        						// end when all are lower.
	            	        						for (int i = 0; i < n2; i++) {
	            	        							if (patient.getPingyin().compareTo(lists.get(i)
	            	        									.getPingyin()) > 0) {
	            	        								if (i == n2 - 1) {
					            								lists.add(patient);
					            								handler.sendEmptyMessage(1);
					            								patient.setDoctorAccountNo(doctorAccountNo);
					            							}
	            	        							} else {
	            	        								if(!patient.getAccountNo().equals(lists.get(i).getAccountNo())){
	            	        									lists.add(i,patient );
					            								handler.sendEmptyMessage(1);
					            								patient.setDoctorAccountNo(doctorAccountNo);
					            								break;
	            	        								}
	            	        							}
	            	        						}
	            								}
	                						}
	                					}
			            					}
			            				});
               							
               						}
                				}
							} catch (Exception e) {
								e.printStackTrace();
							}
               			 
               			
                		 super.run();
                		 } 
                	 }.start();
                	
                }
            }

        }
    }
    /** * 删除患者广播 **/
    public  class DeletePatitentReceiver extends BroadcastReceiver{

        /**
         * Removes the patient from the shown list only, leaving the database as it is, then posts
         * message 1 to redraw.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.e("删除患者广播","启动");
           String patientAccountNo = intent.getStringExtra("patient");
           Log.e("需要删除的患者",patientAccountNo+"  =====");
           if(patientAccountNo!=null){
        	   for(Patient patient:lists) {
        		   if(patient==null||patient.getAccountNo()==null) {
        			   continue;
        		   }
        		   if(patientAccountNo.equals(patient.getAccountNo())) {
        			   Log.e("需要删除的患者",patientAccountNo);
        			   Log.e("页面删除成功","成功");
        			   lists.remove(patient);
        			   Log.e("已经删除的患者",String.valueOf(patient.getFullName()));
        			   handler.sendEmptyMessage(1);
        			   break;
        		   }
        	   }
           }
        }
    }
    /**
     * 邀请患者成功刷新列表
     *
     */
    private class InvitePatientReceiver extends BroadcastReceiver{

        /**
         * Passes the invited account to freshenList.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				freshenList(intent.getStringExtra("account"));
			}
        }

    }
    /**
     * 获取拼音的首字母（大写）
     * @param chinese
     * @return
     */
    private String getPingYin(String chinese){
    	// Builds the uppercase initials of a name from the first pinyin reading of each Chinese
    	// character, keeping other characters as they are. For example, "张三" gives "ZS" and "Tom"
    	// gives "TOM", while "1李" gives "1L" and so returns "{}", since it does not start with
    	// A–Z.
    	String initials="";
		for(int i=0;i<chinese.length();i++){
				char word=chinese.charAt(i);
				String[] pd = PinyinHelper.toHanyuPinyinStringArray(word);
				if (pd != null) {
					initials=initials+pd[0].charAt(0);
				} else {
					initials=initials+word;
				}
		}
		initials=initials.toUpperCase().trim();
		if(initials.toCharArray().length>0){
			char a = initials.toCharArray()[0];
			if(a>=65&&a<=90){
				return initials;
			}
		}

			return "{}";
	}

	/**
	 * Maps the first character to a section number. 'A' gives 1 and 'Z' gives 90 - 65 + 1 = 26;
	 * anything else, including "{}", null or an empty string, gives 27.
	 */
	private int getPingYinOrderNo(String pinyin){
		int index;
			if (pinyin != null && !pinyin.equals("")) {
				pinyin = pinyin.trim();
				char c = pinyin.toCharArray()[0];
				if (c >= 65 && c <= 90) {
					index = (int) c - 65 + 1;
				} else {
					index = 27;
				}
			} else {
				index = 27;
			}
		return index;
	}
	/**
	 * Marks the first listed row with that account whose guest value is 1 as guest 2, saves it and
	 * redraws; an empty account does nothing.
	 */
	public void freshenList(String account){
		if(account!=null&&account.length()>0){
			for(Patient p:lists){
				if(p.getAccountNo().equals(account)&&p.getGuest()==1){
					p.setGuest(2);
					finalDb.update(p);
					break;
				}
			}
			doctorListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * On a load notice it re-runs InitViewTask, reloading the rows and requesting the summary
	 * again.
	 */
	public class PatientLoadSuccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("患者信息加载成功通知","启动");
			String identify = intent!=null?intent.getStringExtra("identify"):null;
			InitViewTask task=new InitViewTask();
			task.execute();
		}

	}

	 /**
	  * Orders by the initials string; a patient without initials sorts after one that has them.
	  */
	 private class ContentComparator implements Comparator<Patient> {
		 @Override
		 public int compare(Patient p, Patient p1) {
			 if(p.getPingyin()==null){
				 return 1;
			 }
			 if(p1.getPingyin()==null){
				 return -1;
			 }
			 return p.getPingyin().compareTo(p1.getPingyin());
		 }
     }

	/**
	 * Deleting by account before saving keeps at most one row per account.
	 */
	private void savePatient(Patient aPatient) {
		finalDb.deleteByWhere(Patient.class, "accountNo=" + sqlValue(aPatient.getAccountNo()));
		finalDb.save(aPatient);
	}

	/**
	 * Null becomes the text "null", and the value is quoted with inner quotes doubled, so O'Neil
	 * becomes 'O''Neil' inside the query.
	 */
	private static String sqlValue(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

		/**
		 * 隐藏软键盘
		 */
		private void hideSoftKeyboard() {
			// Hides the keyboard using the window token of the whole screen, whichever view has
			// focus.
			InputMethodManager manager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(this.getWindow().getDecorView()
					.getWindowToken(), 0);
		}

	/**
	 * 加载病员
	 */
	private void loadActualPatient(final Patient patient){
		// The worker reads the patientAccountNo field, which the caller sets before this runs; the
		// parameter itself is not read.
		showLoadingDialog();
		LoadActualPatientThread loadThread = new LoadActualPatientThread();
		loadThread.start();
	}

	/**
	 * 加载所有该医生管理的实际患者线程
	 * 
	 */
	private class LoadActualPatientThread extends Thread {

		/**
		 * Fetches the actual patients of the chosen patient and replaces their local copies,
		 * falling back to the stored ones when nothing loads. Message 11 is then sent, except when
		 * an account is empty and the thread returns early.
		 */
		@Override
		public void run() {
		try {
			actualPatientList.clear();
			if(TextUtils.isEmpty(patientAccountNo)){
				return ;
			}
			if(TextUtils.isEmpty(doctorAccountNo)){
				return ;
			}
			String response = null;
			String url = "https://m.doctor-app.example/gateway/getDoctorActualPatientsV2.action";
			Map<String, String> params = new HashMap<String, String>();
			params.put("doctorAccountNo", doctorAccountNo);
			params.put("patientAccountNo", patientAccountNo);
			response = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
			if (response != null && response.length() > 0) {
				Log.e("获取处方药品明细返回值", response);
				JSONObject jsonObject = new JSONObject(response);
				String errorCode = jsonObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					JSONArray jsonArray = jsonObject.getJSONArray("actualPatients");
					if (jsonArray != null && jsonArray.length() > 0) {
						actualPatientList.clear();
						// The old copies are deleted only once the server has sent a non-empty
						// list, so a failed request keeps them for the local fallback.
						deleteActualPatient();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							Gson gson = new Gson();
							ActualPatient ap = gson.fromJson(json.toString(),
									ActualPatient.class);
							if (ap != null) {
								ap.setPatientAccountNo(patientAccountNo);
								actualPatientList.add(ap);
								finalDb.save(ap);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			// Any failure, a non-"ACK" code or an empty array leaves the list empty, which
			// switches to the stored copies.
			if(actualPatientList.size()<=0){
				//加载不出就查询本地数据库
				loadActualPatientsFromLocal();
			}
			handler.sendEmptyMessage(11);
			super.run();
		}
	}

	private void deleteActualPatient(){
		try {
			// Without a patient account nothing is deleted.
			if (TextUtils.isEmpty(patientAccountNo)) {
				return;
			}
			finalDb.deleteByWhere(ActualPatient.class,"patientAccountNo=" + sqlValue(patientAccountNo));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 从本地数据库加载实际患者
	 */
	private void loadActualPatientsFromLocal(){
		try {
			// Stored actual patients for this patient are read newest id first; a null result
			// becomes an empty list so the option builder can still run.
			actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class,"patientAccountNo=" + sqlValue(patientAccountNo), "actualPatientId desc");
			if(actualPatientList==null){
				actualPatientList = new ArrayList<ActualPatient>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
