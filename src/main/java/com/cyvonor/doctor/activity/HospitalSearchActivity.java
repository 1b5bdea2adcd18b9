/*
 * Lets the user search hospitals by name and returns the chosen one to the calling screen. Each
 * edit of two or more characters starts a background thread that posts the keywords and the stored
 * login name to a web gateway. The reply travels through MyHandler back to the main thread, where
 * afterSearchHospital rebuilds hosList, the list the adapter displays. Tapping a row puts its id
 * and name in the result and closes the screen. The keywords field is shared by the text watcher,
 * the worker thread and the reply parser.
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

import com.cyvonor.doctor.adapter.HospitalAdapter;
import com.cyvonor.model.Hospital;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalSearchActivity extends BaseActivity{
	@ViewInject(id = R.id.lv_hospital)
	private ListView hospitalLV;
	@ViewInject(click="click",id = R.id.iv_close)
	private ImageView closeIV;
	@ViewInject(click="click",id = R.id.rl_goback)
	private RelativeLayout backIV;
	@ViewInject(click="click",id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchRL;
	private HospitalAdapter hospitalAdapter;
	/**
	 * Backing list of hospitalAdapter; it is cleared and refilled in place, so
	 * notifyDataSetChanged must follow each change.
	 */
	private List<Hospital> hosList;
	private SharedPreferences sharedata;
	/**
	 * Login name read once in onCreate from the private "data" preferences, defaulting to empty,
	 * and sent with every search.
	 */
	private String doctorAccountNo;
	private String hospitalName;
	private Long hospitalId;
	private Context context;
	private MyHandler handler;
	private TextWatcher watcher;
	/**
	 * Latest search box text, written by afterTextChanged and read later by the worker thread and
	 * by afterSearchHospital, so both use whatever the box holds when they run, not when the
	 * search began.
	 */
	private String keywords = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital_search);
		context = this;
		handler	 = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		hosList = new ArrayList<Hospital>();
		hospitalAdapter = new HospitalAdapter(context,hosList);
		hospitalLV.setAdapter(hospitalAdapter);
		// The listener's third argument is the row position, which indexes hosList directly
		// because the adapter was built on that same list.
		hospitalLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int id, long arg3) {
				Hospital hospital = hosList.get(id);
				Intent intent = new Intent();
				intent.putExtra("hospitalId", hospital.getHospitalId());
				intent.putExtra("hospitalName", hospital.getHospitalName());
				// The caller receives the hospitalId and hospitalName extras with RESULT_OK; for
				// the fallback row built from an empty reply, the id is empty and the name is the
				// typed text.
				setResult(RESULT_OK,intent);
				finish();
			}});
		watcher = new TextWatcher() {

            /**
             * @param start  输入开始改变位置
             * @param count  增加字符个数
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Only toggles the clear icon; searching is left to afterTextChanged.
            	if (UtilString.isNotBlank(s.toString())) {
            		closeIV.setVisibility(View.VISIBLE);
                } else {
                	closeIV.setVisibility(View.GONE);
                }

            }

            /**
             * @param start  改变字符起始位置
             * @param count  改变字符长度
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            	keywords = s.toString();
            	// Below two characters the list is emptied instead of searched: typing "a" clears
            	// the rows, and typing "ab" starts a request. Every qualifying edit starts its own
            	// thread, so replies may arrive in any order and the last one handled wins.
            	if (UtilString.isNotBlank(keywords)&&keywords.length()>=2) {
            		searchHospital();
                }else{
                	hosList.clear();
                	hospitalAdapter.notifyDataSetChanged();
                }
            }
        };
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused, the cancel text shows and the hint is emptied; losing focus hides
                // the cancel text and restores the hint, both at 14sp through a span over the
                // whole hint.
                if (hasFocus) {

                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);

                } else {

                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard and is consumed, because the request was
                // already started by the text watcher; other actions return false so default
                // handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	cancelSearchTV.setVisibility(View.VISIBLE);
                	hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
		mSearchET.addTextChangedListener(watcher);
	}

    private void hideSoftKeyboard() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow()
                .getDecorView().getWindowToken(), 0);
    }

	public void click(View v){
		switch (v.getId()) {
		case R.id.iv_close:
			// Clearing the text fires afterTextChanged with an empty string, which also empties
			// the result list.
			mSearchET.setText("");
			break;
		case R.id.rl_goback:
			finish();
			break;
		default:
			break;
		}
	}
	private void searchHospital(){
		new searchHospitalThread().start();
	}
	private class searchHospitalThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("doctorAccountNo", doctorAccountNo);
				parameter.put("hospitalName", keywords);
				WebRequestUtils request = WebRequestUtils.getInstance(getApplicationContext());
				// Blocking call, which is why it runs off the main thread; the reply string is
				// passed on unparsed.
				String resultJsonStr = request
						.synPost("https://m.clinic.example/gateway/searchHospitals.action", parameter);

				// Code 20 carries the reply and code 3 the failure; MyHandler dispatches on these
				// same numbers on the main thread.
				Message msg = handler.obtainMessage(20);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(msg);
			}

		}
	}
	private void afterSearchHospital(String jsonStr) {
		// An empty or null reply leaves the current rows as they are.
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		try {
			JSONObject jobj = new JSONObject(jsonStr);
			// A reply without a hospitals key also leaves the list unchanged; with the key, the
			// old rows are dropped first.
			if (jobj.has("hospitals")) {
				JSONArray jsonArray = jobj.getJSONArray("hospitals");
				hosList.clear();
				if (jsonArray != null && jsonArray.length()>0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						Hospital hospital = new Hospital();
						hospital.setHospitalId(object.getString("hospitalId"));
						hospital.setHospitalName(object.getString("name"));
						hosList.add(hospital);
					}
				}else{
					// An empty array yields one row named after the typed keywords with an empty
					// id, so the user can still pick what they typed.
					Hospital hospital = new Hospital();
					hospital.setHospitalId("");
					hospital.setHospitalName(keywords);
					hosList.add(hospital);
				}
				hospitalAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			// A malformed reply, or an entry missing hospitalId or name, is only logged, and the
			// notify call above is skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Holds the activity through a WeakReference so a queued message does not keep a finished
	 * activity in memory; messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<HospitalSearchActivity> mActivity;

		MyHandler(HospitalSearchActivity activity) {
			mActivity = new WeakReference<HospitalSearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			HospitalSearchActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 20:
				theActivity.afterSearchHospital(msg.getData().getString("resultJsonStr"));
				break;
			case 3:// 网络错误
				// Hides the loading dialog and shows a short network error toast.
				theActivity.hideLoadingDialog();
				Toast.makeText(theActivity, "网络异常,请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}
}
