/*
 * Shows a pageable list of doctors that can be filtered by department, city, title and a typed
 * name, fetched from a gateway endpoint. onCreate wires the pull-to-refresh list, the search box
 * and the first load. loadDoctors starts a GetDoctorsThread, which posts the current filter fields
 * and pageNumber and hands the reply to MyHandler on the UI thread: message 1 parses and shows the
 * rows, 3 shows a toast and 4 ends the refresh animation. Filter pickers report back through
 * onActivityResult, which resets to page 1 and reloads. The filter strings, pageNumber and
 * isLoading are written on the UI thread and read or cleared by the worker thread.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.cyvonor.doctor.adapter.DoctorFriendAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class DoctorListActivity extends BaseActivity {

	private LruCacheImageLoaderPullView lruCacheImageLoader;
	private ImageView backIV;
	private Intent intent;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;
	/**
	 * Created in onCreate on the UI thread, so worker results posted to it are handled there.
	 */
	private MyHandler handler;
	@ViewInject(id = R.id.tv_title)
	private TextView pageTitleTV;
	private Context context;

	/**
	 * Backs mAdapter; cleared on pull-down and when a page-1 reply arrives, and appended to for
	 * later pages.
	 */
	private List<Doctor> detailList;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;

	private SharedPreferences sharedata;
	private String accountNo;
	private DoctorFriendAdapter mAdapter;


	private boolean mFirstIn;
	/**
	 * First and last visible list positions; showRowPic skips its update while both are zero.
	 */
	private int mStart;
	private int mEnd;
	
	/**
	 * totalPages comes from the last successful reply; pageNumber is the 1-based page sent to the
	 * server.
	 */
	private int totalPages = 0;
	private int pageNumber = 1;
	
	/**
	 * Set true before a fetch and cleared by the worker once the request returns; onCreate starts
	 * its first load only when this is false.
	 */
	private boolean isLoading;
	
	private PrescribeDetailList prescriptionDetailList;
	private int addByPatient = 0;
	/**
	 * One picture URL, or null, per parsed doctor, in the same order as detailList.
	 */
	private List<String> picUrls = new ArrayList<String>();
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;

	@ViewInject(id = R.id.tv_dept)
	private TextView deptTV;
	@ViewInject(id = R.id.tv_city)
	private TextView cityTV;
	@ViewInject(click = "click", id = R.id.rl_filter_dept)
	private RelativeLayout deptRL;
	@ViewInject(click = "click", id = R.id.rl_filter_city)
	private RelativeLayout cityRL;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(id = R.id.tv_professional)
	private TextView professionalTV;
	@ViewInject(click = "click", id = R.id.rl_filter_professional)
	private RelativeLayout professionalRL;
	

	@ViewInject(click = "click", id = R.id.rl_doctor_invite)
	private RelativeLayout inviteDoctorRL;
	
	/**
	 * Filter values sent with every request, where an empty string means no filter; provinceId
	 * stays null until a city is picked and is then sent as empty.
	 */
	private String cityId;
	private String provinceId;

	private String departmentId;

	private String professional;

	private String doctorName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_list);
		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Account name stored under "loginname" in the "data" preferences, or empty if none was
		// saved.
		accountNo=sharedata.getString("loginname", "");
		cityId="";
		departmentId="";
		professional="";
		doctorName="";
		
		lruCacheImageLoader =LruCacheImageLoaderPullView.getInstance(context);
		mFirstIn = true;
		pageNumber = 1;
		isLoading = false;
		mListView = findViewById(R.id.listview);
		detailList = new ArrayList<Doctor>();
		mAdapter = new DoctorFriendAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the pull-to-refresh header takes position 0
				if(detailList!=null&&detailList.size()>0) {
					// For example, tapping the first doctor arrives as position 1 and maps to
					// index 0.
					position = position - 1;
				}
				Doctor doctor= detailList.get(position);
				if(doctor!=null) {
					intent.setClass(DoctorListActivity.this, DoctorFriendDetailActivity.class);
					intent.putExtra("doctor", doctor);
					intent.putExtra("friendAccountNo",doctor.getAccountNo());
					// Request code 27: a RESULT_OK from the detail screen is passed back to this
					// screen's caller, which then finishes.
					startActivityForResult(intent,27);
				}
			}
		});
		// BOTH enables pull-down to reload and pull-up to fetch the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageNumber = 1;
				isLoading = true;
				// The list is emptied at once so old rows are not shown while page 1 reloads.
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				loadDoctors();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				pageNumber ++;
				// With totalPages 3 and page 3 shown, a pull-up makes pageNumber 4, so no request
				// is sent and message 4 ends the indicator after one second.
				if (pageNumber <= totalPages) {
					isLoading = true;
					loadDoctors();
				}
				else {
					Log.e("总大小", "" + detailList.size());
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					},1000);
				}
			}
		});
		
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Runs on every layout pass so the recorded visible range follows the list.
				showRowPic();
			}
		});
		
		watcher0 = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit restarts from page 1 with the trimmed text as the name filter, so
				// each keystroke sends a request.
				doctorName = s.toString().trim();
				pageNumber=1;
				loadDoctors();
				mFirstIn = true;
				mStart = mListView.getRefreshableView().getFirstVisiblePosition();
				mEnd = mListView.getRefreshableView().getLastVisiblePosition();
			}
		};
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					// Focus shows the cancel button and blanks the hint; losing focus hides the
					// button and restores the search hint, both at 14 dip.
					SpannableString ss = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
				else {
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}
			}
		});
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The query is already applied by the text watcher, so the search key only hides
				// the keyboard; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
		mSearchET.addTextChangedListener(watcher0);
		// The first load runs only with a network; the loading dialog is hidden by MyHandler on
		// whatever message comes back.
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			if(!isLoading){
				isLoading = true;
				showLoadingDialog();
				loadDoctors();
			}
		}
		mFirstIn = true;
		mStart = mListView.getRefreshableView().getFirstVisiblePosition();
		mEnd = mListView.getRefreshableView().getLastVisiblePosition();
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	private void showRowPic() {
		if(mStart==0&&mEnd==0){
			return ;
		}
		mStart = mListView.getRefreshableView().getFirstVisiblePosition();
		mEnd = mListView.getRefreshableView().getLastVisiblePosition();
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies are handled: 27 from the detail screen, 1 department, 2 city, 11
		// title.
		if(resultCode==RESULT_OK){
			if(requestCode==27){
				setResult(RESULT_OK, data);
				finish();
			}
			else if(requestCode == 1) {
				String name = data.getStringExtra("name");
				// A blank name clears the department filter and restores the default label;
				// otherwise the returned id becomes the filter.
				if(UtilString.isBlank(name)) {
					departmentId="";
					deptTV.setText("科室");
				}
				else {
					departmentId=data.getStringExtra("departmentId");
					deptTV.setText(name);
				}
				pageNumber = 1;
				loadDoctors();
			}
			else if(requestCode == 2) {
				String name = data.getStringExtra("name");
				// A blank name clears cityId only; otherwise both the city and province ids are
				// taken from the picker.
				if(UtilString.isBlank(name)) {
					cityId="";
					cityTV.setText("地区");
				}
				else {
					cityId=data.getStringExtra("cityId");
					provinceId=data.getStringExtra("provinceId");
					cityTV.setText(name);
				}
				pageNumber = 1;
				loadDoctors();
			}
			else if(requestCode == 11){
				// The picked title arrives in the "content" extra; a blank value means no title
				// filter.
				professional=data.getStringExtra("content");
				if(UtilString.isBlank(professional)) {
					professionalTV.setText("职称");
				}
				else {
					professionalTV.setText(professional);
				}
				pageNumber = 1;
				loadDoctors();
			}
		}
	}
	private void showListView() {
		synchronized (detailList) {
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			
			mFirstIn = true;
			mStart = mListView.getRefreshableView().getFirstVisiblePosition();
			mEnd = mListView.getRefreshableView().getLastVisiblePosition();
		}
	}
	private void afterGetDataSuccess(String resultJsonStr) {
		if(TextUtils.isEmpty(resultJsonStr)){
			return;
		}
		try {
			JSONObject jsonobject = new JSONObject(resultJsonStr);
			String errorCode = jsonobject.getString("errorCode");
			// Only errorCode "ACK" counts as success; any other code, a missing key or bad JSON
			// falls through to message 3 and a failure toast.
			if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK")){
				// Page 1 replaces the list and its URLs; later pages append to them.
				if (pageNumber == 1) {
					detailList.clear();
					picUrls.clear();
				}
				totalPages = jsonobject.getInt("totalPages");
				JSONArray jsonArray = jsonobject.getJSONArray("doctors");
				if(jsonArray!=null&&jsonArray.length()>0){
					for (int i = 0; i < jsonArray.length(); i++) {
						// A JSONException on one entry skips only that doctor.
						try {
							Doctor doctor = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), Doctor.class);
							detailList.add(doctor);
							String pic = doctor.getPic();
							// relative picture paths are served from the image host
							if(pic != null && pic.indexOf("http")<0) {
								pic = "https://image.app.example"+pic;
							}
							picUrls.add(pic);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				// Redraws the list and ends the refresh indicator.
				showListView();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", "获取数据失败");
		handler.sendMessage(msg);
	}

	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	
	/**
	 * Reads the activity's filter fields when run executes rather than when it is created, and
	 * blocks on a synchronous POST.
	 */
	private class GetDoctorsThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> data = new HashMap<String, String>();
				data.put("fromAccountNo", accountNo);
				data.put("pageNumber", pageNumber + "");
				data.put("provinceId", provinceId != null ? provinceId:"");
				data.put("cityId", cityId+"");
				data.put("departmentId", departmentId+"");
				data.put("professional", professional+"");
				data.put("doctorName", doctorName+"");
				String resultJsonStr = WebRequestUtils.getInstance(DoctorListActivity.this.getApplicationContext()).synPost("https://m.app.example/gateway/getOnlineDoctorsForDoctor.action",
						data);
				isLoading = false;
				// A non-null reply goes out as message 1; a null reply or an exception leads to
				// message 4, which only ends the refresh indicator.
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			handler.sendEmptyMessage(4);
			super.run();
		}

	}

	/**
	 * Each call starts its own thread; nothing here waits for or cancels an earlier one.
	 */
	private void loadDoctors() {
		new GetDoctorsThread().start();
	}

	/**
	 * Bound through the ViewInject click attribute; the city and department pickers reply with
	 * request codes 2 and 1.
	 */
	public void click(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_filter_city:
			intent.setClass(context, OpenCityActivity.class);
			startActivityForResult(intent, 2);
			break;
			
		case R.id.rl_filter_dept:
			intent.setClass(context, DepartmentSelectActivity.class);
			startActivityForResult(intent, 1);
			break;
			
		case R.id.rl_filter_professional:
			showProfessionalSelect();
			break;
			
		case R.id.tv_cancel_search:
			cancelSearch();
			break;
		default:
			break;
		}
	}

	private TextWatcher watcher0;

	/**
	 * Clearing the focus hides the cancel button through the focus listener; setText("") also
	 * fires the text watcher with an empty name.
	 */
	private void cancelSearch() {
		hideSoftKeyboard();
		mSearchET.setText("");
		doctorName = "";
		mSearchET.clearFocus();
		loadDoctors();
	}

	/**
	 * Opens a bottom selection dialog whose choice returns under request code 11.
	 */
	private void showProfessionalSelect() {
		Intent this_intent = new Intent();
		this_intent.putExtra("title","请选择职称");
		this_intent.putExtra("options", genDrugTypeOptions());
		this_intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(this_intent, 11);
	}

	/**
	 * The three title choices offered in that dialog, each with a null second argument.
	 */
	private ArrayList<OptionVO> genDrugTypeOptions() {
		ArrayList<OptionVO> drugTypes = new ArrayList<OptionVO>();
		drugTypes.add(new OptionVO("主任医师", null));
		drugTypes.add(new OptionVO("副主任医师", null));
		drugTypes.add(new OptionVO("主治医师", null));
		return drugTypes;
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed screen alive; messages
	 * arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorListActivity> mActivity;

		MyHandler(DoctorListActivity activity) {
			mActivity = new WeakReference<DoctorListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (theActivity != null) {
				// Every message, success or failure, first hides the loading dialog.
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
			case 1:
				theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 3:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				theActivity.closeLoadingRL();
				break;
			default:
				break;
			}
		}
	}

}
