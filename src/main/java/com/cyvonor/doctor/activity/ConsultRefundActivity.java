/*
 * Lets a doctor pick one paid order for a patient and refund it, with one tab for consult orders
 * and one for service orders. Each tab fills its own pull-to-refresh list from a background thread
 * that posts the raw JSON back through MyHandler, and every list update, selection and refund
 * result then runs on the main thread. Tapping a row's check area sends a message carrying the row
 * position, and the handler stores that row's id, date and type in the activity fields. The refund
 * button reads those fields and asks for confirmation before posting the refund. After a
 * successful refund the selection is cleared and the current tab reloads.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.OrderAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Order;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

/**
 * 咨询及服务订单退费
 */
public class ConsultRefundActivity extends BaseActivity implements OnClickListener {
	@ViewInject(id = R.id.tv_title)
	private TextView pageTitleTV;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	/**
	 * Page count of the service list, taken from each service-list response; pull-up loading stops
	 * once pageNumber goes past it.
	 */
	private int totalPages = 0;
	/**
	 * One-based page of the service list to request next; reset to 1 on pull-down and whenever the
	 * service tab loads.
	 */
	private int pageNumber = 1;
	private int pageSize;
	private Context context;

	private ImageView backIV;
	private DetailAdapter mAdapter;
	private List<PrescribeDetail> detailList;
	private String fromPage;

	private String accountNo;
	private String patientAccountNo;
	private PrescribeDetailList prescriptionDetailList;
	private MyHandler handler;
	/**
	 * Set before a service-list request starts and cleared by the thread once it has a response or
	 * fails; firstLoading will not start a second request while it is set.
	 */
	private boolean isLoading;
	private boolean allLoaded;
	
	private DialogSelect existDialog;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(click = "click",id = R.id.rl_menu1)
	private RelativeLayout radio1;//咨询订单
	@ViewInject(click = "click",id = R.id.rl_menu2)
	private RelativeLayout radio2;//服务订单
	/**
	 * Indexed by currentPage, like menuTextList and radioLineList, so index 0 is the consult tab
	 * and index 1 the service tab.
	 */
	private List<RelativeLayout> radioList;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	private List<TextView> menuTextList;
	
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout selectMenuLL;
	private List<View> radioLineList;
	
	@ViewInject(id = R.id.lv_order)
	private PullToRefreshListView orderLV;
	@ViewInject(id = R.id.rl_order)
	private RelativeLayout orderRL;
	private List<Order> orderList;
	private OrderAdapter orderAdapter;
	@ViewInject(click = "click",id = R.id.rl_search)
	private RelativeLayout searchRL;
	/**
	 * Sent to the server with the service-list request and also picks the row text format in
	 * DetailAdapter; opening the service tab sets it to 4.
	 */
	private int addByPatient = 0;
	private Intent intent;
	private SharedPreferences sharedata;
	/**
	 * Active tab: 0 shows the consult order list, 1 shows the service list.
	 */
	private int currentPage = 0;

	@ViewInject(id = R.id.rl_pre)
	private RelativeLayout preRL;
	@ViewInject(id = R.id.tv_refund_price)
	private TextView refundPriceTV;
	@ViewInject(click = "click",id = R.id.tv_refund_opt)
	private TextView refundOptTV;
	private String orderType;
	/**
	 * Id of the selected order, shared by both tabs; blank means nothing is selected, and the
	 * refund action is then refused.
	 */
	private String orderId = null;
	private String orderDate;
	private String orderTypeName;
	private String orderPrice;
	/**
	 * Read from the cached doctor profile and set to 0 when the profile has no value.
	 */
	private Integer privateClinic = 0;

	/**
	 * Page count and current page of the order list, both overwritten from each order-list
	 * response.
	 */
	private int orderTotalPages = 0;
	private int orderPageNumber = 1;
	private DialogMsgOpt forceDialog;
	private String startDate;
	
