/*
 * Lets a doctor search their own prescription and order records by patient name and open any
 * result in a detail screen. Typing in the search box stores a trimmed, upper-cased keyword and
 * starts a background GetHistoryThread that posts one page request. The JSON reply comes back to
 * the main thread through MyHandler, where afterLoadDataSuccess fills the shared detailList that
 * DetailAdapter renders. The isLoading and keywordPending flags keep requests from overlapping, so
 * a keyword typed during a request is searched once that request ends. Pull-down reloads page 1,
 * pull-up fetches the next page until totalPages is reached, and a detail screen returning
 * RESULT_OK closes this screen with the same result.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class PrescriptionSearchActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Taken from the last accepted response; pull-up requests only while pageNumber <= totalPages,
	 * so at 0, before any reply, pull-up never requests.
	 */
	private int totalPages=0;
	/**
	 * One-based page sent with each request; reset to 1 for a new keyword and for pull-down, and
	 * incremented by pull-up.
	 */
	private int pageNumber=1;
	private int pageSize;
	/**
	 * Type filter sent as the addByPatient parameter, also used to pick the empty-result text and
	 * the row layout; onCreate may change it from 0 to 4.
	 */
	private int addByPatient=0;

    /**
     * Set true on the main thread before a thread starts and cleared on the worker thread once the
     * post returns; firstLoading reads it to decide whether to start a request or defer.
     */
    private boolean isLoading;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout selectMenuLL;
    
    private boolean allLoaded;
    private String fromPage;
    
	private Context context;
    private Intent intent;
	private DetailAdapter mAdapter;
	private PrescribeDetailList prescriptionDetailList;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
    private List<PrescribeDetail> detailList;
    private ImageView backIV;
    
    private MyHandler handler;
    private SharedPreferences sharedata;
	
	private String accountNo;// 医生账号
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
	@ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;
	@ViewInject(id = R.id.search_edittext)
    private EditText searchEditText;
	@ViewInject(click = "click", id = R.id.iv_close)
    private ImageView closeIV;
	
	/**
	 * Trimmed, upper-cased search box text, read by the worker thread as the fullName parameter
	 * when it builds the request.
	 */
	private String searchKeyword ="";
	/**
	 * Set when a search is asked for while a request runs, and consumed by loadPendingKeyword
	 * after that request ends.
	 */
	private boolean keywordPending;

	/**
	 * This does nothing when there is no network. A keyword typed during a running request is
	 * searched once that request has finished.
	 */
	private void firstLoading(){
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			if(!isLoading){
				isLoading=true;
				new GetHistoryThread().start();
			}
			else {
				keywordPending=true;
			}
		}
	}

	/**
	 * Runs on the main thread after message 5 or 4, meaning a request has ended, and restarts from
	 * page 1 only if the current keyword is not blank, so clearing the box mid-request starts no
	 * new search.
	 */
	private void loadPendingKeyword(){
		if(keywordPending&&!isLoading){
			keywordPending=false;
			if(UtilString.isNotBlank(searchKeyword)){
				pageNumber=1;
				firstLoading();
			}
		}
	}
	private int currentPage=0;
	
	@Override
	public void onResume(){
		
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 27 is used for every detail screen started from a row; on RESULT_OK the returned
        // data is forwarded to this screen's caller and this screen closes.
        switch(requestCode){
	        case 27:
	            if (resultCode == RESULT_OK) {
	            	setResult(RESULT_OK, data);
	            	finish();
	            }
	            break;
        }
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_search);
        intent = getIntent();
        
        context = this;
        handler = new MyHandler(this);
        // 当前登录的医生账号
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty when no login name is stored; also used as the suffix of the key of the cached
		// doctor JSON.
		accountNo = sharedata.getString("loginname","");
        
        Doctor doctor=null;
		// For login name "abc" the key read is "doctorabc"; a missing entry gives "" and leaves
		// doctor null.
		String doctor_json = sharedata.getString("doctor"+accountNo,"");

		if(!doctor_json.equals("")){
			Gson gson=new Gson();
			try {
				doctor = gson.fromJson(doctor_json, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		
        // Stays 1 when there is no doctor, the JSON fails to parse, or the field is null, so in
        // those cases the search is limited to type 4.
        int closePrescription = 1;
        if (doctor!=null&&doctor.getClosePrescription()!=null) {
        	closePrescription = doctor.getClosePrescription();
		}
        
        // 关闭处方时只搜索医疗服务订单
        if (closePrescription==1&&addByPatient==0) {
			addByPatient=4;
		}
       
        pageNumber=1;
		pageSize=10;
        
		isLoading=false;
        
        mListView = this.findViewById(R.id.listview);
		backIV=this.findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		detailList = new ArrayList<PrescribeDetail>() ;
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View container, int position, long id) {
				// When the list has rows the tapped position is moved back by one for the header,
				// e.g. position 1 reads detailList index 0.
				int listItemIndex = position;
				
				// 列表有头部，位置需减一
				if (detailList!=null&&detailList.size()>0) {
					listItemIndex=position-1;
				}
				PrescribeDetail	detail=detailList.get(listItemIndex);

				if (detail!=null) {
					Prescription obj = new Prescription();
			        obj.setPatientAccountNo(detail.getPatientAccountNo());
			        obj.setDrugType(detail.getDrugType());
			        obj.setProcessingWay(detail.getProcessingWay());
			        obj.setFullname(detail.getPatientName());
			        obj.setMobile(detail.getMobile());
			        obj.setAge(detail.getAge());
			        obj.setAgeInfo(detail.getAgeInfo());
			        obj.setSex(detail.getSex());
			        obj.setUsage(detail.getUsage());
			        obj.setDosage(detail.getDosage());
			        obj.setPrescriptionName("");
			        obj.setInquiryFee((double) detail.getInquiryFee());
			        obj.setQty(detail.getQty());
			        obj.setMemo(detail.getMemo());
			        obj.setTakeMedicineTime(detail.getTakeMedicineTime());
			        obj.setDoctorAdvice(detail.getDoctorAdvice());
			        obj.setItems(detail.getItems());
			        obj.setDiagnosis(detail.getDiagnosis());
			        obj.setTotalPrice(detail.getTotalPrice());
			        obj.setCreatedOn(detail.getCreatedOn());
			        obj.setPrescriptionId(""+detail.getPrescriptionId());
			        obj.setOrderId(detail.getOrderId());
			        
			        obj.setExpressCompany(detail.getExpressCompany());
			        obj.setExpressNo(detail.getExpressNo());
			        obj.setOrderStatus(detail.getOrderStatus());
			        
					// Extras go onto the intent that started this screen, so the caller's extras
					// and those from earlier taps stay on it.
					intent.putExtra("prescription", obj);
					intent.putExtra("isFromAll", true);
					
						// The row's own type picks the target: 1 opens the patient-order detail, 4
						// opens the medical-service detail with orderNo ("" when null), and
						// anything else, including null mapped to 0, opens the history detail.
						Integer prescType =detail.getAddByPatient();
						
						if (prescType==null) {
							prescType=0;
						}
						
						if (prescType==1) {
				        	intent.setClass(PrescriptionSearchActivity.this, PrescribeByPatientDetailActivity.class);
				        	startActivityForResult(intent,27);
			    		}
						else if(prescType==4){
			    			intent.setClass(PrescriptionSearchActivity.this, MedicalServiceDetailActivity.class);
			    			String orderNo="";
			        		if (detail.getOrderNo()!=null) {
			        			orderNo=detail.getOrderNo();
							}
			        		
			        		intent.putExtra("orderNo", orderNo);
							startActivityForResult(intent,27);
			    		}
						else {
			    			intent.setClass(PrescriptionSearchActivity.this, PrescribeHistoryDetailActivity.class);
			    			startActivityForResult(intent,27);
			    		}
				}
			}

		});
		
		// Set a listener to be invoked when the list should be refreshed.
		// 设置刷新监听器
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always restarts at page 1 and clears the rows at once, without
				// checking isLoading.
				pageNumber=1;
				isLoading=true;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				new GetHistoryThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载","上拉加载");
				// The page is advanced before the check, e.g. with totalPages 3 and pageNumber 3
				// it becomes 4, no request is sent, and message 4 closes the indicator after one
				// second.
				pageNumber++;
				if (pageNumber<=totalPages) {

					isLoading=true;
					
					new GetHistoryThread().start();
				}else {
					Log.e("总大小", ""+detailList.size());
					
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 结束刷新
							handler.sendEmptyMessage(4);
						}

					}, 1000);
					
				}
			}
		});
		
		openKeyboard(handler,300);
        initSearchView();
	}

	/**
	 * Reached through message 2 when an accepted reply carries no rows, on any page; the text
	 * shown follows the current addByPatient filter.
	 */
	private void showEmptyRL(){
		mListView.onRefreshComplete();
		hideLoadingDialog();
		mAdapter.notifyDataSetChanged();
		
		if (addByPatient==1) {
			emptyTV.setText("未搜索到优选订单");
		}
		else if (addByPatient==4) {
			emptyTV.setText("未搜索到医疗服务订单");
		}
		else {
			emptyTV.setText("未搜索到患者处方");
		}
		
		emptyRL.setVisibility(View.VISIBLE);

	}
	private void showListView(){
		hideLoadingDialog();
		// Locks the same list that afterLoadDataSuccess locks while it appends rows.
		synchronized (detailList) {
			emptyRL.setVisibility(View.GONE);
			
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Runs on the main thread for message 5; only errorCode "ACK" is acted on, and any other reply
	 * or parse error only prints a stack trace and leaves rows and refresh state as they are.
	 */
	private void afterLoadDataSuccess(String result) {
    	Log.e("收到明细列表",result);
        try {
        	Gson gson = new Gson();
            prescriptionDetailList = gson.fromJson(result, PrescribeDetailList.class);
				
            if (prescriptionDetailList != null
                    && prescriptionDetailList.getErrorCode() != null
                    && prescriptionDetailList.getErrorCode().equals("ACK")) {
            	
            	// Page 1 replaces the rows and later pages append to them.
            	if (pageNumber==1) {
					detailList.clear();
				}
            	
            	// Kept from every accepted reply, so later pull-ups compare against the latest
            	// count.
            	totalPages=prescriptionDetailList.getTotalPages();
            	List<PrescribeDetail> datas=prescriptionDetailList.getPatientPrescription();
            	
            	if (datas!=null&&datas.size()>0) {
            		synchronized (detailList) {

                    	detailList.addAll(datas);
                    	mAdapter.notifyDataSetChanged();
                    	// 显示列表
                    	handler.sendEmptyMessage(1);
					}
				}
            	else {
            		// 显示空结果
					handler.sendEmptyMessage(2);
				}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	/**
	 * Reads pageNumber, pageSize, addByPatient and searchKeyword when run executes, not when the
	 * thread is created, and posts them synchronously as form parameters.
	 */
	private class GetHistoryThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", accountNo);
				params.put("pageNumber", ""+pageNumber);
				params.put("pageSize", ""+pageSize);
				params.put("addByPatient", addByPatient+"");
				params.put("fullName", searchKeyword!=null?searchKeyword:"");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDoctorPatientPrescriptions.action",params);
				// Cleared before the reply reaches the main thread, so a keyword typed in that gap
				// starts a new request at once instead of being deferred.
				isLoading=false;
				// A non-null reply travels in message 5 under "resultJsonStr"; a null reply or an
				// exception falls through to message 4, which only ends the refresh state and
				// checks for a deferred keyword.
				if (result!=null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				isLoading=false;
			}
			handler.sendEmptyMessage(4);
			// The thread was made without a Runnable, so Thread.run here does nothing more.
			super.run();
		}

	}
	/**
	 * 结束下拉/上拉刷新状态
	 */
	private void closeLoadingRL(){
		mListView.onRefreshComplete();
	}
	/**
	 * Created on the main thread in onCreate, so messages are handled there; codes are 5 reply
	 * JSON, 1 show list, 2 show empty view, 4 end refresh.
	 */
	static class MyHandler extends Handler {

        WeakReference<PrescriptionSearchActivity> mActivity;
        MyHandler(PrescriptionSearchActivity activity) {
        	// 弱引用，避免handler持有Activity
            mActivity = new WeakReference<PrescriptionSearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescriptionSearchActivity theActivity = mActivity.get();
            // Once the activity has been collected, incoming messages are dropped.
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
            case 5:
            	theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
            	theActivity.loadPendingKeyword();
            	break;
            case 2:
            	theActivity.showEmptyRL();
            	break;
            case 1:
            	theActivity.showListView();
            	break;
            case 4:
            	theActivity.closeLoadingRL();
            	theActivity.loadPendingKeyword();
            	break;
            }
        }
    }
	/**
	 * Holds the same list object as detailList, so any clear or add on detailList followed by
	 * notifyDataSetChanged changes what is shown.
	 */
	private class DetailAdapter extends BaseAdapter {

		private List<PrescribeDetail> balanceList;

	    private LayoutInflater inflater;

		DetailAdapter(Context context, List<PrescribeDetail> list) {
			this.inflater = LayoutInflater.from(context);
			balanceList = list;
		}
		@Override
		public int getCount() {
			if(balanceList!=null)
			return balanceList.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		class ViewHolder {
			TextView date;
			TextView fullName;
			TextView amount;
			TextView result;
			TextView type;
			TextView orderStatusTV;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			// Rows are inflated once and reused; the holder kept in the view's tag saves repeated
			// lookups.
			if (convertView == null) {
				view = inflater.inflate(R.layout.adapter_prescribe_history, null);
				holder = new ViewHolder();
				holder.date = (TextView) view.findViewById(R.id.date_tv);
				holder.fullName = view.findViewById(R.id.result_tv);
				holder.type = view.findViewById(R.id.type_tv);
				holder.amount = view.findViewById(R.id.amount_tv);
				holder.result = (TextView) view.findViewById(R.id.diagious_tv);
				holder.orderStatusTV = view.findViewById(R.id.order_status_tv);
				// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			PrescribeDetail detail = balanceList.get(position);
			if (detail!=null) {
				// Shows only the text before the first space of createdOn; a value with no space
				// is shown whole.
				String createdOn=detail.getCreatedOn();
				String date="";
				if(createdOn.contains(" ")){
					date= createdOn.substring(0, createdOn.indexOf(" "));
				}
				else{
					date= createdOn;
				}
				holder.date.setText(date);
				holder.fullName.setText(detail.getPatientName());
				String drugTypeName=detail.getDrugTypeName();
				// Checks the activity's filter, not the row's type; under filter 0 the row shows
				// the diagnosis, and types ZY and KLJ add the quantity, e.g. qty 3 adds "(3剂)".
				if (addByPatient==0) {
					if (detail.getDrugType().equals("ZY")||detail.getDrugType().equals("KLJ")) {
						drugTypeName+="("+detail.getQty()+"剂)";
					}
					holder.result.setText("诊断："+detail.getDiagnosis());
					holder.type.setText(drugTypeName);
				}
				else {
					holder.result.setText("");
					// When both the item description and the item list are present, the first drug
					// name is shown, and with 3 items it becomes that name followed by "等3种产品".
					if (detail!=null&&detail.getDrugItemsDesc()!=null&&detail.getItems()!=null) {
						drugTypeName=detail.getItems().get(0).getDrugName();
						
						if (detail.getItems().size()>1) {
							drugTypeName+="等"+detail.getItems().size()+"种产品";
						}
					}
					holder.type.setText(drugTypeName);
					
					// This local hides the activity field; for rows of type 4 the memo, or "",
					// takes the diagnosis line.
					Integer addByPatient = detail.getAddByPatient();
					if (addByPatient!=null&&addByPatient==4) {
						holder.result.setText(detail.getMemo()!=null?detail.getMemo():"");
					}
				}
				
				holder.amount.setText("¥"+detail.getTotalPrice());

				String orderStatus=detail.getOrderStatus();
				// A null status becomes "" and so falls to the orange branch.
				if (orderStatus==null) {
					orderStatus="";
				}
				// 已取消和未付款为灰色
				if (orderStatus.equals("cancel")||orderStatus.equals("unpay")) {
					holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.gray2));
				}
				// 已付款或已消费为绿色，其余为橙色
				else if (orderStatus.equals("paid")||orderStatus.equals("consume")) {
					holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
				}
				else {
					holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
				}
				holder.orderStatusTV.setText(detail.getDisplayStatusName()!=null?detail.getDisplayStatusName():"");
				
			}
			return view;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}
	/**
	 * Named by the click attribute of the view annotations; it acts only for iv_close, and the
	 * cancel text has its own listener set in initSearchView.
	 */
	public void click(View view) {
        switch (view.getId()) {
        case R.id.iv_close:
            cancelSearch();
            break;
        }
    }
	/**
	 * Clears the rows and asks for page 1 through firstLoading, so nothing is requested without a
	 * network.
	 */
	private void loadByPage(){
		detailList.clear();
		mAdapter.notifyDataSetChanged();
		pageNumber = 1;
		firstLoading();
	}
	/**
     * 初始化搜索框, 输入框监听
     */
    private TextWatcher watcher0;
    private void initSearchView() {
        watcher0 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	// A blank keyword sends message 4 and hides the close icon; otherwise page 1 is
            	// requested or deferred by firstLoading.
            	searchKeyword=s.toString().trim().toUpperCase();

            	if (!UtilString.isNotBlank(searchKeyword)||searchKeyword.length()<1) {
            		handler.sendEmptyMessage(4);
                    closeIV.setVisibility(View.INVISIBLE);
				}
            	else {
            		pageNumber=1;
            		firstLoading();
                    closeIV.setVisibility(View.VISIBLE);
				}
            }
        };
        searchEditText
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The hint is empty while the box has focus and reads "搜索" at 14dp
                        // otherwise.
                        if (hasFocus) {// 获得焦点
                            SpannableString spannableString = new SpannableString(
                                    "");
                            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
                                    14, true);
                            spannableString.setSpan(absoluteSizeSpan, 0,
                                    spannableString.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            searchEditText.setHint(spannableString);
                        } else {
                            SpannableString spannableString = new SpannableString(
                                    "搜索");
                            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(
                                    14, true);
                            spannableString.setSpan(absoluteSizeSpan, 0,
                                    spannableString.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            searchEditText.setHint(spannableString);
                        }
                    }
                });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // The search key only hides the keyboard, since typing has already started the
                // search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(watcher0);

        cancelSearchTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	cancelSearch();
            }
        });
    }
    
    private void cancelSearch(){
    	
    	// Clearing the text fires the watcher, which stores a blank keyword and sends message 4;
    	// the rows are then emptied here without a new request.
    	searchEditText.setText("");
    	searchKeyword="";
    	detailList.clear();
    	mAdapter.notifyDataSetChanged();
    	

    	emptyRL.setVisibility(View.GONE);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView()
                .getWindowToken(), 0);
    }
}
