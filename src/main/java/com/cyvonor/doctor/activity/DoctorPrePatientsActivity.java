/*
 * Lets a doctor pick one patient from a paged, searchable list and returns it to the calling
 * screen as an activity result. Two tabs pick the data source: index 0 posts to the all-patients
 * endpoint and index 1 to the pre-selected-patients endpoint. Both are paged by myPageNumber and
 * filtered by the search box text. Requests run asynchronously with this activity as the callback;
 * onSuccess and onFailure only post codes to MyHandler, which parses the body into lists,
 * refreshes the adapter and stops the pull-to-refresh spinner with code 19. Pull-down restarts at
 * page 1, and pull-up asks for the next page until totalPages is reached.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.cyvonor.doctor.adapter.PatientListAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生：待选病人页面
 */
public class DoctorPrePatientsActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.title_tv)
	private TitleTextView mTitleTV;
	@ViewInject(click = "click", id = R.id.selector_tv)
	private TextView selectorTV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(click = "click", id = R.id.iv_close)
	private ImageView closeIV;
	private TextWatcher watcher;
	
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchLL;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(click = "click", id = R.id.rl_menu3)
	private RelativeLayout radio3;
    
	@ViewInject(id = R.id.iv_first_icon)
	private ImageView menuIcon1; // 头像图标1
	
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.tv_menu_text3)
	private TextView menuText3;
	
	/**
	 * Parallel lists indexed by tab number, so changeMenu can colour entry i as selected when i
	 * equals currentPage; only the first two tabs are added.
	 */
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	private List<View> radioLineList;
	
	@ViewInject(id = R.id.lv_patient)
	private PullToRefreshListView patientlistView;
	
	/**
	 * Rows shown by the adapter; it is handed to the adapter once and only ever cleared or
	 * appended in place, with notifyDataSetChanged after each change.
	 */
	private List<Patient> lists;
	private SharedPreferences sharedata;
	private Doctor doctor;
	private Patient patient;
	private LruCacheImageLoader lruCacheImageLoader;
	/**
	 * Page count reported by the last successful response; pull-up stops requesting once
	 * myPageNumber would exceed it.
	 */
	private int totalPages = 0;
	/**
	 * One-based page sent as "pageNumber" in both requests; a value of 1 also tells the
	 * pre-patient parser to clear the list first.
	 */
	private int myPageNumber = 1;
	private int refreshMode = 1;
	private PatientListAdapter doctorListAdapter = null;
	private String doctorAccountNo = "";
	private String patientAccountNo = "";
	private boolean mFirstIn;
	private int mStart, mEnd;
	private List<String> picUrls; // 头像链接
	private MyHandler handler;
	/**
	 * Selected tab: 0 loads all patients, any other value loads pre-selected patients (see
	 * searchPatients).
	 */
	private int currentPage;
	private boolean isLoading;
	/**
	 * Trimmed text of the last search that was issued, compared in the watcher so an unchanged
	 * keyword does not fire another request.
	 */
	private String searchKeyword = "";
	
	private int totalCount;
	private int pageSize;
	private int pageNumber;
	private Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context field must be set before the watcher and listeners below use it to start
		// searches.
		setContentView(R.layout.activity_doctor_pre_patients);		context = this;
		lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
		mFirstIn = true;
		picUrls = new ArrayList<String>();
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The doctor's login name from the "data" preferences is sent as the account number in
		// every request; if it is absent, an empty string is sent.
		doctorAccountNo = sharedata.getString("loginname", "");
		lists = new ArrayList<Patient>();
		watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming means typing only spaces counts as an empty keyword, so the close icon
				// stays hidden and no new search starts.
				String keywords = s.toString().trim();
				if (UtilString.isNotBlank(keywords)) {
					closeIV.setVisibility(View.VISIBLE);
				} else {
					closeIV.setVisibility(View.GONE);
				}
				//搜索条件发生变化
				if (!keywords.equals(searchKeyword)) {
					// A changed keyword restarts at page 1; the list is cleared later by the
					// parser once a first-page response arrives.
					searchKeyword = keywords;
					myPageNumber = 1;
					searchPatients(context);
				}else {
					// When the text is unchanged, only the currently visible row range is
					// recorded.
					mFirstIn = true;
					mStart = patientlistView.getRefreshableView()
							.getFirstVisiblePosition();
					mEnd = patientlistView.getRefreshableView().getLastVisiblePosition();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		};
		mSearchET.addTextChangedListener(watcher);
		
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused the hint is emptied; on blur it shows "搜索" again at 14dp, since
				// AbsoluteSizeSpan with true measures in device-independent pixels.
				if(hasFocus){
					cancelSearchTV.setVisibility(View.VISIBLE);
					SpannableString ss = new SpannableString("");  
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}else{
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索");  
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14,true);
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
			}
		});
		
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
                // The search key only hides the keyboard and consumes the event; the request was
                // already issued by the text watcher as the user typed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	cancelSearchTV.setVisibility(View.VISIBLE);
    				hideSoftKeyboard();
    				return true;
                }  
                return false;  
            }   
        });
		
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		
		// initView creates the adapter, so it must run before searchPatients or any click handler
		// calls notifyDataSetChanged.
		initView();
		
		//每次进来默认都显示全部患者
		currentPage = 0;
		// Opening always starts on the all-patients tab at page 1 with an empty keyword.
		searchPatients(context);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_menu1: // 全部患者
			// Switching tabs resets paging and empties the visible list at once, then changeMenu
			// recolours the tabs and loads page 1 of the new source.
			currentPage = 0;
			myPageNumber = 1;
			lists.clear();
			doctorListAdapter.notifyDataSetChanged();
			changeMenu();
			break;
		case R.id.rl_menu2: // 最近关注
			currentPage = 1;
			myPageNumber = 1;
			lists.clear();
			doctorListAdapter.notifyDataSetChanged();
			changeMenu();
			break;
		case R.id.iv_close: //清除搜索框文字
			// setText fires the text watcher synchronously, so a non-empty keyword triggers a
			// fresh unfiltered search there before searchKeyword is cleared here.
			mSearchET.setText("");
			searchKeyword = "";
			break;
		case R.id.tv_cancel_search:  // 取消搜索
			mSearchET.setText("");
			searchKeyword = "";
			// Dropping focus restores the "搜索" hint and hides the cancel button through the focus
			// listener.
			mSearchET.clearFocus();
			hideSoftKeyboard();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Recolours tab labels and underline views for currentPage, then reloads. For example, with
	 * currentPage 1 the second label turns green and the first underline becomes transparent.
	 */
	private void changeMenu() {
		int colorSelected = getResources().getColor(R.color.green_default);
		int colorNormal =  getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView tv = menuTextList.get(i);
			if (i == currentPage) {
				tv.setTextColor(colorSelected);
			} else {
				tv.setTextColor(colorNormal);
			}
		}
		for (int j = 0; j < radioLineList.size(); j++) {
			View iv = radioLineList.get(j);
			if (j == currentPage) {
				iv.setBackgroundColor(colorSelected);
			} else {
				iv.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		searchPatients(context);
	}
	
	// 加载医生待选病人列表
	private void loadDoctorPatients(Context context) {
		// Without a network no request is made, but code 19 is still sent so a pull gesture's
		// spinner stops.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			handler.sendEmptyMessage(19);
			return; // 无网络，直接返回
		}
		// The pre-patient endpoint takes the keyword as "fullName" and the doctor as
		// "fromAccountNo", unlike loadAllPatients.
		Map<String, String> params = new HashMap();
		params.put("fromAccountNo", doctorAccountNo);
		params.put("pageNumber", myPageNumber + "");
		params.put("fullName", searchKeyword);

		WebRequestUtils wr = WebRequestUtils.getInstance(getApplicationContext());
		//读取数据
		wr.asynPost("https://m.health-gateway.example/gateway/getDoctorPrePatients.action",
				params, this);
	}
	
	private void afterLoadAllPagePatientList(String resultJsonStr){
		// The spinner is stopped first so it ends even when the body is empty or rejected below.
		handler.sendEmptyMessage(19);
		if (TextUtils.isEmpty(resultJsonStr))
			return;
		if(UtilString.isBlank(resultJsonStr))
			return;
		try{
			Gson gson = new Gson();
			// Gson maps the whole body to PatientList; a malformed body throws and is only logged,
			// leaving the list unchanged.
			PatientList patientList = gson.fromJson(resultJsonStr, PatientList.class);
			// Any errorCode other than "ACK", or none at all, is ignored silently with no message
			// to the user.
			if (patientList == null || patientList.getErrorCode() == null
					|| !patientList.getErrorCode().equals("ACK"))
				return;
			
			// The page number comes from the response rather than myPageNumber, so a first-page
			// reply replaces the rows and later pages append.
			if(patientList.getPageNumber() <= 1){
				lists.clear();
			}
			lists.addAll(patientList.getPatients());
			doctorListAdapter.notifyDataSetChanged();
			totalPages = patientList.getTotalPages();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void closeLoading() {
		patientlistView.onRefreshComplete();
	}

	private void initView() {
		try {
			if (doctorListAdapter == null) {
				// Built only once; the null check keeps repeated calls from attaching second
				// adapters and listeners.
				doctorListAdapter= new PatientListAdapter(
						this, lists, handler, doctorAccountNo);
				patientlistView.setAdapter(doctorListAdapter);
			
				patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							// The offset of one assumes one header row ahead of the patients, so
							// tapping position 1 selects lists index 0.
							patient = lists.get(position - 1);		
							if (patient == null){
								return;
							}
							Intent intent = new Intent();
							// The chosen patient goes back under "patientVO" with RESULT_OK, and
							// the screen closes.
							intent.putExtra("patientVO", patient);
							DoctorPrePatientsActivity.this.setResult(Activity.RESULT_OK, intent);
							DoctorPrePatientsActivity.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			
				// 监听刷新事件
				patientlistView.setMode(PullToRefreshBase.Mode.BOTH);
				patientlistView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(final PullToRefreshBase pullRefreshGridView) {
						// Pull-down empties the list immediately and reloads page 1 of the current
						// tab with the current keyword.
						myPageNumber = 1;
						isLoading = true;
						refreshMode = 1;
						lists.clear();
						doctorListAdapter.notifyDataSetChanged();
						searchPatients(context);
					}

					@Override
					public void onPullUpToRefresh(final PullToRefreshBase pullRefreshGridView) {
						Log.e("上拉加载", "上拉加载");
						// The page is advanced before the check; with totalPages 3 and
						// myPageNumber 3 it becomes 4, so no request is sent and code 19 stops the
						// spinner after 500 ms.
						myPageNumber++;
						refreshMode = 2;

						if (myPageNumber <= totalPages) {
							isLoading = true;
							//上拉加载更多
							searchPatients(context);
						}  else {
							// 取消刷新
							patientlistView
									.postDelayed(new Runnable() {
										@Override
										public void run() {
											handler.sendEmptyMessage(19);
										};
									}, 500);
						}
					}
				});
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//查询病患
	private void searchPatients(Context context) {
		// Routes every reload through the selected tab so page, keyword and tab changes share one
		// entry point.
		if (currentPage == 0) {
			// 查询医生全部病人
			loadAllPatients(context);
		} else {
			// 查询医生最新待选病人
			loadDoctorPatients(context);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// commit writes the flag synchronously before the activity stops.
		sharedata.edit().putBoolean("isFirstPatientList", false).commit();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep a finished activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorPrePatientsActivity> mActivity;

		MyHandler(DoctorPrePatientsActivity activity) {
			mActivity = new WeakReference<DoctorPrePatientsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorPrePatientsActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Every message hides the loading dialog first, including code 19, which carries no
			// data.
			activity.hideLoadingDialog();
			Bundle resultMap;
			String result = "";
			switch (msg.what) {
			// Codes 18 and 20 carry the raw response under "resultJsonStr" as put by onSuccess; 18
			// is the pre-patient reply and 20 the all-patient reply.
			case 18:
				resultMap = msg.getData();
				result = resultMap.getString("resultJsonStr");
				activity.afterLoadPrePatientList(result);
				break;
			case 19:
				activity.closeLoading();
				break;
			case 20:
				resultMap = msg.getData();
				result = resultMap.getString("resultJsonStr");
				activity.afterLoadAllPagePatientList(result);
				break;

			default:
				break;
			}
		}
	}
	
	// 加载医生最近关注待选病人
	private void afterLoadPrePatientList(String resultJsonStr) {
		// Unlike the Gson parser, this one reads JSON by hand and shows a toast when the server
		// rejects the request.
		handler.sendEmptyMessage(19);

		if (TextUtils.isEmpty(resultJsonStr))
			return;

		// Default toast text used when parsing throws, including a rejection that has no "message"
		// field.
		String errorMsg = "获取数据失败";
		try {
			JSONObject response = new JSONObject(resultJsonStr);
			if (!response.has("errorCode")) {
				return;
			}

			if ("ACK".equals(response.getString("errorCode"))) {
				// Clearing depends on the local page counter, not on a page number in the
				// response.
				if (myPageNumber == 1) {
					lists.clear(); // 第一页先清空列表
				}

				totalPages = response.getInt("totalPages");
				JSONArray tmpPatients = response.getJSONArray("patients");

				for (int i = 0; i < tmpPatients.length(); i++) {
					JSONObject patient = tmpPatients.getJSONObject(i);

					Patient vo = new Patient();
					// "fullName" is required; if any entry lacks it, the loop throws,
					// already-added rows stay without an adapter refresh, and the default toast
					// appears.
					vo.setFullName(patient.getString("fullName"));
					if(patient.has("sex")) vo.setSex(patient.getString("sex"));
					if(patient.has("birthday")) vo.setBirthday(patient.getString("birthday"));
					if(patient.has("tags")) vo.setTags(patient.getString("tags"));
					if(patient.has("pic")) vo.setPic(patient.getString("pic"));

					// The value set here replaces any tags value assigned a few lines above.
					vo.setTags(JsonUtil.getJsonStr(patient, "tags"));

					lists.add(vo);
				}

				doctorListAdapter.notifyDataSetChanged();

				// Returning here keeps a successful load from reaching the toast below.
				return;
			} else {
				errorMsg = response.getString("message");
			}
		} catch (Exception e) {
		}
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Network callbacks are posted to the handler rather than parsed here, so list and adapter
	 * updates run on the handler's thread. The request URL picks the message code. A blank body is
	 * dropped after the refresh spinner is stopped.
	 */
	@Override
	public void onSuccess(String url, String resultStr) {
		if (UtilString.isBlank(resultStr)) {
			handler.sendEmptyMessage(19);
			return;
		}

		if (TextUtils.equals(url, "https://m.health-gateway.example/gateway/getDoctorPrePatients.action")) {
			if (null != resultStr) {
				Log.e("patients pre=", String.valueOf(resultStr.length()));

				Message message = handler.obtainMessage(18);
				message.getData().putString("resultJsonStr", resultStr);

				handler.sendMessage(message);
			}
		} else if(TextUtils.equals(url, "https://m.health-gateway.example/gateway/getDoctorPatientsV2.action")){
			Log.e("patients all=", String.valueOf(resultStr.length()));

			if (null != resultStr) {
				Message message = handler.obtainMessage(20);
				message.getData().putString("resultJsonStr", resultStr);

				handler.sendMessage(message);
			}
		}
	}

	@Override
	public void onFailure(String url) {
		if (TextUtils.equals(url, "https://m.health-gateway.example/gateway/getDoctorPrePatients.action")) {

		}
		// Every failure, whatever the URL, only stops the spinner; nothing is shown to the user
		// and the list keeps its rows.
		handler.sendEmptyMessage(19);
	}
	
	/**
	 * 隐藏软件输入盘
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token covers whichever view holds focus; flag 0 hides the keyboard
		// without conditions.
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	@Override
	public void onLoading(long count, long current) {
		
	}
	
	
	// 加载医生全部患者列表
		private void loadAllPatients(Context context) {
			// Mirrors loadDoctorPatients: a missing network only stops the spinner.
			if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				handler.sendEmptyMessage(19);
				return; // 无网络，直接返回
			}
			Map<String, String> params = new HashMap();
			// The all-patients endpoint names the doctor "doctorAccountNo" and the filter
			// "keywords", and its reply reaches afterLoadAllPagePatientList via code 20.
			params.put("doctorAccountNo", doctorAccountNo);
			params.put("pageNumber", myPageNumber + "");
			params.put("keywords", searchKeyword);

			WebRequestUtils wr = WebRequestUtils.getInstance(getApplicationContext());
			//读取数据
			wr.asynPost("https://m.health-gateway.example/gateway/getDoctorPatientsV2.action",
					params, this);
		}
}
