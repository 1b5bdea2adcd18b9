/*
 * Shows the doctor's history of sent patient-education items, notices and articles, in a
 * pull-to-refresh list with paging, and lets an item whose sending failed be returned to the
 * caller for re-editing. loadHistoryEducation posts the login name and myPageNumber. onSuccess
 * passes the raw reply to MyHandler as message 5, so afterLoadDataSuccess parses it inside
 * handleMessage and appends PatientEducation rows to articleList, the same list RewardAdapter
 * shows. Pulling down resets to page 1 and clears the list, while pulling up advances myPageNumber
 * and fetches only while the number does not pass totalPages from the last reply. Messages 2, 3
 * and 4 end the refresh indicator, and 3 also shows a toast.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.PatientEducation;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationHistoryActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	
	private PullToRefreshListView rewardsLV;
	private RewardAdapter adapter;	
	private Context context;
	/**
	 * Shared with RewardAdapter, so the screen changes only when notifyDataSetChanged follows a
	 * change here.
	 */
	private List<PatientEducation> articleList = new ArrayList<PatientEducation>();	
	/**
	 * This stays 0 until the first ACK reply, so a pull-up before then never sends a request.
	 */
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
	private String objectType = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_education_history);
		context = this;
		handler = new MyHandler(this);
		
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);//共享数据
		doctorAccountNo = sharedata.getString("loginname", "");//医生的登录名
		
		adapter = new RewardAdapter(articleList);
		this.rewardsLV = findViewById(R.id.lv_my_education);
		rewardsLV.setAdapter(adapter);
        //设置item点击事件  
		rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        @Override  
	        public void onItemClick(AdapterView<?> parent, View view, int position,  
	                long id) {  
	        }  
	    });
		
		// BOTH turns on the pull-down and pull-up gestures.
		rewardsLV.setMode(PullToRefreshBase.Mode.BOTH); //设置上拉或下拉刷新
		rewardsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is reset and the list cleared and redrawn before the request, because
				// afterLoadDataSuccess only appends.
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				articleList.clear();
				adapter.notifyDataSetChanged();
				loadHistoryEducation();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				// The number is raised before the check. Example: with totalPages 3 and
				// myPageNumber 3, a pull makes it 4, which fails the check, so no request is sent.
				++myPageNumber;
				refreshMode = 2;
				if(myPageNumber <= totalPages){
				   isLoading = true;
				   loadHistoryEducation();
				}else{
					   // With nothing to fetch, message 4 ends the pull-up indicator after one
					   // second.
					   rewardsLV.postDelayed(new Runnable() {
			                @Override
			                public void run() {
			                    // 刷新完成
			                    handler.sendEmptyMessage(4);
			                }
			            }, 1000);
				}
			}				
		});		
        
        loadHistoryEducation();
	}
	
	private void loadHistoryEducation() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", doctorAccountNo);
		params.put("fromAccountType", "doctor");
		// The page number is sent as a string.
		params.put("pageNumber", myPageNumber+"");
		WebRequestUtils.getInstance(this.getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorPatientEducations.action", params, this);
	}

	public void click(View v) {
		switch (v.getId()) {

		case R.id.toback:
			finish();
			break;
		// Opens the catalog screen when the view with id rl_sys_education is clicked.
		case R.id.rl_sys_education:
			Intent intent = new Intent();
			intent.setClass(context, PatientEducationCatalogActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onSuccess(final String url, String resultJson) {
		// The handler was created in onCreate, so afterLoadDataSuccess and its adapter updates run
		// on the main thread.
		Message message = handler
				.obtainMessage(5);
		message.getData().putString("resultJsonStr",resultJson);
		handler.sendMessage(message);
	}


	/**
	 * The outer catch discards any other exception, and then no message is posted.
	 */
	private void afterLoadDataSuccess(String resultJson){
		try {
			Log.e("pe--", resultJson);
			String msg = "";
			boolean isError = false;
			try {
				JSONObject resultJO = new JSONObject(resultJson);
				// A missing errorCode throws JSONException, which ends in the network-error toast.
				String code = resultJO.getString("errorCode");
				if (code == null || !code.equals("ACK")) {					
					isError = false;
					msg = resultJO.getString("message");
				} else {
					// This is read on every ACK reply, before the array, so the pull-up limit
					// follows the latest reply.
					totalPages = resultJO.getInt("totalPages");
					
					JSONArray dataArr = resultJO.getJSONArray("educations");
					// An empty page sets isError, which posts message 4: the indicator closes
					// without a toast.
					if (dataArr == null || dataArr.length() <= 0) {
						isError = true;
					} else {
						// objectType, remind, articleUrl, pic, status, doctorId and userJson are
						// read with getters that throw when the key is absent. That JSONException
						// is not caught per entry, so it ends the loop in the outer catch, and
						// entries added before it are kept.
						for (int i = 0; i < dataArr.length(); i++) {
							JSONObject ja = dataArr.getJSONObject(i);
							try {
								PatientEducation pe = new PatientEducation();
								pe.setObjectType(ja.getString("objectType"));
								pe.setRemind(ja.getString("remind"));
								pe.setArticleUrl(ja.getString("articleUrl"));
								pe.setPic(ja.getString("pic"));
								// title, articleId and sendDate may be missing and are then left
								// unset.
								if (ja.has("title"))
									pe.setTitle(ja.getString("title"));
								if (ja.has("articleId"))
									pe.setArticleId(ja.getLong("articleId"));
								if (ja.has("sendDate"))
									pe.setSendDate(ja.getString("sendDate"));
								pe.setStatus(ja.getInt("status"));
								pe.setDoctorId(ja.getLong("doctorId"));
								pe.setUserJson(ja.getJSONObject("userJson").toString());
								articleList.add(pe);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
						}
						// Message 2 then ends the refresh indicator and redraws again.
						adapter.notifyDataSetChanged();
						handler.sendEmptyMessage(2);
						return;
					}
				}

				if (isError) {
					handler.sendEmptyMessage(4);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Redraws so that any entries appended before the error are shown.
				adapter.notifyDataSetChanged();
				isError = false;
				msg = "网络异常，请稍后再试";
			}
			// Reached on a non-ACK code or a JSON error.
			if (!isError) {
				if (TextUtils.isEmpty(msg)) {
					msg = "请求失败，请稍后重试";
				}
				Message message = handler.obtainMessage(3);
				message.getData().putString("errorMsg", msg);
				handler.sendMessage(message);
			}
		} catch (Exception e) {
		}
	}

	private void closeLoading() {
		// Ends the pull-to-refresh indicator, whichever direction started it.
		rewardsLV.onRefreshComplete();
	}
	private void refreshListView() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * 适配器
	 */
	private class RewardAdapter extends BaseAdapter implements View.OnClickListener{

		private LayoutInflater inflater = LayoutInflater.from(context);
		private List<PatientEducation> mList;
		private ImageDownLoader mImageDownLoader;
		RewardAdapter(List<PatientEducation> datas) {
			this.mList = datas;
            mImageDownLoader = new ImageDownLoader(context);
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
		public PatientEducation getItem(int position) {
			return mList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final PatientEducation information = mList.get(position);
			// Views are recycled, and the ViewHolder cached in the tag saves repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_patient_education_history, null);		
			}
			viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null) {			
				viewHolder = new ViewHolder();
				viewHolder.usertypeTV = convertView.findViewById(R.id.tv_usertype);
				viewHolder.dateTV = convertView.findViewById(R.id.tv_date);
				viewHolder.objectNameTV = convertView.findViewById(R.id.tv_object_name);
				viewHolder.noticeTV = convertView.findViewById(R.id.tv_notice_content);
				viewHolder.remindTV = convertView.findViewById(R.id.tv_remind);
				viewHolder.articleTV = convertView.findViewById(R.id.tv_article_title);
				viewHolder.articleRL = convertView.findViewById(R.id.tv_article);
				viewHolder.resendTV = convertView.findViewById(R.id.tv_resend);
				// The layout's own text on tv_resend is captured once per inflated row, so a
				// recycled row can get it back.
				viewHolder.resendDefault = viewHolder.resendTV.getText().toString();
				viewHolder.picRL = convertView.findViewById(R.id.rl_upload_pic);
				viewHolder.picIV = convertView.findViewById(R.id.iv_icon);
				convertView.setTag(viewHolder);  
			}
			
			if (information != null) {
				try {
                    // Builds the recipient label. "all" gives all patients. "group" gives the
                    // first group's name plus "etc." "patient" gives the first patient's name plus
                    // "etc." Example: groups [{groupName: "A"}, ...] gives 指定分组（A等）. Any other
                    // type gives an empty label, and a blank userJson leaves the label as it was.
                    if (!UtilString.isBlank(information.getUserJson())) {
                        JSONObject send_ujson = new JSONObject(information.getUserJson());
                        String _type = send_ujson.getString("userType");
                        String user_type = "";
                        if (_type.equals("all")) {
                            user_type = "所有患者";
                        } else if (_type.equals("group")) {
							JSONArray groups_array = send_ujson.getJSONArray("groups");
							// An empty groups or patients array throws at index 0, which is caught
							// and leaves the label unchanged.
							String firstName = groups_array.getJSONObject(0).getString("groupName");
							user_type = "指定分组（" + firstName + "等）";
                        } else if (_type.equals("patient")){
							JSONArray patientArr = send_ujson.getJSONArray("patients");
							String patientName = patientArr.getJSONObject(0).getString("patientName");
							user_type = "指定患者（" + patientName + "等）";
                        }
                        viewHolder.usertypeTV.setText(user_type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

				// "notice" items show the remind text as the notice body, and every other type is
				// laid out as an article.
				if (information.getObjectType().equals("notice")) {
                    viewHolder.objectNameTV.setText("医生公告");
                    viewHolder.noticeTV.setText(information.getRemind());
                    viewHolder.noticeTV.setVisibility(View.VISIBLE);
					// Views are recycled, so each branch sets the visibility of noticeTV, remindTV
					// and articleRL.
					viewHolder.remindTV.setVisibility(View.GONE);
					viewHolder.articleRL.setVisibility(View.GONE);
				} else {
					viewHolder.objectNameTV.setText("患教文章");
					viewHolder.noticeTV.setVisibility(View.GONE);
					viewHolder.remindTV.setVisibility(View.VISIBLE);

					// A blank remind is shown as "无".
					String remindStr = information.getRemind();
					String remindDefault = "无";
					if(UtilString.isBlank(remindStr)) {
						remindStr = remindDefault;
					}
					viewHolder.remindTV.setText("医嘱内容:" +remindStr);

					viewHolder.articleRL.setVisibility(View.VISIBLE);
					String articleDefault = "无";
					// A null title is shown as "无".
					String articleTitle = information.getTitle();
					if(articleTitle  != null) {
						articleDefault = articleTitle;
					}
					viewHolder.articleTV.setText(articleDefault);
				}
				Log.e("pic==", "1");
                String defaultDate = "";
                // A null display date is shown as empty text.
                viewHolder.dateTV.setText(information.getSendDateDisplay() != null ? information.getSendDateDisplay() : defaultDate);
                // Status 1 sets the sending text; other statuses get back the text the row had
                // when it was inflated.
                if (information.getStatus().intValue() == 1) {
                    viewHolder.resendTV.setText("发送中");
                } else {
                    viewHolder.resendTV.setText(viewHolder.resendDefault);
                }
                // The tag carries the item to onClick, where the adapter itself is the listener.
                viewHolder.resendTV.setTag(information);
                viewHolder.resendTV.setOnClickListener(this);
				Log.e("pic==", information.getPic());
				// The picture area is shown only for a non-blank pic and is hidden otherwise.
				if (viewHolder.picRL != null) {
					if (UtilString.isNotBlank(information.getPic())) {
						viewHolder.picRL.setVisibility(View.VISIBLE);
						Log.e("pic==2","2");
						showPic(mImageDownLoader, viewHolder.picIV, information.getPic());
					} else {
						viewHolder.picRL.setVisibility(View.GONE);
					}
                }
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Only status 2 acts: the item and its objectType are returned as this activity's
			// RESULT_OK data, not started, and the screen closes. Other statuses do nothing.
			Object viewTag =v.getTag();
            if (viewTag != null && viewTag instanceof PatientEducation) {
                PatientEducation temp = (PatientEducation) viewTag;
                try {
                    if (temp.getStatus().intValue() == 2) { //发送失败的患教消息，重新编辑
                        Intent intent = new Intent();
                        intent.setClass(PatientEducationHistoryActivity.this, PatientEducationNewActivity.class);
                        intent.putExtra("patientEducation", temp); //重新编辑的消息
                        intent.putExtra("objectType", temp.getObjectType()); //重新编辑
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

        public class ViewHolder {
            TextView usertypeTV = null;
            TextView objectNameTV = null;
            TextView dateTV = null;
            TextView noticeTV = null;
            TextView remindTV = null;
            TextView articleTV = null;
            TextView resendTV = null;
            RelativeLayout articleRL = null;
			RelativeLayout picRL = null;
			ImageView picIV = null;
			String resendDefault = null;
        }
	}

	static class MyHandler extends Handler {
		WeakReference<PatientEducationHistoryActivity> mActivity;

		MyHandler(PatientEducationHistoryActivity activity) {
			mActivity = new WeakReference<PatientEducationHistoryActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets a finished activity be collected, and a queued message is
			// then dropped.
			PatientEducationHistoryActivity theActivity = mActivity.get();
			if(theActivity == null) {
				return;
			}
			// Every message hides the loading dialog, including message 5 before parsing.
			theActivity.hideLoadingDialog();
			
			switch (msg.what) {
			case 1:
				Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				theActivity.closeLoading();
				theActivity.refreshListView();
				break;
			case 3:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				theActivity.closeLoading();
				break;
			// Used for an empty page and for pull-up past the last page.
			case 4:
				theActivity.closeLoading();
				break;
			// Parses the reply that onSuccess passed along.
			case 5:
				theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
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

    private void showPic(ImageDownLoader downLoader, ImageView imageView, String url) {
        // The stored pic is first converted by parseAnanUrl. Glide then shows the placeholder,
        // loads a quarter-size thumbnail before the full image, and caches on disk.
        String purl = MyApplication.getInstance().parseAnanUrl(url);
        Glide.with(context).load(purl).thumbnail(0.25f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.nopic_default3x).into(imageView);
    }

	@Override
	public void onFailure(String message) {
		// Any network failure shows a fixed toast and ends the refresh indicator through message
		// 3.
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", "网络异常，请稍后再试");
		handler.sendMessage(msg);
	}

	@Override
	public void onLoading(long count, long current) {
	}
}
