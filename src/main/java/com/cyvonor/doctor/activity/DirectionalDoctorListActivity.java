/*
 * Shows a doctor's directional-doctor list under two tabs: a paged, searchable pull-to-refresh
 * list and a one-shot list of doctors already invited. Each list is fetched on its own worker
 * thread, and the result JSON is handed to MyHandler on the main thread, which parses it into
 * detailList or exportList and refreshes the adapter. Tapping a doctor opens an invite dialog that
 * can either share a WeChat web page or open InviteContactActivity. pageNumber, totalPages,
 * isLoading and picUrls are shared between the worker threads and the handler callbacks.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorInviteAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInviteDoctor;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   医生列表
 */
public class DirectionalDoctorListActivity extends BaseActivity {
	/**
	 * Second-tab list that shows exportList; it is only made visible by refreshListView when
	 * currentPage is 1.
	 */
	@ViewInject(id = R.id.lv_exports)
	private ListView exportListView;
	
	@ViewInject(id = R.id.tv_title)
	private TextView pageTitleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(click = "click", id = R.id.tv_continue_search)
	private TextView continueSearchTV;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout menuLL;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	
	/**
	 * Search text from mSearchET; null until the first edit, and GetDoctorFriendsThread sends an
	 * empty string in that case.
	 */
	private String doctorName;
	private SharedPreferences sharedata;
	/**
	 * These three lists are indexed by tab number 0 and 1, so changeMenu can compare each index
	 * with currentPage.
	 */
	private List<RelativeLayout> radioList;
	private List<View> radioLineList;
	private List<TextView> menuTextList;
	/**
	 * 0 selects the searchable doctor list and 1 selects the invited list; the int default of 0
	 * makes the first tab active on start.
	 */
	private int currentPage;//page index
	/**
	 * Page count reported by the server in afterGetDataSuccess; pull-up stops requesting once
	 * pageNumber passes it.
	 */
	private int totalPages = 0;
	/**
	 * First and last visible row positions of the active list, re-read after each layout pass and
	 * after each list refresh.
	 */
	private int mStart, mEnd;
	private LruCacheImageLoaderPullView lruCacheImageLoader;
	/**
	 * Message codes dispatched by MyHandler.handleMessage; each worker thread ends by sending
	 * exactly one of them.
	 */
	private static final int FINISH_LOADING = 3;
	private static final int INIT_FLAG = 1;
	private static final int CLOSE_LOADING = 4;
	private static final int RECOMMEND_RESULT = 5;
	private static final int REFRESH_EXPORTS = 6;
	private static final int DOWNLOAD_PIC_SUCCESS = 7;
	private static final int DOWNLOAD_PIC_FAIL = 8;
	/**
	 * 1-based page index sent to the server; reset to 1 by search, cancel and pull-down.
	 */
	private int pageNumber = 1;
	private int pageSize;
	private String accountNo;
	private List<Doctor> detailList;
	/**
	 * Set to true in several places but not read in this file.
	 */
	private boolean mFirstIn;
	private DoctorInviteAdapter mAdapter;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	
	//邀请dialog
	private DialogInviteDoctor inviteDialog;
	private String shareUrl;
	private String content;
	private String title;
	private String picUrl;
	private String miniCodePicUrl;
	private IWXAPI weixinAPI;
	private Doctor doctor;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private String drugs;
	private Bitmap bmp;
	private TextWatcher watcher0;
	private DirectionalDoctorListActivity.MyHandler handler;
	/**
	 * Photo URLs gathered from both lists' responses; the first tab appends to it, while the
	 * invited tab clears and refills it.
	 */
	private List<String> picUrls = new ArrayList<String>();
	private Context context;
	/**
	 * Guards the first automatic load in onCreate; the worker threads reset it to false once the
	 * request returns or fails.
	 */
	private boolean isLoading;
	private List<Doctor> exportList ;
	private DoctorInviteAdapter exportAdapter;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directional_doctor_list);
		intent = getIntent();
		context = this;
		handler = new DirectionalDoctorListActivity.MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		
		radioList = new ArrayList<RelativeLayout>();
    	radioList.add(radio1);
    	radioList.add(radio2);
    	
    	menuTextList = new ArrayList<TextView>();
    	menuTextList.add(menuText1);
    	menuTextList.add(menuText2);
    	
    	radioLineList = new ArrayList<View>();
    	radioLineList.add(selectIV1);
    	radioLineList.add(selectIV2);

		// While the search box is focused the hint is emptied and the cancel button is shown; on
		// losing focus the default hint returns and both search buttons are hidden.
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {//获取焦点
					cancelSearchTV.setVisibility(View.VISIBLE);
					SpannableString ss = new SpannableString("");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);  // 14 指字体大小  true 指大小单位为sp ；false 为px
					ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					mSearchET.setHint(ss);
					
				} else {
					continueSearchTV.setVisibility(View.GONE);
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索医生姓名");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);  // 14 指字体大小  true 指大小单位为sp ；false 为px
					ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					mSearchET.setHint(ss);
				}
				
			}
		});
		// Only the IME search action is consumed, and it only hides the keyboard, because the text
		// watcher has already started the query.
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
		// Every edit restarts the search from page 1, so each typed character sends one request
		// with the current text as doctorName.
		watcher0 = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				continueSearchTV.setVisibility(View.VISIBLE);
				doctorName = mSearchET.getText().toString();
				pageNumber = 1;
				loadDoctorFriends();
			}
		};
		mSearchET.addTextChangedListener(watcher0);
	
		weixinAPI = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
		weixinAPI.registerApp("WX_APP_ID_PLACEHOLDER");
		// The broadcast dismisses the invite dialog after a WeChat send succeeds; it is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
	    filter.addAction("prescription_send_to_wx_success");//只有持有相同的action的接受者才能接收此广播  
	    wxReceiver = new PrescriptionSendByWXSuccessReceiver();  
	    registerReceiver(wxReceiver, filter);//注册receiver 
	    
	    // The logged-in doctor is stored as JSON under "doctor" plus the account number, e.g.
	    // account "abc" reads key "doctorabc"; if it is missing or fails to parse, doctor stays
	    // null and shareByWechat does nothing.
	    String doctorStr = sharedata.getString("doctor"+accountNo, "");
		if(!doctorStr.equals("")) {
			Gson gson= new Gson();
			try {
				doctor = gson.fromJson(doctorStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		
		lruCacheImageLoader = LruCacheImageLoaderPullView.getInstance(context);
		mFirstIn = true;
		pageNumber = 1;
		pageSize = 10;
		isLoading = false;
		
		mListView = this.findViewById(R.id.listview);
		detailList = new ArrayList<Doctor>();
		mAdapter = new DoctorInviteAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is shifted down by one to index detailList, e.g. a click at
				// position 3 reads element 2.
				if(detailList != null && detailList.size() > 0) {
					position = position - 1;
				}
				Doctor doctor = detailList.get(position);
				if(doctor != null) {
					showInviteDialog(doctor.getDoctorId()+"", doctor.getName(), doctor.getHospitalName(), doctor.getDepartmentName(), doctor.getProfessional());
				}
			}
		});
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Pull-down resets to page 1 and empties the list and picUrls before loading; pull-up
		// advances the page first.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				//下拉刷新
				pageNumber = 1;
				isLoading = true;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				picUrls.clear();
				loadDoctorFriends();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				//上拉加载
				Log.e("上拉加载","上拉加载");
				pageNumber++;
				// For example, with totalPages 3 and pageNumber now 4 nothing is requested, and
				// CLOSE_LOADING is posted after one second to end the pull animation.
				if(pageNumber <= totalPages) {
					isLoading = true;
					loadDoctorFriends();
				} else {
					Log.e("总大小", detailList.size()+"");
					mListView.postDelayed(new Runnable(){
					    public void run() {
					    	handler.sendEmptyMessage(CLOSE_LOADING);
					    }
					}, 1000);
				}
			}
		});
		//显示边际位置
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				showRowPic();
		}});
		mFirstIn = true;
		// currentPage is still 0 here, so the first branch runs and reads positions before the
		// first layout.
		if (currentPage == 0) {
			mStart = mListView.getRefreshableView().getFirstVisiblePosition();
			mEnd = mListView.getRefreshableView().getLastVisiblePosition();
		} else {
			mStart = exportListView.getFirstVisiblePosition();
			mEnd = exportListView.getLastVisiblePosition();
		}
		exportList = new ArrayList<Doctor>();
		exportAdapter = new DoctorInviteAdapter(context, exportList);
		exportListView.setAdapter(exportAdapter);
		exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Doctor doctor = exportList.get(position);
			}
		});
		// The first load runs only when the network is available, and it shows a loading dialog
		// that MyHandler hides on the reply.
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
			isLoading = true;
			showLoadingDialog("加载中");
			loadDoctorFriends();
		}
	}
	
	//转诊
	private void recommendDoctorToPatient(Doctor doctor) {
		Intent intent=new Intent();  
        intent.putExtra("toAccountNo", doctor.getAccountNo());  
        intent.putExtra("toDoctorName", doctor.getName());  
        setResult(RESULT_OK, intent);  
        finish();
	}
	
	/**
	 * Receives the "prescription_send_to_wx_success" action registered in onCreate.
	 */
	class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			inviteDialog.dismiss();
		}
	}
	private PrescriptionSendByWXSuccessReceiver wxReceiver;
	
	/**
	 * Dismisses the invite dialog and unregisters the receiver before the activity is destroyed;
	 * the field is nulled so the receiver is not unregistered twice.
	 */
	@Override
	protected void onDestroy() {
		if(inviteDialog != null) {
			inviteDialog.dismiss();
		}
		if(wxReceiver != null) {
			unregisterReceiver(wxReceiver);
			wxReceiver = null;
		}
		super.onDestroy();
	}
	/**显示邀请医生弹出框*/
	private void showInviteDialog(final String doctorId, String name, String hospitalName, String departmentName, String professional) {
		inviteDialog = new DialogInviteDoctor(context, name, hospitalName, departmentName, professional, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm:
					shareByWechat(doctorId);
					break;
				case R.id.rl_cancel://取消
					Intent intent = new Intent();
	        		intent.setClass(context, InviteContactActivity.class);
	        		intent.putExtra("initDoctorId", doctorId);
	        		intent.putExtra("opt", "inviteDoctor");
	        		startActivityForResult(intent, 12);
					break;
				default:
					break;
				}
			}
		});
		inviteDialog.show();
	}
	
	/**
	 * The share title and link come from the logged-in doctor, not the tapped one. The tapped
	 * doctor only supplies doctorId at the end of the link.
	 */
	private void shareByWechat(String doctorId) {
		if(this.doctor == null) {
			return;
		}
		title = this.doctor.getName() + "医生，邀请您开通慧诊掌上工作室!";
		content = "我正在使用慧诊掌上工作室，在这里可以方便的管理患者、沟通随诊、在线开方、送药到家。";
		if(doctor.getPic() != null && !doctor.getPic().equals("")) {
			picUrl = "https://image.clinic.example" + this.doctor.getPic();
		}
		if(doctor.getDoctorId() != null) {
			shareUrl = "https://m.clinic.example/idv2/"+ this.doctor.getAccountNo() + "/" + doctorId;
		}
		// When there is a photo it is downloaded first, and DOWNLOAD_PIC_SUCCESS or
		// DOWNLOAD_PIC_FAIL in MyHandler continues to shareWXsession; without a photo the share is
		// sent at once.
		if(picUrl != null && !picUrl.equals("")) {
			if(picUrl.indexOf("http") < 0) {
				picUrl = "https://image.clinic.example" + picUrl;
			}
			showLoadingDialog("处理中");
			new DownloadPicThread(picUrl).start();
		} else {
			shareWXsession();
		}
	}
	//分享到微信会话
	private void shareWXsession() {
		try {
			WXWebpageObject webpage = new WXWebpageObject();
		    webpage.webpageUrl = shareUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = content;
			// The bitmap is compressed to a thumbnail and then recycled.
			if(bmp != null) {
				showLoadingDialog("图片处理中");
				msg.thumbData = bitmap2Bytes2(bmp, 32);
				bmp.recycle();
				handler.sendEmptyMessage(CLOSE_LOADING);//关闭加载框
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			weixinAPI.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 将Bitmap 压缩成字节数组，尽量不大于指定的字节数
	 */
	private static byte[] bitmap2Bytes2(Bitmap bm, int i) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		int position = 100;
		while (baos.toByteArray().length > i && position != 10) {
			baos.reset();
			bm.compress(Bitmap.CompressFormat.JPEG, position, baos);
			position -= 10;
		}
		return baos.toByteArray();
	}
	/**
	 * Prefixes the type to the current time in milliseconds, e.g. "webpage" followed by the
	 * millisecond digits, so each request gets a distinct transaction id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	//记录列表可见区域范围
	private void showRowPic() {
		if(mStart == 0 && mEnd == 0) return;
		mStart = mListView.getRefreshableView().getFirstVisiblePosition();
		mEnd = mListView.getRefreshableView().getLastVisiblePosition();
	}
	//获取数据
	private void loadDoctorFriends() {
		new GetDoctorFriendsThread().start();
	}
	private void loadExports() {
		new loadExportsThread().start();
	}
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	/**
	 * Request code 12 is the InviteContactActivity launch from the invite dialog; an OK result
	 * closes that dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == 12) {
			inviteDialog.dismiss();
		}
	}

	/**
	 * Posts the current page and search name, then hands a non-null reply to the handler as
	 * INIT_FLAG. A null reply or an exception sends CLOSE_LOADING instead, which only ends the
	 * pull animation.
	 */
	private class GetDoctorFriendsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountType", "doctor");
				paramsMap.put("fromAccountNo", accountNo);
				paramsMap.put("pageNumber", pageNumber+"");
				paramsMap.put("pageSize", pageSize+"");
				
				String drugNameTmp = "";
				if (doctorName != null) {
					drugNameTmp = doctorName;
				}
				paramsMap.put("doctorName", drugNameTmp);
				
				String resultJsonStr =  WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDirectionalDoctors.action", paramsMap);
				// Cleared before the reply is checked, so a failed request also allows the next
				// load.
				isLoading = false;
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(INIT_FLAG);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			handler.sendEmptyMessage(CLOSE_LOADING);
			super.run();
		}
	}
	
	/**
	 * 转诊给患者
	 */
	private class recommendDoctorToPatientThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountNo", accountNo);
				String resultJsonStr =  WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/recommendDoctorToPatient.action", paramsMap);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(RECOMMEND_RESULT);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(CLOSE_LOADING);
			super.run();
		}
	} 
	/**
	 * Fetches the invited doctors in one unpaged request and sends the reply as REFRESH_EXPORTS,
	 * or CLOSE_LOADING on failure.
	 */
	private class loadExportsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountNo", accountNo);
				paramsMap.put("fromAccountType", "doctor");
				String resultJsonStr =  WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getInvitedDirectionalDoctors.action", paramsMap);
				isLoading = false;
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(REFRESH_EXPORTS);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			handler.sendEmptyMessage(CLOSE_LOADING);
			super.run();
		}
	} 
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a destroyed
	 * activity alive; once it is gone, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DirectionalDoctorListActivity> mActivity;

		MyHandler(DirectionalDoctorListActivity activity) {
			mActivity = new WeakReference<DirectionalDoctorListActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			DirectionalDoctorListActivity theActivity = mActivity.get();
			if(theActivity == null) return ;
			if(theActivity != null) {
				// Every message hides the loading dialog before its case runs, including the
				// CLOSE_LOADING and FINISH_LOADING cases.
				theActivity.hideLoadingDialog();
			}
			switch (msg.what) {
				case INIT_FLAG:
					theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
					break;
			    case REFRESH_EXPORTS:
			    	theActivity.afterGetExportSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case RECOMMEND_RESULT:
					theActivity.afterRecommendDoctor(msg.getData().getString("resultJsonStr"));
					break;
				case FINISH_LOADING:
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case CLOSE_LOADING:
					theActivity.closeLoadingRL();
					break;
				case DOWNLOAD_PIC_SUCCESS:
					theActivity.hideLoadingDialogNotDismiss();
					theActivity.shareWXsession();
					break;
				case DOWNLOAD_PIC_FAIL:
					theActivity.hideLoadingDialog();
					theActivity.downloadImgFail();
					break;
				default:
					break;
			}
		}
	}
	@Override
	public void hideLoadingDialogNotDismiss() {
		if (loadingDialog != null) {
			loadingDialog.hide();
		}
	}
	/**
	 * Clears picUrl so the share goes out without the photo; any bitmap already in bmp is still
	 * used.
	 */
	private void downloadImgFail() {
		picUrl = "";
		shareWXsession();
	}
	/**
	 * Opens the URL stream on this worker thread and decodes it into the shared bmp field; any
	 * exception is reported as DOWNLOAD_PIC_FAIL.
	 */
	private class DownloadPicThread extends Thread {
		private String url;
		public DownloadPicThread(String url) {
			this.url = url;
		}
		@Override
		public void run() {
			super.run();
			try {
				URL imgUrl = new URL(this.url);
				InputStream is = imgUrl.openStream();
				bmp = BitmapFactory.decodeStream(is);
				is.close();
				handler.sendEmptyMessage(DOWNLOAD_PIC_SUCCESS);
			} catch(Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(DOWNLOAD_PIC_FAIL);
			}
		}
	}
	/**
	 * Only an errorCode of "ACK" counts as success and shows a confirm dialog that closes the
	 * screen. A missing errorCode, bad JSON or any other code posts a "转诊失败" toast through
	 * FINISH_LOADING.
	 */
	private void afterRecommendDoctor(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr)) {return;}
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if(!Util.isEmpty(errorCode)&& errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, "转诊成功", "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.rl_confirm_btn) {// 确定
							forceDialog.dismiss();
							finish();
							setResult(RESULT_OK);
						}
					}
				});
				forceDialog.show();
				return;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage(FINISH_LOADING);
		Bundle bundle = msg.getData();
		bundle.putString("errorMsg", "转诊失败");
		handler.sendMessage(msg);
	}
	/**
	 * Needs errorCode "ACK": totalPages is updated if present, page 1 replaces the list, and later
	 * pages append to it. Any other code or a JSON error shows a "获取数据失败" toast instead.
	 */
	private void afterGetDataSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr)) {return;}
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if(!Util.isEmpty(errorCode)&& errorCode.equals("ACK")) {
				if (jsonObject.has("totalPages")) {
					totalPages = jsonObject.getInt("totalPages");
				}
				if(pageNumber == 1) {
					detailList.clear();
				}
				JSONArray exportsJSONArray = jsonObject.getJSONArray("doctors");
				if(exportsJSONArray != null && exportsJSONArray.length() > 0) {
					Doctor doctor;
					for (int i = 0; i < exportsJSONArray.length(); i++) {
						try {
							Gson gson= new Gson();
							// Each doctor is parsed with Gson and flagged with
							// setShowRewardPrice(1) before it is added.
							doctor = gson.fromJson(exportsJSONArray.getJSONObject(i).toString(), Doctor.class);
							doctor.setShowRewardPrice(1);
							detailList.add(doctor);
							String picUrl1 = doctor.getPic();
							// Relative photo paths get the image host prefixed, e.g. "/a.jpg"
							// becomes the host followed by "/a.jpg"; URLs that already contain
							// "http" are kept as they are.
							if(picUrl1 != null && picUrl1.indexOf("http") < 0) {
								picUrl1 = "https://image.clinic.example" + picUrl1;
							}
							picUrls.add(picUrl1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					mAdapter.notifyDataSetChanged();
				}
				// Runs even when the page held no doctors, so the pull-refresh animation still
				// ends.
				showListView();
				return;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage(FINISH_LOADING);
		Bundle bundle = msg.getData();
		bundle.putString("errorMsg", "获取数据失败");
		handler.sendMessage(msg);
	}
	/**
	 * Replaces exportList with the reply on "ACK", parsing doctors the same way as the first tab
	 * but without the reward flag, then redraws through refreshListView.
	 */
	private void afterGetExportSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr)) {return;}
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if(!Util.isEmpty(errorCode)&& errorCode.equals("ACK")) {
				// picUrls is cleared here even though the first tab also appends to it, so after
				// this call it holds only the invited doctors' URLs.
				exportList.clear();
				picUrls.clear();
				JSONArray exportsJSONArray = jsonObject.getJSONArray("doctors");
				if(exportsJSONArray != null && exportsJSONArray.length() > 0) {
					Doctor doctor;
					for (int i = 0; i < exportsJSONArray.length(); i++) {
						try {
							Gson gson= new Gson();
							doctor = gson.fromJson(exportsJSONArray.getJSONObject(i).toString(), Doctor.class);
							exportList.add(doctor);
							String picUrl1 = doctor.getPic();
							if(picUrl1 != null && picUrl1.indexOf("http") < 0) {
								picUrl1 = "https://image.clinic.example" + picUrl1;
							}
							picUrls.add(picUrl1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// exportList is filled by now, so refreshListView only notifies the adapter. If
				// the reply held no doctors, the list is empty and refreshListView fetches again.
				refreshListView();
				return;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage(FINISH_LOADING);
		Bundle bundle = msg.getData();
		bundle.putString("errorMsg", "获取数据失败");
		handler.sendMessage(msg);
	}
	/**
	 * Notifies the adapter, ends the pull-refresh state and records the new visible range, all
	 * under a lock on detailList.
	 */
	private void showListView() {
		synchronized (detailList) {
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			mFirstIn = true;
			mStart = mListView.getRefreshableView().getFirstVisiblePosition();
			mEnd = mListView.getRefreshableView().getLastVisiblePosition();	
		}
	}
	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Click target for the injected views; the tab buttons set currentPage and let changeMenu
	 * switch lists.
	 */
	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.rl_menu1:
				currentPage = 0;
				changeMenu();
				break;
			case R.id.rl_menu2:
				currentPage = 1;
				changeMenu();
				break;
			case R.id.tv_cancel_search:
				cancelSearch();
				break;
			case R.id.tv_continue_search:
				// Clearing the text fires watcher0, which reloads page 1 with an empty name.
				mSearchET.setText("");
				showLoadingDialog("加载中");
				break;
		}
	}
	/**
	 * Hides the keyboard, empties the query and drops focus, which also hides the search buttons
	 * through the focus listener, then reloads page 1 with no name filter.
	 */
	private void cancelSearch() {
		hideSoftKeyboard();
		mSearchET.setText("");
		doctorName = "";
		mSearchET.clearFocus();
		pageNumber = 1;
		loadDoctorFriends();
	}
	/**
	 * Colors the active tab's label and underline green and the others gray or transparent, then
	 * swaps the visible list.
	 */
	private void changeMenu() {
		int greenColor = getResources().getColor(R.color.green_default);
		int grayColor = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView tv = menuTextList.get(i);
			if (i == currentPage) {
				tv.setTextColor(greenColor);
			} else {
				tv.setTextColor(grayColor);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View sV = radioLineList.get(i);
			if (i == currentPage) {
				sV.setBackgroundColor(greenColor);
			} else {
				sV.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		refreshListView();
	}
	/**
	 * Shows the list for currentPage and fetches its data only when that list is empty; otherwise
	 * it redraws the data already held.
	 */
	private void refreshListView() {
		if (currentPage == 1) {//我邀请的医生
			mListView.setVisibility(View.GONE);
			exportListView.setVisibility(View.VISIBLE);
			if(exportList.size() <= 0) {
				loadExports();
			} else {
				exportAdapter.notifyDataSetChanged();
			}
		} else if (currentPage == 0) {//我的好医生
			exportListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			if(detailList.size() <= 0) {
				loadDoctorFriends();
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
