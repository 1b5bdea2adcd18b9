/*
 * Fetches the doctor's patient-education catalogs from the server and lists their names, and
 * tapping a row opens PatientEducationArticleActivity for that catalog. onCreate reads the login
 * name from the "data" preferences, binds RewardAdapter to articleList and calls loadCatalogs. The
 * reply arrives in onSuccess, which refills articleList and posts message 2 to MyHandler so the
 * list redraws, or posts message 3 carrying an error text that is shown as a toast. The group
 * extras read from the launching Intent are only passed on to the article screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.ArticleCatalog;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationCatalogActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(id = R.id.rl_sys_education)
	private RelativeLayout rlSysEducation;
	
	private ListView rewardsLV;
	private RewardAdapter adapter;	
	private Context context;
	/**
	 * The adapter holds this same list instance, so clearing or adding here followed by
	 * notifyDataSetChanged is how the rows change.
	 */
	private List<ArticleCatalog> articleList = new ArrayList<ArticleCatalog>();	
	private int totalPages = 0;
	private int myPageNumber = 1;
	private int refreshMode = 1; //1=下拉刷新，2=上拉加载
	private DialogSelect existDialog;
	private boolean isLoading;
	private MyHandler handler;
	private int totalCount;
	private int pageNumber;
	private int pageSize;
	
	private SharedPreferences sharedata;// 共享数据
	private String doctorAccountNo;
	private String groupType;
	private String groupNo;
	private String groupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_education_catalog);
		context = this;
		handler = new MyHandler(this);
		
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);//共享数据
		doctorAccountNo = sharedata.getString("loginname", "");//医生的登录名
		
		adapter = new RewardAdapter(articleList);
		rewardsLV = findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);
        rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
                try {
	                Intent intent = new Intent();			
	                // position indexes articleList directly, which works because the adapter shows
	                // this very list.
	                ArticleCatalog catalog = articleList.get(position);
					intent.setClass(context, PatientEducationArticleActivity.class);
					intent.putExtra("catalog", catalog);
					// The group extras are forwarded only when groupType is non-blank.
					if (UtilString.isNotBlank(groupType)) {
						intent.putExtra("groupNo", groupNo);
						intent.putExtra("groupType", groupType);
						intent.putExtra("groupName", groupName);	
					}	
					startActivityForResult(intent, 13);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();				
				}
            }
        });	        
        // These are read after the listener is set, but a row can only be tapped later, so the
        // listener sees them.
        groupType = this.getIntent().getStringExtra("groupType");//分组类型
        groupName = this.getIntent().getStringExtra("groupName");//分组名称
        groupNo = this.getIntent().getStringExtra("groupNo");//分组编号
        
        loadCatalogs();		
	}
	
	private void loadCatalogs() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", doctorAccountNo);
		params.put("fromAccountType", "doctor");
		// The reply comes back through this activity's CallBack methods, onSuccess or onFailure.
		WebRequestUtils.getInstance(this.getApplicationContext()).asynPost("https://m.clinic.example/gateway/getPatientEducationCatalogs.action", params, this);
	}

	public void click(View v) {
		switch (v.getId()) {

		case R.id.toback:
			finish();
			break;
	
		}
	}

	@Override
	public void onLoading(long count, long current) {
	}

	@Override
	public void onSuccess(final String url, String resultJson) {
		String msg = "";
		boolean isError = false;
		try {
			JSONObject resultJO = new JSONObject(resultJson);
			// getString throws JSONException when errorCode is absent, which leads to the
			// network-error text in the catch.
			String code = resultJO.getString("errorCode");
			// A reply for any other URL falls through with an empty msg and isError false, so the
			// generic failure toast is shown.
			if (TextUtils.equals(url, "https://m.clinic.example/gateway/getPatientEducationCatalogs.action")) {
				// isError stays false here so that the server's message is shown as a toast below.
				if (code == null || !code.equals("ACK")) {					
					isError = false;
					msg = resultJO.getString("message");
				} else {
					// The list is cleared only on ACK, so a rejected reply keeps the rows already
					// shown.
					articleList.clear();
					JSONArray dataArr = resultJO.getJSONArray("catalogs");
					// An empty array sets isError, which skips the toast, and no message is
					// posted.
					if (dataArr == null || dataArr.length() <= 0) {
						isError = true;
					} else {
						for (int i = 0; i < dataArr.length(); i++) {
							JSONObject ja = dataArr.getJSONObject(i);
							// Each entry is parsed on its own, so one that Gson rejects is skipped
							// while the rest are kept.
							try {
								Gson gson = new Gson();
								// 从string中得到ArticleCatalog对象
								ArticleCatalog catalog = gson.fromJson(ja.toString(), ArticleCatalog.class);
								articleList.add(catalog);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
						}
						// The return skips the error path below.
						handler.sendEmptyMessage(2);
						return;
					}
				}
			}
		} catch (JSONException e) {
			msg = "网络异常，请稍后再试";
			e.printStackTrace();
		}
		// Reached on a non-ACK code, a JSON error or an unmatched URL.
		if (!isError) {
				if (TextUtils.isEmpty(msg)) {
					msg = "请求失败，请稍后重试";
				}
            	Message message = handler
    					.obtainMessage(3);
            	message.getData().putString("errorMsg",msg);
    			handler.sendMessage(message);
			}
	}

	private void refreshListView() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * 适配器
	 */
	private class RewardAdapter extends BaseAdapter {

		/**
		 * context is set in onCreate before the adapter is built, so it is not null here.
		 */
		private LayoutInflater inflater = LayoutInflater.from(context);
		private List<ArticleCatalog> mList;

		RewardAdapter(List<ArticleCatalog> datas) {
			this.mList = datas;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (mList != null) {
				count = mList.size();
			}
			return count;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public ArticleCatalog getItem(int position) {
			return mList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ArticleCatalog information = mList.get(position);
			if (convertView == null) {
				// Rows show only the catalog name.
				convertView = inflater.inflate(R.layout.adapter_article_catalog,
						null);
			}

			TextView titleTV = convertView.findViewById(R.id.tv_title);
			titleTV.setText(information.getCatalogName());

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}

	static class MyHandler extends Handler {
		WeakReference<PatientEducationCatalogActivity> mActivity;

		MyHandler(PatientEducationCatalogActivity activity) {
			mActivity = new WeakReference<PatientEducationCatalogActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets a finished activity be collected while a message is still
			// queued, and such a message is dropped.
			PatientEducationCatalogActivity theActivity = mActivity.get();
			if(theActivity == null) {
				return;
			}
			// Every message hides the loading dialog, whatever its kind.
			theActivity.hideLoadingDialog();
			
			switch (msg.what) {
			case 1:
				Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				theActivity.refreshListView();
				break;
			case 3:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;	
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onFailure(String message) {
	}
	
}