	/**
	 * Reads the login name and intent extras, builds the two lists with their refresh listeners,
	 * and opens the consult tab. The handler is created before any thread can start, because every
	 * thread reports back through it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_refund);
		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
		// The doctor profile used below is cached in these preferences under "doctor" plus the
		// login name, as JSON.
		sharedata =	context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		
		addByPatient = intent.getIntExtra("addByPatient", 0);
		fromPage = intent.getStringExtra("fromPage");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		
		radioList = new ArrayList<>();
		radioList.add(radio1);
		radioList.add(radio2);
		
		menuTextList = new ArrayList<>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		
		radioLineList = new ArrayList<>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		
		String doctorStr = sharedata.getString("doctor" + accountNo,"");
		Doctor doctor = null;
		if (!doctorStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorStr, Doctor.class);
				privateClinic = doctor.getPrivateClinic();
				if (privateClinic == null) {
					privateClinic = 0;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}	
		}
		
		Integer closePrescription = 0;
		
		if (doctor != null && doctor.getClosePrescription() != null) {
			closePrescription = doctor.getClosePrescription();
			
		}
		
				// Service paging starts at page 1 with ten rows per page.
				pageNumber = 1;
				pageSize = 10;
				isLoading = false;
		
		backIV = findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		
		mListView = findViewById(R.id.listview);
		detailList = new ArrayList<PrescribeDetail>();
		mAdapter = new DetailAdapter(context,detailList);
		mListView.setAdapter(mAdapter);
		
		// Adjusts the tapped position by one whenever the list has rows, so the index lines up
		// with detailList.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				if (detailList != null && detailList.size() > 0) {
					pos = pos -1;
				}
				PrescribeDetail pDetail = detailList.get(pos);
			}
		});
		
		
		
		// BOTH allows pull-down to reload from page 1 and pull-up to fetch the next page.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down empties the list right away, so old rows are not shown while page 1
				// loads.
				pageNumber = 1;
				isLoading = true;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				new GetHistoryThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				pageNumber++;
				// Example: with totalPages 3, a pull-up on page 3 makes pageNumber 4. No request
				// is sent; after one second message 4 ends the refresh spinner.
				if (pageNumber <= totalPages) {
					isLoading = true;
					new GetHistoryThread().start();
				} else {
					Log.e("总大小", detailList.size()+"");
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});
		
		
		//订单列表
		orderList = new ArrayList<Order>();
		// OrderAdapter gets the handler, so it can post messages back to this activity.
		orderAdapter = new OrderAdapter(context, orderList, handler,true);
		orderLV.setAdapter(orderAdapter);
		
		orderLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				if (orderList != null && orderList.size() > 0) {
					pos = pos -1;
				}
			}
		});
		
		orderLV.setMode(Mode.BOTH);
		orderLV.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Same paging scheme as the service list, but the page values come back from the
				// server in afterLoadOrderSuccess.
				orderPageNumber = 1;
				orderList.clear();
				orderAdapter.notifyDataSetChanged();
				new GetOrderThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				orderPageNumber++;
				if (orderPageNumber <= orderTotalPages) {
					new GetOrderThread().start();
				} else {
					Log.e("总大小", orderList.size()+"");
					orderLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(7);
						}
					}, 1000);
				}
			}
		});
		
		// Opens on the consult tab; currentPage is still 0, so loadByPage loads the order list.
		orderType = "consult";
		loadByPage();
		
		initBigFontViews();
		displayBigFont(true);
	}
	
	/**
	 * Rebuilds viewVOList with the two tab labels, each given the values 18 and 15, before
	 * displayBigFont(true) runs in onCreate.
	 */
	private void initBigFontViews() {
		viewVOList.clear();
		genViewVO(R.id.tv_menu_text1, 18.0F, 15.0F);
		genViewVO(R.id.tv_menu_text2, 18.0F, 15.0F);
	}
	
	private void loadingOrder() {
		new GetOrderThread().start();
	}
	
