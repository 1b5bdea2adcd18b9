/*
 * Shows a doctor's pending orders (status "paid", filtered by the "orderType" and "drugType"
 * intent extras) and a dot for each order type that has waiting orders, with a second path that
 * loads, shows and stops video work-time slots. Background threads make blocking posts and hand
 * the raw JSON to MyHandler, which runs on the main thread and parses it into detailList or
 * expressList before refreshing the adapters. The work-time request is asynchronous; its
 * WebRequestUtils callbacks turn results into the same handler messages. Detail screens are opened
 * for a result, and a RESULT_OK return triggers the matching reload.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.VedioOrderAdapter;
import com.cyvonor.doctor.adapter.WeekGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Order;
import com.cyvonor.model.PhoneCallInfo;
import com.cyvonor.model.Prescription;
import com.cyvonor.model.Result;
import com.cyvonor.model.VedioOrder;
import com.cyvonor.model.VoiceCommInfo;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the WebRequestUtils callback only for the asynchronous work-time request made in
 * loadServiceSetting; the order and count requests run on their own threads instead.
 */
public class ToDoOrderListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

  @ViewInject(id = R.id.tv_title)
  private TextView pageTitleTV;

  @ViewInject(click = "click", id = R.id.toback)
  private TitleImageView toBack;

  @ViewInject(id = R.id.lv_reward)
  private ListView rewardsLV;

  @ViewInject(id = R.id.ll_main)
  private LinearLayout mainRL;

  @ViewInject(click = "click", id = R.id.rl_menu1)
  private RelativeLayout item1;

  @ViewInject(click = "click", id = R.id.rl_menu2)
  private RelativeLayout item2;

  @ViewInject(click = "click", id = R.id.rl_menu3)
  private RelativeLayout item3;

  @ViewInject(click = "click", id = R.id.rl_menu4)
  private RelativeLayout item4;

  @ViewInject(click = "click", id = R.id.rl_add)
  private RelativeLayout addRL;

  @ViewInject(id = R.id.gv_date)
  private GridView dateGV;

  @ViewInject(id = R.id.tv_date)
  private TextView dateTV;

  @ViewInject(id = R.id.tv_menu_text1)
  private TextView chengxu;

  @ViewInject(id = R.id.tv_menu_text2)
  private TextView getMedicalInfo;

  @ViewInject(id = R.id.tv_menu_text3)
  private TextView getDiagnosisInfo;

  @ViewInject(id = R.id.tv_menu_text4)
  private TextView getSuggest;

  private DetailAdapter orderAdapter;

  @ViewInject(id = R.id.lv_order)
  private ListView orderLV;

  @ViewInject(id = R.id.tv_doc_1)
  private View dotV1;
  @ViewInject(id = R.id.tv_doc_2)
  private View dotV2;
  @ViewInject(id = R.id.tv_doc_3)
  private View dotV3;
  @ViewInject(id = R.id.tv_doc_4)
  private View dotV4;

  @ViewInject(id = R.id.select_iv_1)
  private View selectIV1;
  @ViewInject(id = R.id.select_iv_2)
  private View selectIV2;
  @ViewInject(id = R.id.select_iv_3)
  private View selectIV3;
  @ViewInject(id = R.id.select_iv_4)
  private View selectIV4;

  private List<View> dotList;

  private List<TextView> menuTextList;

  private List<RelativeLayout> radioList;
  private List<View> radioLineList;
  /**
   * Video work-time entries rebuilt by initWorkTime; gotoDel and gotoVedioOrderDetail look entries
   * up by position, so a position must refer to the list as it stands when the message is handled.
   */
  private List<VedioOrder> expressList = new ArrayList<VedioOrder>();

  private SharedPreferences sharedata;

  private WeekGridAdapter weekAdapter;

  private List<AdviceVO> adviceList = new ArrayList<AdviceVO>();

  private int currentPage = 0;

  private VedioOrderAdapter adapter;

  private DialogSelect existDialog;

  private DialogMsgOpt tipDialog;
  private DialogMsgOpt forceDialog;
  /**
   * Set by gotoDel just before the stop request thread starts, which reads it from here rather
   * than taking a parameter.
   */
  private String detailId;

  /**
   * Returned by the work-time response and sent back with the next work-time request; sent as an
   * empty string until one has been received.
   */
  private String startDate;

  private Context context;

  private List<String> orderTypeList = new ArrayList<String>();

  private String doctorAccountNo;
  private Doctor doctor;

  private MyHandler handler;

  /**
   * Fixed to "paid" in onCreate and sent with both the order request and the work-time request.
   */
  private String searchStatus;
  private String orderType;
  private String drugType;

  /**
   * The same list object is handed to DetailAdapter, so changes here show only after
   * notifyDataSetChanged; it is changed only on the main thread, inside handler callbacks.
   */
  private List<Order> detailList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_to_do_list);
    // Order matters: dots 1 to 4 stand for medicineInquiry, consultPhoneCall, vedioWorkTime and
    // prescription, as set in afterLoadGroupNum.
    dotList = java.util.Arrays.asList(dotV1, dotV2, dotV3, dotV4);
    context = this;
    handler = new MyHandler(this);
    sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
    doctorAccountNo = sharedata.getString("loginname", "");
    String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
    Integer closePrescription = 1;
    // The cached doctor profile is parsed only when one is stored; malformed JSON is logged and
    // leaves doctor null.
    if (!doctorJson.equals("")) {
      Gson gson = new Gson();
      try {
        doctor = gson.fromJson(doctorJson, Doctor.class);
        if (doctor.getClosePrescription() == null) {
          closePrescription = 1;
        }
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }
    }

    // Either extra may be absent; GetOrderThread then sends the text "null" for it.
    orderType = getIntent().getStringExtra("orderType");

    drugType = getIntent().getStringExtra("drugType");

    String pageTitle = getIntent().getStringExtra("pageTitle");
    if (UtilString.isNotBlank(pageTitle)) {
      pageTitleTV.setText(pageTitle);
    }

    detailList = new ArrayList<Order>();
    orderAdapter = new DetailAdapter(context, detailList);
    orderLV.setAdapter(orderAdapter);
    // Reads detailList directly because DetailAdapter.getItem returns null. Each known type opens
    // its own detail screen with request code 11, so a RESULT_OK return reloads the list; a null
    // or unrecognised type does nothing.
    orderLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = detailList.get(position);
        String orderType = order.getOrderType();
        if (orderType == null) {
          return;
        }
        if (orderType.equals("medicineInquiry")) {
          Intent intent = new Intent(context, MedicineInquiryDetailActivity.class);
          intent.putExtra("medicalRecordId", order.getMedicalRecord().getRecordId());
          intent.putExtra("orderNo", order.getOrderNo());
          intent.putExtra("patientAccountNo", order.getPatientAccountNo());
          intent.putExtra("diagnosis", order.getMedicalRecord().getDiagnosis());
          startActivityForResult(intent, 11);
        } else if (orderType.equals("consultPhoneCall")) {// 语音咨询
          Intent intent = new Intent();
          intent.setClass(context, PhoneCallOrderDetailActivity.class);
          intent.putExtra("orderNo", order.getOrderNo());
          startActivityForResult(intent, 11);
        } else if (orderType.equals("prescription")){
          Intent intent = new Intent(context, MedicalServiceDetailActivity.class);
          intent.putExtra("prescriptionId", order.getPrescription().getPrescriptionId());
          intent.putExtra("orderNo", order.getOrderNo());
          startActivityForResult(intent, 11);
        } else if (orderType.equals("vedioWorkTime")) { //视频
          Intent intent = new Intent(context, VedioOrderDetailActivity.class);
          intent.putExtra("orderNo", order.getOrderNo());
          startActivityForResult(intent, 11);
        }

      }
    });
    searchStatus = "paid";
    // The first load happens here; onResume, which follows, also requests the order list and the
    // counts.
    loadOrder();
  }

  private void loadOrder() {
    new GetOrderThread().start();
  }

  private void initDateList() {
    Calendar calendar = Calendar.getInstance();
    dateTV.setText(UtilDate.formatDateToString(calendar.getTime(), UtilDate.YYMM_CN));
    for (int i = 0; i < 7; i++) {
      int week = calendar.get(Calendar.DAY_OF_WEEK);
      AdviceVO adviceVO = new AdviceVO("周" + UtilDate.getWeekShortName(week));
      adviceVO.setAdviceId(calendar.get(Calendar.DAY_OF_MONTH) + "");
      adviceVO.setAvail(0);
      adviceVO.setValue(week + "");
      adviceVO.setValue2(UtilDate.formatDateToString(calendar.getTime(), UtilDate.DATE_EN));
      adviceList.add(adviceVO);
      calendar.add(Calendar.DATE, 1);// 再加一天
    }
  }

  /**
   * Runs on each return to the foreground, so the dots and the list refresh after any child screen
   * closes, whatever its result code.
   */
  @Override
  public void onResume() {
    new GetOrderNumThread().start();
    loadOrder();
    super.onResume();
  }

  /**
   * Asynchronous; the reply comes back through onSuccess, onFailure or onLoading on this object,
   * not through a thread.
   */
  private void loadServiceSetting() {
    Map<String, String> map = new HashMap<String, String>();
    map.put("fromAccountNo", doctorAccountNo);
    map.put("startDate", startDate == null ? "" : startDate);
    map.put("status", searchStatus);
    WebRequestUtils.getInstance(getApplicationContext()).asynPost(
        "https://m.clinicapp.example/gateway/getDoctorVedioWorkTimeDetailList.action", map, this);
  }

  /**
   * Bound through the click attribute of the injected views; the four menu rows fall through to
   * default and do nothing here.
   */
  public void click(View view) {
    switch (view.getId()) {
      case R.id.rl_add:
        Intent intent = new Intent(context, VedioSettingListActivity.class);
        startActivityForResult(intent, 3);
        break;
      case R.id.toback:// 返回
        finish();
        break;
      default:
        break;
    }
  }

  /**
   * Handles replies only for the work-time URL; any other URL leaves message empty and ends in the
   * generic failure toast. A reply without "errorCode" throws JSONException and shows the network
   * error text.
   */
  @Override
  public void onSuccess(String url, String value) {
    // Message 20 has no case in MyHandler; it only makes the handler hide the loading dialog.
    handler.sendEmptyMessage(20);
    String errorMsg = "";
    try {
      JSONObject obj = new JSONObject(value);
      String errorCode = obj.getString("errorCode");
      String message = "";
      if (TextUtils.equals(url,
          "https://m.clinicapp.example/gateway/getDoctorVedioWorkTimeDetailList.action")) {// 获取服务设置
        // On "ACK" the weekday list is posted only when non-empty, but message 6 is always posted,
        // with an empty string when "workTimes" is missing or empty, and the method returns
        // without a toast.
        if (errorCode != null && errorCode.equals("ACK")) {
          if (obj.has("startDate")) {
            startDate = obj.getString("startDate");
          }
          if (obj.has("weekdays")) {// 可用日期
            JSONArray workDays = obj.getJSONArray("weekdays");
            if (workDays != null && workDays.length() > 0) {
              Message msg = handler.obtainMessage(7);
              msg.getData().putString("weekdays", workDays.toString());
              handler.sendMessage(msg);
            }
          }
          if (obj.has("workTimes")) {// 可用时段明细
            JSONArray workTimes = obj.getJSONArray("workTimes");
            if (workTimes != null && workTimes.length() > 0) {
              message = workTimes.toString();
            }
          }
          Message msg = handler.obtainMessage(6);
          msg.getData().putString("workTimes", message);
          handler.sendMessage(msg);
          return;
        } else {
          // A non-ACK reply shows the server's message, or the generic failure text when that
          // message is empty.
          message = obj.getString("message");
        }
      }
      if (TextUtils.isEmpty(message)) {
        message = "请求失败，请稍后重试";
      }
      errorMsg = message;
    } catch (JSONException e) {
      e.printStackTrace();
      errorMsg = "网络异常，请稍后再试";
    }

    Message msg = handler.obtainMessage(4);
    msg.getData().putString("errorMsg", errorMsg);
    handler.sendMessage(msg);

  }

  /**
   * Holds the activity weakly so queued messages do not keep a finished activity alive; a message
   * arriving after it has been collected is dropped.
   */
  static class MyHandler extends Handler {

    WeakReference<ToDoOrderListActivity> mActivity;

    MyHandler(ToDoOrderListActivity activity) {
      mActivity = new WeakReference<ToDoOrderListActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      ToDoOrderListActivity activity = mActivity.get();
      if (activity == null) {
        return;
      }
      // Runs before the switch, so every message, including 20 and the no-op cases 2 and 3, closes
      // the loading dialog.
      activity.hideLoadingDialog();
      switch (msg.what) {
        case 1:
          activity.updatePriceSuccess();
          break;
        case 2:
          break;
        case 3:
          break;
        case 4:
          String errorMsg = msg.getData().getString("errorMsg");
          Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
          break;
        case 5:
          activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
          break;
        case 6: // 可预约时段明细
          activity.showWorkTime(msg);
          break;
        case 7:// 可预约的周
          activity.refreshWeek(msg);
          break;
        case 8:
          activity.afterLoadGroupNum(msg.getData().getString("resultJsonStr"));
          break;
        // Both cases read an int "position" from the message bundle and index expressList with it.
        case 12:
          activity.gotoDel(msg.getData().getInt("position"));
          break;
        case 306:
          activity.gotoVedioOrderDetail(msg.getData().getInt("position"));
          break;
        default:
          break;
      }
    }
  }


  /**
   * Hides all four dots first, so a type missing from the reply or with a count of zero clears a
   * dot left from an earlier load.
   */
  private void afterLoadGroupNum(String resultJsonStr) {
    try {
      for (View dotV : dotList) {
        dotV.setVisibility(View.GONE);
      }

      JSONObject resultObject = new JSONObject(resultJsonStr);
      JSONArray orderTypeNums = resultObject.getJSONArray("orderTypeNums");
      if (orderTypeNums != null && orderTypeNums.length() > 0) {
        Map<String, Integer> groupNumMap = new HashMap<String, Integer>();
        for (int i = 0; i < orderTypeNums.length(); i++) {
          JSONObject jobj = orderTypeNums.getJSONObject(i);

          String otype = jobj.getString("orderType");
          // getInt throws for a missing or non-numeric count; the catch then stops the loop,
          // keeping dots already shown. Unknown order types are skipped.
          Integer orderNum = jobj.getInt("orderNum");
          if (orderNum != null && orderNum > 0) {
            groupNumMap.put(otype, orderNum);

            if (otype.equals("medicineInquiry")) {
              dotV1.setVisibility(View.VISIBLE);
            } else if (otype.equals("consultPhoneCall")) {
              dotV2.setVisibility(View.VISIBLE);
            } else if (otype.equals("vedioWorkTime")) {
              dotV3.setVisibility(View.VISIBLE);
            } else if (otype.equals("prescription")){
              dotV4.setVisibility(View.VISIBLE);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds detailList from the "orders" array, turning each element into an Order with Gson.
   */
  private void afterLoadDataSuccess(String resultJsonStr) {
    Log.d("todolist", "order list response length " + resultJsonStr.length());
    try {
      detailList.clear();
      JSONObject resultObject = new JSONObject(resultJsonStr);
      JSONArray ordersArray = resultObject.getJSONArray("orders");
      Gson gson = new Gson();
      if (ordersArray != null && ordersArray.length() > 0) {
        Order balanceDetail = null;
        for (int i = 0; i < ordersArray.length(); i++) {
          JSONObject jb = ordersArray.getJSONObject(i);
          balanceDetail = gson.fromJson(jb.toString(), Order.class);
          detailList.add(balanceDetail);
        }
      }
      // The list height is recomputed after each change because resetListViewLayout fixes it to
      // the summed row heights.
      orderAdapter.notifyDataSetChanged();
      resetListViewLayout(orderAdapter, orderLV);
      if (detailList.size() == 0) {
        // Message 2 does nothing beyond hiding the loading dialog.
        handler.sendEmptyMessage(2);
      }
    } catch (Exception e) {
      e.printStackTrace();
      orderAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Sets the list's height to the total height of all its rows, so every row is laid out without
   * the list scrolling. Divider heights are not added.
   */
  private void resetListViewLayout(Adapter listAdapter, ListView listView) {
    int totalHeight = 0;
    for (int i = 0; i < listAdapter.getCount(); i++) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        View listItem = listAdapter.getView(i, null, listView);
        if (listItem != null) {
          // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
          listItem.measure(0, 0);
          totalHeight += listItem.getMeasuredHeight();
        }
      } else {
        // Before KitKat a fixed 430 px per row is used, for example 3 rows give 1290 px.
        totalHeight += 330 + 100;
      }
    }
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight;
    ((ViewGroup.MarginLayoutParams) params).setMargins(10, 0, 10, 10);
    listView.setLayoutParams(params);
  }

  /**
   * An out-of-range position throws inside the try and is logged; the detail screen opens with
   * request code 3, so a RESULT_OK return reloads the work times.
   */
  private void gotoVedioOrderDetail(int position) {
    try {
      VedioOrder vorder = expressList.get(position);
      if (vorder == null) {
        return;
      }
      Intent intent = new Intent();
      intent.setClass(ToDoOrderListActivity.this, VedioOrderDetailActivity.class);
      intent.putExtra("orderNo", vorder.getOrderNo());
      intent.putExtra("detailId", vorder.getDetailId());
      startActivityForResult(intent, 3);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Acts only on active entries: status 0 asks to stop the slot, status 10 opens a chat with the
   * patient, and status 1 or 2 opens the order detail; other statuses do nothing.
   */
  private void gotoDel(int position) {
    VedioOrder vorder = expressList.get(position);
    Integer active = vorder.getActive();
    this.detailId = vorder.getDetailId();
    if (active == 1) {
      Integer status = vorder.getStatus();
      if (status == 0) {
        existDialog =
            new DialogSelect(ToDoOrderListActivity.this, "确定停诊吗？", "", "确定", "取消",
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    switch (v.getId()) {
                      case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                      // The loading dialog is shown before the thread starts; the thread's reply
                      // message hides it again.
                      case R.id.rl_confirm:
                        existDialog.dismiss();
                        showLoadingDialog("处理中");
                        new inactiveVedioSettingThread().start();
                        break;
                      default:
                        break;
                    }
                  }
                });
        existDialog.show();
      } else if (status == 10) {
        // Started without a result, so returning from the chat reloads nothing except the onResume
        // refreshes.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", vorder.getPatientAccountNo());
        intent.putExtra("type", 1);
        intent.putExtra("toAccountType", "");
        context.startActivity(intent);
      } else if (status == 1 || status == 2) {
        Intent intent = new Intent();
        intent.setClass(ToDoOrderListActivity.this, VedioOrderDetailActivity.class);
        intent.putExtra("orderNo", vorder.getOrderNo());
        intent.putExtra("detailId", vorder.getDetailId());
        startActivityForResult(intent, 3);
      }
    }

  }

  /**
   * Posts the stop request for detailId. An ACK reply sends message 1; anything else sends a toast
   * message.
   */
  private class inactiveVedioSettingThread extends Thread {
    @Override
    public void run() {
      super.run();
      String errorMsg = "";
      try {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);
        map.put("detailId", detailId);
        String value =
            WebRequestUtils.getInstance(getApplicationContext()).synPost(
                "https://m.clinicapp.example/gateway/inactiveDoctorVedioWorkTimeDetail.action", map);
        if (value != null) {
          Gson gson = new Gson();

          Result resultObj = gson.fromJson(value, Result.class);
          if (resultObj != null && resultObj.getErrorCode() != null
              && "ACK".equals(resultObj.getErrorCode())) {
            handler.sendEmptyMessage(1);
            return;
          } else {
            // A failure reply uses the server message, or "停诊失败" when it is empty; an empty
            // response parsed to null throws here and ends as the network error text.
            errorMsg = resultObj.getMessage();
            if (TextUtils.isEmpty(errorMsg)) {
              errorMsg = "停诊失败";
            }
          }
        } else {
          errorMsg = "更新失败";
        }
      } catch (Exception e) {
        e.printStackTrace();
        errorMsg = "网络异常，请稍后重试";
      }
      Message msg = handler.obtainMessage(4);
      msg.getData().putString("errorMsg", errorMsg);
      handler.sendMessage(msg);

    }
  }

  /**
   * Caches a row's child views in its tag so a reused row skips the findViewById lookups.
   */
  class ViewHolder {
    TextView dateTV;
    TextView fullNameTV;
    TextView otherTV;
    MyRoundImageView2 picIV;
  }

  /**
   * Shares the activity's detailList. getItem and getItemId return fixed values, so callers read
   * the list directly.
   */
  private class DetailAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<Order> balanceList;

    DetailAdapter(Context context, List<Order> details) {
      this.inflater = LayoutInflater.from(context);
      this.balanceList = details;
    }

    @Override
    public int getCount() {
      if (balanceList != null) {
        return balanceList.size();
      }
      return 0;
    }

    @Override
    public Object getItem(int arg0) {
      return null;
    }

    @Override
    public long getItemId(int arg0) {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.adapter_to_do_order_list, null);
        holder = new ViewHolder();
        holder.dateTV = convertView.findViewById(R.id.tv_date);
        holder.fullNameTV = convertView.findViewById(R.id.tv_name);
        holder.otherTV = convertView.findViewById(R.id.tv_other_info);
        holder.picIV = convertView.findViewById(R.id.iv_pic);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      Order order = balanceList.get(position);
      if (order != null) {
        String orderType = order.getOrderType();
        holder.fullNameTV.setText(order.getFullName());
        // For a value laid out as "yyyy-MM-dd HH:mm:ss", the first ten characters are the day; a
        // date shorter than ten characters throws.
        String date = order.getOrderDate().substring(0, 10);
        String patientPicUrl = order.getPatientPic();
        String otherMsg = "";
        if (orderType == null) {
          orderType = "";
        }
        holder.dateTV.setText(date);
        // The colour is reset on every bind because a reused row may still carry the red colour
        // set for a voiceComm order.
        holder.dateTV.setTextColor(context.getResources().getColor(R.color.gray2));

        if (orderType.equals("medicineInquiry")) {
          List<Drug> drugList = order.getDrugJson();
          if (drugList != null && drugList.size() > 0) {
            try {
              otherMsg = drugList.get(0).getDrugName();
              if (drugList.size() > 1) {
                // With three drugs this reads as the first drug name followed by "等3种药品"; a single
                // drug shows its name alone.
                otherMsg += "等" + (drugList.size()) + "种药品";
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } else if (orderType.equals("voiceComm")) {
          VoiceCommInfo voiceInfo = order.getVoiceInfo();
          if (voiceInfo != null) {
            String voiceEstimatedStartTime = voiceInfo.getVoiceEstimatedStartTime();
            String voiceEstimatedEndTime = voiceInfo.getVoiceEstimatedEndTime();
            // The callback window replaces the date line in red, for example start characters 0 to
            // 16 plus "~" plus the end time's HH:mm from characters 11 to 16, followed by "回拨".
            if (!UtilString.isBlank(voiceEstimatedStartTime) && !UtilString.isBlank(voiceEstimatedEndTime)) {
              otherMsg = voiceEstimatedStartTime.substring(0, 16) + "~"
                  + voiceEstimatedEndTime.substring(11, 16) + "回拨";
              holder.dateTV.setText(otherMsg);
              holder.dateTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
            }
          }
          // otherMsg is overwritten here, so for voiceComm the second line shows only the chief
          // complaint, or nothing without a record.
          if (order.getMedicalRecord() != null) {
            otherMsg = order.getMedicalRecord().getChiefComplain();
          } else {
            otherMsg = "";
          }
        } else if (orderType.equals("vedioWorkTime")) {
          String vedioStartTime = order.getVedioStartTime();
          String vedioEndTime = order.getVedioEndTime();
          String weekName = order.getWeekName();
          String workDate = order.getWorkDate();
          if (UtilString.isNotBlank(weekName)) {
            workDate += " " + weekName;
          }
          // Each time that is present appends its HH:mm; if a substring throws, the text built so
          // far is kept.
          try {
            if (UtilString.isNotBlank(vedioStartTime)) {
              workDate += " " + vedioStartTime.substring(11, 16);
            }
            if (UtilString.isNotBlank(vedioEndTime)) {
              workDate += "~" + vedioEndTime.substring(11, 16);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          otherMsg = "预约时间：" + workDate;
        } else if (orderType.equals("consultPhoneCall")) {// 电话咨询
          PhoneCallInfo phoneCallInfo = order.getPhoneCallInfo();

          if (phoneCallInfo != null) {
            // With 30 minutes bought and 12 used this gives "购买时长：30分钟，已通话12分钟"; the used-time
            // part is skipped at zero.
            if (phoneCallInfo.getVoiceMinute() != null) {
              otherMsg = "购买时长：" + phoneCallInfo.getVoiceMinute() + "分钟";
            }
            if (phoneCallInfo.getCallMinutes() != null && phoneCallInfo.getCallMinutes() > 0) {
              otherMsg += "，已通话" + phoneCallInfo.getCallMinutes() + "分钟";
            }
          }
        }  else if (orderType.equals("prescription")){
          Prescription prescription = order.getPrescription();
          if(prescription != null && prescription.getItems() != null && prescription.getItems().size() > 0) {
            otherMsg = prescription.getItems().get(0).getDrugName();
          }
        }
        // The chief complaint or drug name may be null, and setText gets an empty string instead.
        if (otherMsg == null) {
          otherMsg = "";
        }
        holder.otherTV.setText(otherMsg);
        // An image is requested only for a non-empty URL, resolved through parseAnanUrl, loaded as
        // a quarter-size thumbnail first, cropped to a circle and cached on disk.
        if (patientPicUrl != null && !patientPicUrl.equals("")) {
          String picUrl = MyApplication.getInstance().parseAnanUrl(patientPicUrl);
          Glide.with(context).load(picUrl).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
              .placeholder(R.drawable.icon_man).into(holder.picIV);


        }
      }
      return convertView;
    }
  }


  /**
   * Reached through message 1 after a successful stop; confirming the dialog reloads the work
   * times so the stopped slot's new state shows.
   */
  private void updatePriceSuccess() {// 提示框
    forceDialog =
        new DialogMsgOpt(ToDoOrderListActivity.this, "停诊成功", "确定", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            switch (view.getId()) {
              case R.id.rl_confirm_btn:
                forceDialog.dismiss();
                loadServiceSetting();
                break;
              default:
                break;
            }
          }
        });
    forceDialog.show();
  }

  /**
   * Both callbacks only hide the loading dialog through message 20; onLoading does so on each
   * progress report.
   */
  @Override
  public void onFailure(String url) {
    handler.sendEmptyMessage(20);
  }

  @Override
  public void onLoading(long total, long current) {
    handler.sendEmptyMessage(20);
  }

  private void showWorkTime(Message msg) {
    String workTimes = msg.getData().getString("workTimes");
    initWorkTime(workTimes);
  }

  /**
   * Marks each AdviceVO available when its value appears in the weekday array, and selected with
   * "Y" when its value2 equals startDate; parse errors are swallowed and leave the flags as they
   * were.
   */
  private void refreshWeek(Message msg) {
    try {
      String weekdays = msg.getData().getString("weekdays");
      Map<String, String> wmap = new HashMap<String, String>();
      JSONArray jsonArr2 = new JSONArray(weekdays);
      if (jsonArr2.length() > 0) {
        for (int i = 0; i < jsonArr2.length(); i++) {
          wmap.put(jsonArr2.getString(i), jsonArr2.getString(i));
        }
      }
      for (AdviceVO advicevo : adviceList) {
        if (wmap.containsKey(advicevo.getValue())) {
          advicevo.setAvail(1);
        } else {
          advicevo.setAvail(0);
        }
        if (startDate != null && startDate.equals(advicevo.getValue2())) {
          advicevo.setSelected("Y");
        } else {
          advicevo.setSelected("");
        }
      }
      weekAdapter.notifyDataSetChanged();
    } catch (Exception e) {

    }
  }

  /**
   * An empty string, as sent when the reply has no work times, returns at once and keeps the
   * previous entries.
   */
  private void initWorkTime(String workTimes) {
    if (Util.isEmpty(workTimes)) {
      return;
    }
    try {
      expressList.clear();
      JSONArray jarray = new JSONArray(workTimes);
      if (jarray.length() > 0) {
        Gson gson = new Gson();
        for (int i = 0; i < jarray.length(); i++) {
          JSONObject jb = jarray.getJSONObject(i);
          VedioOrder banner = gson.fromJson(jb.toString(), VedioOrder.class);
          expressList.add(banner);
        }
      }
      // The list is refreshed and resized only when a work-time adapter has been set.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
        resetListViewLayout(adapter, rewardsLV);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only RESULT_OK returns reload: 3 reloads work times, 11 reloads the order list.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 3:
          loadServiceSetting();
          break;
        case 11:
          loadOrder();
          break;
        default:
          break;
      }
    }
  };

  /**
   * Dismisses any dialog still open so its window is not left attached to the destroyed activity.
   */
  @Override
  protected void onDestroy() {
    if (existDialog != null) {
      existDialog.dismiss();
    }
    if (tipDialog != null) {
      tipDialog.dismiss();
    }
    if (forceDialog != null) {
      forceDialog.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Fetches per-type counts for the dots; a null response or an exception sends no message, so the
   * dots keep their last state.
   */
  private class GetOrderNumThread extends Thread {
    @Override
    public void run() {
      try {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);
        String resultJsonStr =
            WebRequestUtils.getInstance(getApplicationContext())
                .synPost("https://m.clinicapp.example/gateway/getToDoListGroupNum.action", map);
        if (resultJsonStr != null) {
          Message msg = handler.obtainMessage(8);
          msg.getData().putString("resultJsonStr", resultJsonStr);
          handler.sendMessage(msg);
          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  private class GetOrderThread extends Thread {
    @Override
    public void run() {
      try {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);
        // The empty-string concatenation sends a null field as the text "null".
        map.put("status", "" + searchStatus);
        map.put("orderType", "" + orderType);
        map.put("drugType", "" + drugType);
        String resultJsonStr =
            WebRequestUtils.getInstance(getApplicationContext()).synPost(
                "https://m.clinicapp.example/gateway/getDoctorPatientOrders.action", map);
        if (resultJsonStr != null) {
          Message msg = handler.obtainMessage(5);
          msg.getData().putString("resultJsonStr", resultJsonStr);
          handler.sendMessage(msg);
          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Reached on a null response or an exception; message 4 carries no errorMsg, but it still
      // closes the loading dialog.
      handler.sendEmptyMessage(4);
      super.run();
    }
  }
}