	/**
	 * Starts a service-list request only when the network is available and no request is already
	 * running; otherwise it does nothing.
	 */
	private void firstLoading() {
		//检查网络状态
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			if (!isLoading) {
				isLoading = true;
				new GetHistoryThread().start();
			}
		}
		
		
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only request code 27 with RESULT_OK is handled. It passes the returned data on to this
	 * activity's caller and closes the page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 27
				&& resultCode == RESULT_OK) {
			
			setResult(RESULT_OK, data);
			finish();
			
		}
	}

	

	/**
	 * Runs for message 2, sent when a service page came back with no rows. It ends the refresh and
	 * shows the empty panel only if the list has no rows at all.
	 */
	private void showEmptyRL() {
		mListView.onRefreshComplete();
		hideLoadingDialog();
		if (detailList.size() == 0) {
			emptyTV.setText("暂无服务订单");
			emptyRL.setVisibility(View.VISIBLE);
		} else {
			emptyRL.setVisibility(View.GONE);
		}
	}
	/**
	 * 刷新列表
	 */
	private void showListView() {
		hideLoadingDialog();
		// Lock on the same list object that afterLoadDataSuccess holds while it appends rows.
		synchronized (detailList) {
			emptyRL.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
		
	}
	
	/**
	 * Caches one service row's views in the row's tag, so a reused row skips the findViewById
	 * calls.
	 */
	class ViewHolder {
		TextView fullName;	
		TextView date;
		TextView amount;
		
		TextView type;
		TextView result;
		TextView orderStatusTV;
		RelativeLayout orderCheckedRL;
		ImageView orderCheckedIV;
	}
	
	/**
	 * Shows the shared detailList directly. Rows are added or cleared by the activity, and the
	 * adapter only needs notifyDataSetChanged afterwards.
	 */
	private class DetailAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private List<PrescribeDetail> balanceList;

		DetailAdapter(Context context,List<PrescribeDetail> balanceList){
			this.inflater = LayoutInflater.from(context);
			this.balanceList = balanceList;
		}
		@Override
		public int getCount(){
			return balanceList != null? balanceList.size() : 0;
		}

		@Override
		public Object getItem(int position){
			return null;
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		/**
		 * Inflates or reuses a row, then fills date, patient, drug text, amount, status colour and
		 * the check icon from the PrescribeDetail at that position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){

			ViewHolder holder;

			if(convertView == null){
				convertView = this.inflater.inflate(R.layout.adapter_prescribe_history, null);
				holder = new ViewHolder();
				holder.date = (TextView)convertView.findViewById(R.id.date_tv);
				holder.fullName = convertView.findViewById(R.id.result_tv);
				holder.type = convertView.findViewById(R.id.type_tv);
				holder.amount = convertView.findViewById(R.id.amount_tv);
				holder.result = convertView.findViewById(R.id.diagious_tv);
				holder.orderStatusTV = convertView.findViewById(R.id.order_status_tv);
				holder.orderCheckedRL = convertView.findViewById(R.id.rl_checked_order);
				holder.orderCheckedIV = convertView.findViewById(R.id.check_icon_iv2);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			
			final PrescribeDetail pDetail = balanceList.get(position);

			if (pDetail != null) {
				String date = pDetail.getCreatedOn();
				// Keeps only the text before the first space, so a date followed by a time shows
				// just the date.
				if (date.contains(" ")) {
					date = date.substring(0, date.indexOf(" "));
				}
				holder.date.setText(date);
				holder.fullName.setText(pDetail.getPatientName());
				String drugDesc = pDetail.getDrugTypeName();
				// For addByPatient 0, drug types ZY and KLJ show a quantity, for example type
				// name, "：", qty 5 and "剂". Other types show the first item's drug name, with "等"
				// added when there are two or more items.
				if (addByPatient == 0) {
					
					if (pDetail.getDrugType().equals("ZY") || pDetail.getDrugType().equals("KLJ")) {
						drugDesc = drugDesc + "：" + pDetail.getQty() + "剂";
					} else {
						if (pDetail.getItems() != null && pDetail.getItems().size() > 0) {
							drugDesc = drugDesc + "：" + pDetail.getItems().get(0).getDrugName();
							if (pDetail.getItems().size() > 1) {
								drugDesc = drugDesc + "等";
							}
						}
					}
					holder.result.setText("诊断：" + pDetail.getDiagnosis());
					holder.type.setText(drugDesc);
				} else {
					// For other addByPatient values the diagnosis line is blank. For a row with
					// three items the drug text becomes the first name plus "等3种产品", but only when
					// getDrugItemsDesc is not null.
					holder.result.setText("");
					if (pDetail.getDrugItemsDesc() != null) {	
						if (pDetail.getItems() != null && pDetail.getItems().size() > 0) {
							drugDesc = pDetail.getItems().get(0).getDrugName();
							if (pDetail.getItems().size() > 1) {
								drugDesc = drugDesc + "等" + pDetail.getItems().size() + "种产品";
							}
						}
						
					} 
					holder.type.setText(drugDesc);
					// 4 is the value set when the service tab opens, and it shows the row memo in
					// the diagnosis line instead.
					if (addByPatient == 4) {
						holder.result.setText(pDetail.getMemo() != null ? pDetail.getMemo() : "");
					} 
				}
				holder.amount.setText("¥" + pDetail.getTotalPrice());
				
				
				String status = pDetail.getOrderStatus();
				if (status == null) {
					status = "";
				}
				// A null status is treated as empty text. "paid" shows red, "consume" shows green,
				// and anything else shows black.
				if (status.equals("paid")) {
					holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
				} else if (status.equals("consume")) {
					holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
				} else {
					holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.menu_black));
				}
				holder.orderStatusTV.setText(pDetail.getDisplayStatusName() != null ? pDetail.getDisplayStatusName() : "");

				holder.orderCheckedRL.setVisibility(View.VISIBLE);
				// The check icon follows the row's selected flag, which clickPreItem sets to "Y"
				// for one row and to empty text for all the others.
				if (pDetail.getSelected() != null && pDetail.getSelected().equals("Y")) {
					holder.orderCheckedIV.setImageResource(R.drawable.icon_gou3x);
				} else {
					holder.orderCheckedIV.setImageResource(R.drawable.icon_cycle_white);
				}
				// The click is not handled here. Message 30 carries the row position to
				// clickPreItem on the handler.
				holder.orderCheckedRL.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Message msg = handler.obtainMessage(30);
						msg.getData().putInt("position", position);
						handler.sendMessage(msg);
					}
				});
				
				// Larger point sizes are used only when the big-font flag stored for this login
				// name equals 1.
				if (sharedata.getInt("show_big_font_"+accountNo,0) == 1) {
					holder.fullName.setTextSize(TypedValue.COMPLEX_UNIT_PT,18.0F);
					holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PT,16.0F);
					holder.orderStatusTV.setTextSize(TypedValue.COMPLEX_UNIT_PT,16.0F);
					
					holder.amount.setTextSize(TypedValue.COMPLEX_UNIT_PT,16.0F);
					holder.result.setTextSize(TypedValue.COMPLEX_UNIT_PT,16.0F);
					holder.type.setTextSize(TypedValue.COMPLEX_UNIT_PT,16.0F);
				}
			}	
			return convertView;
		}
	}

	/**
	 * Holds the activity through a WeakReference. Messages that arrive after the activity has been
	 * collected are ignored.
	 */
	static class MyHandler extends Handler{
		WeakReference<ConsultRefundActivity> mActivity;

		MyHandler(ConsultRefundActivity activity){
			mActivity = new WeakReference<ConsultRefundActivity>(activity);
		}

		@Override

		public void handleMessage(Message msg){
			ConsultRefundActivity theActivity = mActivity.get();
			if(theActivity == null){
				return;
			}
			// Every message hides the loading dialog first, so the "处理中" dialog from a refund
			// closes whatever the outcome.
			theActivity.hideLoadingDialog();
			// 5 and 6 carry list JSON, 8 carries refund JSON, 1, 2, 4 and 7 end refreshes or show
			// lists, 3 and 99 show toasts, and 30 and 31 carry a selected row position.
			switch(msg.what){
			case 1:

				theActivity.showListView();

				break;
			case 2:

				theActivity.showEmptyRL();

				break;
			case 3:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				theActivity.closeLoadingRL();
				break;
			case 5:
				theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));		
				break;	
			case 6:
				theActivity.afterLoadOrderSuccess(msg.getData().getString("resultJsonStr"));
				break;	
			case 7:
				theActivity.closeOrderLoadingRL();
				break;	
			case 8:
				theActivity.afterRefundSuccess(msg.getData().getString("resultJsonStr"));
				break;	
			case 99:
				theActivity.showToast(msg.getData().getString("errorMsg"));
				break;
			case 30:
				theActivity.clickPreItem(msg.getData().getInt("position"));
				break;
			case 31:
				theActivity.clickOrderItem(msg.getData().getInt("position"));
			}
		}
	}
	
	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Runs on the main thread through message 6.
	 */
	private void afterLoadOrderSuccess(String resultJsonStr) {
		try {
			JSONObject object = new JSONObject(resultJsonStr);
			
			// Page values are taken before errorCode is checked. A response without these keys
			// throws, skips the list update, and falls through to message 7.
			orderPageNumber = object.getInt("pageNumber");
			orderTotalPages = object.getInt("totalPages");
			
			String errorCode = object.getString("errorCode");
			// Page 1 replaces the list and later pages append to it.
			if (orderPageNumber == 1) {
				orderList.clear();
			}
			
			if ("ACK".equals(errorCode)) {
				JSONArray array = object.getJSONArray("orders");
				if (array != null && array.length() > 0) {
					Gson gson = new Gson();
					Order order;
					for (int i = 0; i < array.length(); i++) {
						//订单明细
						order = gson.fromJson(array.getJSONObject(i).toString(), Order.class);
						orderList.add(order);
					}
				}
			}
			orderAdapter.notifyDataSetChanged();
			// The empty text depends on orderType: "consult" gets the consult-order text, and any
			// other type gets the exchange-order text.
			if (orderList.size() > 0) {
				emptyRL.setVisibility(View.GONE);
			} else {
				if (orderType.equals("consult")) {
					emptyTV.setText("暂无咨询订单");
				} else {
					emptyTV.setText("暂无兑换订单");
				}
				
				emptyRL.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent whether or not parsing succeeded, so the order list's refresh spinner always stops.
		handler.sendEmptyMessage(7);
	}
	/**
	 * Runs on the main thread through message 5. It parses the whole response with Gson into
	 * PrescribeDetailList.
	 */
	private void afterLoadDataSuccess(String data){
		Log.e("收到明细列表", data);
		
		try {
			Gson gson = new Gson();
			prescriptionDetailList = gson.fromJson(data, PrescribeDetailList.class);
			// A null result or any errorCode other than "ACK" returns without touching the list.
			if (prescriptionDetailList == null
					|| prescriptionDetailList.getErrorCode() == null
					|| !prescriptionDetailList.getErrorCode().equals("ACK")) {
				return;
			}
			
			if (pageNumber == 1) {
				detailList.clear();
			}
			
			
			totalPages = prescriptionDetailList.getTotalPages();
			
			List<PrescribeDetail> list = prescriptionDetailList.getPatientPrescription();
			
			// A page with rows appends them and sends message 1 to show the list. An empty page
			// sends message 2, which shows the empty panel if nothing is loaded.
			if (list != null && list.size() > 0) {
				synchronized (detailList) {
					detailList.addAll(list);
					mAdapter.notifyDataSetChanged();
					handler.sendEmptyMessage(1);
				}
				
			} else {
				handler.sendEmptyMessage(2);
			}	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	
	
	private void closeOrderLoadingRL() {
		orderLV.onRefreshComplete();
	}
	
	
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
		
		
	}
	
	
	/**
	 * Handles the refund response from message 8. An empty string returns with no feedback.
	 */
	private void afterRefundSuccess(String resultJsonStr) {
		if (Util.isEmpty(resultJsonStr)) {
			return;
		}
		// Kept as the dialog text when parsing fails or the errorCode or errorMsg key is missing,
		// because getString throws before msg is replaced.
		String msg = "退费失败";
		try {
			JSONObject jObject = new JSONObject(resultJsonStr);	
			String errorCode = jObject.getString("errorCode");
			msg = jObject.getString("errorMsg");
			
			// On "ACK" the selection is cleared, the server message is shown as a toast, and the
			// current tab reloads from page 1. Any other code shows the server message in a
			// dialog.
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				initRefundPrice();
				Toast.makeText(context, msg,Toast.LENGTH_SHORT).show();
				loadByPage();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		forceDialog = new DialogMsgOpt(ConsultRefundActivity.this, msg, "确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.rl_confirm_btn) {
					forceDialog.dismiss();
				}
			}
		});
		forceDialog.show();	
	}
	
	/**
	 * Marks the row at pos as selected and every other row as unselected, then copies the order
	 * id, type name and date into the shared selection fields.
	 */
	private void clickOrderItem(int pos) {
		Order temp;
		for (int i = 0; i < orderList.size(); i++) {
			temp = orderList.get(i);
			if (i == pos) {
				temp.setSelected("Y");
				orderId = temp.getOrderId();
				orderDate = temp.getOrderDate();
				// The order date is converted from the SOMEDATEANDTIME_EN pattern to DATE_EN for
				// the confirmation text; a blank date is left as it is.
				if (UtilString.isNotBlank(orderDate)) {
					orderDate = UtilDate.formatDateToString(UtilDate.stringToDate(orderDate, UtilDate.SOMEDATEANDTIME_EN), UtilDate.DATE_EN);
				}
				orderTypeName = temp.getOrderTypeName();
				refundPriceTV.setText("退款金额：¥" + temp.getPrice());
				
			} else {
				temp.setSelected("");
			}
			orderAdapter.notifyDataSetChanged();
		}	
	}
	
	/**
	 * Does the same job as clickOrderItem for the service list. The type name is fixed, and the
	 * date is parsed with the SOMEDATEANDTIME_EN2 pattern.
	 */
	private void clickPreItem(int pos){
		PrescribeDetail temp;
		for(int i = 0;i < detailList.size();i++){
			temp = detailList.get(i);

			if (i == pos){
				temp.setSelected("Y");
				orderId = temp.getOrderId();
				orderTypeName = "医疗服务";//订单类型是固定的
				orderDate = temp.getCreatedOn();
				if (UtilString.isNotBlank(orderDate)) {
					orderDate = UtilDate.formatDateToString(UtilDate.stringToDate(orderDate, UtilDate.SOMEDATEANDTIME_EN2), UtilDate.DATE_EN);
				}
				
				refundPriceTV.setText("退款金额：¥" + temp.getTotalPrice());
				
			} else{
				temp.setSelected("");
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/*** 退款操作 **/
	private void gotoHandleLater() {
		// A blank orderId, set by initRefundPrice or never chosen, shows a toast asking for an
		// order and stops.
		if (UtilString.isBlank(orderId)) {
			Toast.makeText(context, "请选择退费订单", Toast.LENGTH_SHORT).show();
			return;
		}
		// Builds the question from the date and type name stored by clickOrderItem or
		// clickPreItem.
		String str = "您确定将 " + orderDate + " 的" + orderTypeName + "费退还给患者吗？";
		
		
		existDialog = new DialogSelect(ConsultRefundActivity.this,
				str,"确认退费", "确定", "取消", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				// Only the confirm button shows the loading dialog and starts the refund thread.
				// MyHandler hides the dialog again when the result arrives.
				case R.id.rl_confirm:
					existDialog.dismiss();
					//退款操作
					showLoadingDialog("处理中");
					new ConsultRefundThread().start();
					break;
				default:
					break;
				}
			}
		});		
		existDialog.show();

	}
	
	
	/**
	 * Click target for the tab buttons and the refund button.
	 */
	public void click(View view) {
	    switch (view.getId()) {
	    case R.id.rl_menu1:
	    	currentPage = 0;
	    	orderType = "consult";
	    	orderPageNumber = 1;
	    	loadByPage();
	      break;
	    case R.id.rl_menu2:
	    	currentPage = 1;
			// The service tab sets addByPatient to 4 and leaves pageNumber for loadByPage to
			// reset.
			addByPatient = 4;
			loadByPage();
			break;
			
	    case R.id.tv_refund_opt:
	    	gotoHandleLater();
	      break;
	    default:
	      break;
	    }
	}
	
	/**
	 * Clears the current selection, so a refund cannot reuse an order from another tab or from
	 * before a reload.
	 */
	private void initRefundPrice() {
		orderId = "";
		orderDate = "";
		orderPrice = "";
		refundPriceTV.setText("");
	}
	
	/**
	 * Clears the selection, recolours the tabs, then loads and shows the list for currentPage.
	 */
	private void loadByPage() {
		initRefundPrice();
		changeMenu();
		//咨询订单
		if (currentPage == 0) {
			// The consult tab reloads its order list from page 1.
			orderPageNumber = 1;
			loadingOrder();
			orderRL.setVisibility(View.VISIBLE);
			preRL.setVisibility(View.GONE);		
		}else {//服务订单
			// The service list is emptied before loading, so rows from an earlier load are not
			// shown again.
			detailList.clear();
			mAdapter.notifyDataSetChanged();
			pageNumber = 1;
			// If a service request is already running, firstLoading starts nothing new.
			firstLoading();
			orderRL.setVisibility(View.GONE);
			preRL.setVisibility(View.VISIBLE);
		}
	
	}
	
	/**
	 * Colours the active tab's label and underline green. The other label turns brown and its
	 * underline becomes transparent.
	 */
	private void changeMenu() {
		
		int green = getResources().getColor(R.color.green_default);
	    int brown = getResources().getColor(R.color.news_title_color);
		
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView temp = menuTextList.get(i);
			if (i == currentPage) {
				temp.setTextColor(green);
			} else {
				temp.setTextColor(brown);
			}
		}
		
		for (int i = 0; i < radioLineList.size(); i++) {
			View temp = radioLineList.get(i);
			if (i == currentPage) {
				temp.setBackgroundColor(green);
			} else {
				temp.setBackgroundColor(0x00000000);
			}
		}
	}
	/**
	 * Closes any dialog still open, so it does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		if (existDialog != null) {
			existDialog.dismiss();
		}
    	if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Posts the refund for the selected orderId and patient, with the doctor as the sender, and
	 * sends the response to the handler as message 8.
	 */
	private class ConsultRefundThread extends Thread{
		@Override
		public void run(){
			try{

	
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				params.put("patientAccountNo", ConsultRefundActivity.this.patientAccountNo);
				params.put("orderId", orderId);
				String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.gateway-host.example/gateway/refundConsultPrice.action", params);
				// A null response and a thrown exception both lead to message 3 with a
				// request-failed toast.
				if(jsonStr != null){
					Message msg = handler.obtainMessage(8);
					msg.getData().putString("resultJsonStr",jsonStr);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(3);
					msg.getData().putString("errorMsg", "请求失败");
					handler.sendMessage(msg);	
				}
			}catch(Exception e){
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "请求失败");
				handler.sendMessage(msg);
			}
			
			super.run();
		}
	}
	/**
	 * Requests one service page with the current pageNumber, pageSize and addByPatient and the
	 * refund filter, and returns the response through message 5.
	 */
	private class GetHistoryThread extends Thread{
		@Override
		public void run(){
			try{

				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", accountNo);
				params.put("pageNumber", pageNumber + "");
				params.put("pageSize", pageSize + "");
				params.put("addByPatient", addByPatient + "");
				params.put("opt", "forRefund");
				
				params.put("patientAccountNo", ConsultRefundActivity.this.patientAccountNo);
				String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.gateway-host.example/gateway/getDoctorMedicalServiceOrders.action", params);
				// isLoading is cleared before the result is posted, so firstLoading can start the
				// next request.
				isLoading = false;
				if(jsonStr != null){
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr",jsonStr);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(4);
				}
			}catch(Exception e){
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(4);
			}
			
			super.run();
		}
	}
	
	/**
	 * Requests one order page of the current orderType with success status and the refund filter,
	 * ten per page, and returns the response through message 6.
	 */
	private class GetOrderThread extends Thread{
		@Override
		public void run(){
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("status", "success");
				params.put("orderType", orderType);
				params.put("pageNumber", orderPageNumber + "");
				params.put("patientAccountNo", ConsultRefundActivity.this.patientAccountNo);
				params.put("pageSize", "10");
				params.put("opt", "forRefund");
				
				String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.gateway-host.example/gateway/getDoctorPatientOrders.action", params);
				if(jsonStr != null){
					Message msg = handler.obtainMessage(6);
					msg.getData().putString("resultJsonStr",jsonStr);
					handler.sendMessage(msg);
				} else {
					// A null response or an exception stops the order spinner (message 7) and then
					// posts message 99 for a toast.
					handler.sendEmptyMessage(7);
					handler.sendEmptyMessage(99);
				}
			}catch(Exception e){
				e.printStackTrace();
				handler.sendEmptyMessage(7);
				handler.sendEmptyMessage(99);
			}
			
			super.run();
		}
	}
	
}
