/*
 * Shows one issued prescription: patient name and phone, issue time, total price, express status,
 * and a grid of its drug items. The basic fields come either from a Prescription extra, which
 * fills them and the text views at once, or only from a prescription id. In both cases a worker
 * thread posts the id and the doctor's login name to the gateway and parses the reply with Gson.
 * It replaces drugList, builds pp when none was passed, and sends MyHandler message 2 so that
 * initView and refreshGridView run on the main thread; an error text is toasted through message 3.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailEntity;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 已开出的处方详情
 *
 */
public class PrescribeByPatientDetailActivity extends BaseActivity {

    /**
     * Assigned before super.onCreate so that it is already set when onCreate reads preferences
     * through it.
     */
    private Context context;
    /**
     * Read from the "data" preferences under "loginname"; an empty string is used when absent and
     * is still sent as a request parameter.
     */
    private String doctorAccountNo;
    private DrugSelectedGridAdapter drugSelectedAdapter;//选中的药品列表
    @ViewInject(id = R.id.gv_drugs)
    private GridView drugsGV;//选中的药品列表视图

    private Intent intent;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;//返回按钮
    @ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;//页面标题
    @ViewInject(id = R.id.tv_createdon)
    private TextView createdonTV;//开单时间文本框
    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;//患者信息文本框
    @ViewInject(id = R.id.tv_totalprice)
    private TextView totalPriceTV;//费用合计文本框
    @ViewInject(click = "click", id = R.id.rl_express)
    private RelativeLayout expressRL;//物流信息框
    @ViewInject(click = "click", id = R.id.tv_express_info)
    private TextView expressInfoTV;//物流信息

    @ViewInject(click = "click", id = R.id.rl_prescription_send)
    private RelativeLayout prescriptionSendRL;

    /**
     * Decides the grid layout: "ZY" and "KLJ" give two columns, any other value, null included,
     * gives one.
     */
    private String drugType;//处方单类型

    private String totalPrice;

    private String createdOn;//开单时间

    /**
     * Shared between the main thread and LoadDetailThread, which creates it when null. initView
     * and the express link read it, so initView may only run once pp is non-null.
     */
    private Prescription pp;//处方

    private String prescriptionId;//处方ID

    private String memo;//备注

    /*开出处方详情*/
    private String fullname;//患者姓名
    private String mobile;//手机号
    private String sex;//性别

    private SharedPreferences sharedata;
    /**
     * Points at the item list of pp or of the server reply rather than a copy; the adapter
     * receives this same reference.
     */
    private List<Drug> drugList = null;

    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribe_bypatient_detail);

        // Created before the adapter and the worker thread, since both are given or use this
        // handler.
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        intent = getIntent();
        pp = (Prescription) intent.getSerializableExtra("prescription");
        // Default type only; initDataByPrescription or the detail response replaces it. initView
        // and initGridView compare drugType null-safely, so a null type from either source is
        // treated as a one-column type.
        drugType = "ZCY";
        // Only kept when no Prescription extra is passed; initDataByPrescription overwrites it
        // from pp.
        totalPrice = intent.getStringExtra("totalPrice");

        if (pp != null) {//从列表入参Prescription不为空的情况下通过pp对象初始化处方基本信息
            initDataByPrescription();
            initView();
        } else {
            prescriptionId = intent.getStringExtra("prescriptionId");
        }

        // When pp is given, initDataByPrescription has pointed drugList at pp's items, which may be
        // null; without pp drugList is still null. Either way a null list becomes an empty one.
        if (drugList == null) {
            drugList = new ArrayList<Drug>();
        }
        // The adapter takes drugType at construction, so refreshGridView builds a new one rather
        // than reusing this one once the reply changes type or list.
        drugSelectedAdapter = new DrugSelectedGridAdapter(PrescribeByPatientDetailActivity.this, drugList, drugType, true, false, 0, handler);
        drugsGV.setAdapter(drugSelectedAdapter);
        // Without pp the list is still empty, so sizing waits until the reply arrives and
        // refreshGridView calls initGridView.
        if (pp != null) {
            initGridView();
        }
        // Runs even when pp was passed, so the items shown are always replaced by the server's
        // current ones.
        loadPrescriptionDetails();
    }

    /**
     * 通过处方对象初始化处方基本信息（患者姓名、手机号、性别、药品类型）
     */
    private void initDataByPrescription() {
        drugList = pp.getItems();
        prescriptionId = pp.getPrescriptionId();
        fullname = pp.getFullname();
        mobile = pp.getMobile();
        sex = pp.getSex();
        memo = pp.getMemo();
        //自动识别原有药品类型
        drugType = pp.getDrugType();
        createdOn = pp.getCreatedOn();
        totalPrice = pp.getTotalPrice();
    }

    /**
     * Fills the text views from the fields and pp; needs pp non-null because of the express
     * lookup.
     */
    private void initView() {
        if (UtilString.isEmpty(memo)) {
            memo = "无";
        }
        String patientInfo = fullname;
        if (!TextUtils.isEmpty(mobile)) {
            patientInfo += "," + mobile;
        }
        patientInfoTV.setText(patientInfo);
        createdonTV.setText(createdOn);
        totalPriceTV.setText(totalPrice + "元");
        // A blank express number shows "待发货"; exactly "000000" shows only the company; any other
        // number shows company, a space and the number.
        if (!UtilString.isBlank(pp.getExpressNo())) {
            if (pp.getExpressNo().equals("000000")) {
                expressInfoTV.setText(pp.getExpressCompany());
            } else {
                expressInfoTV.setText(pp.getExpressCompany() + " " + pp.getExpressNo());
            }
        } else {
            expressInfoTV.setText("待发货");
        }
    }

    /**
     * Sets the grid's height by hand from its rows, since the rows are summed here rather than
     * measured by the grid.
     */
    private void initGridView() {
        int itemCount;
        if ("ZY".equals(drugType) || "KLJ".equals(drugType)) {
            itemCount = 2;
        } else {
            itemCount = 1;
        }
        int itemHeights = 0;
        drugsGV.setNumColumns(itemCount);//每行列数
        // Steps by the column count so each row is counted once by its first item: 5 items in 2
        // columns visit i = 0, 2, 4, giving three rows.
        for (int i = 0; i < drugSelectedAdapter.getCount(); i += itemCount) {
            // From KitKat on, the real first view of each row is inflated and measured with
            // unspecified specs (0 is an UNSPECIFIED spec); older versions add a fixed 50 pixels
            // per row for "ZY"/"KLJ" and 375 for other types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
                if (listItem != null) {
                    // 计算子项View 的宽高
                    listItem.measure(0, 0);
                    // 统计所有子项的总高度
                    itemHeights += listItem.getMeasuredHeight();
                }
            } else if ("ZY".equals(drugType) || "KLJ".equals(drugType)) {
                itemHeights += 50;
            } else {
                itemHeights += 375;
            }
        }
        ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
        params.height = itemHeights;
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);// 设置外边距
        drugsGV.setLayoutParams(params);
    }

    private void refreshGridView() {
        // Called only after a successful reply, closing the loading dialog managed by
        // BaseActivity.
        hideLoadingDialog();
        drugSelectedAdapter = new DrugSelectedGridAdapter(PrescribeByPatientDetailActivity.this, drugList, drugType, true, false, 0, handler);
        drugsGV.setAdapter(drugSelectedAdapter);
        initGridView();
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback://返回
                finish();
                break;
            case R.id.tv_express_info://跳转到物流快递页面
                // Opens the tracking page only for a real express number that is neither blank nor
                // "000000"; before pp exists the tap does nothing. The page address is built from
                // pp's order id.
                if (pp != null && !UtilString.isBlank(pp.getExpressNo()) && !pp.getExpressNo().equals("000000")) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("pageUrl", "https://m.app.example/et/" + pp.getOrderId());
                    intent.putExtra("needShare", false);
                    context.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 获取处方的药品明细
     */
    private void loadPrescriptionDetails() {
        Thread workThread = new LoadDetailThread();
        workThread.start();
    }

    /**
     * Runs the blocking detail request off the main thread and hands results back only through
     * handler messages, never touching views itself.
     */
    private class LoadDetailThread extends Thread {
        @Override
        public void run() {
            Map<String, String> params = null;
            try {
                String getPrescriptionDetailResultString = null;
                params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("prescriptionId", prescriptionId);

                // synPost blocks this thread; a null reply ends the thread without any message,
                // leaving the screen as it was.
                getPrescriptionDetailResultString = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/getDoctorPatientPrescriptionDetail.action", params);
                if (getPrescriptionDetailResultString != null) {
                    Log.d("收到明细列表", "length " + getPrescriptionDetailResultString.length());
                    PrescribeDetailEntity ppe = new Gson().fromJson(getPrescriptionDetailResultString, PrescribeDetailEntity.class);
                    // Only errorCode "ACK" counts as success; otherwise a non-empty errorMsg
                    // becomes message 3, and a null reply object or empty message is ignored
                    // silently.
                    if (ppe != null && ppe.getErrorCode() != null && ppe.getErrorCode().equals("ACK")) {
                        PrescribeDetail patientPrescription = ppe.getPatientPrescription();
                        if (patientPrescription != null) {
                            // The adapter still holds the old list until refreshGridView builds a
                            // new adapter from this one.
                            drugList = patientPrescription.getItems();

                            // When pp came from the intent, its basic fields are kept and only its
                            // items are replaced below.
                            if (pp == null) {//入参无处方数据的情况下，需要在获取数据后初始化处方基本信息
                                pp = new Prescription();

                                // String concatenation turns the id into text; a null id would
                                // become "null".
                                prescriptionId = patientPrescription.getPrescriptionId() + "";
                                fullname = patientPrescription.getPatientName();
                                mobile = patientPrescription.getMobile();
                                sex = patientPrescription.getSex();
                                memo = patientPrescription.getMemo();
                                drugType = patientPrescription.getDrugType();
                                totalPrice = patientPrescription.getTotalPrice();
                                createdOn = patientPrescription.getCreatedOn();

                                pp.setPrescriptionId(prescriptionId);
                                //患者信息在处方对象中
                                pp.setPatientAccountNo(patientPrescription.getPatientAccountNo());
                                pp.setFullname(fullname);//患者姓名在处方对象中
                                pp.setMobile(mobile);
                                pp.setSex(sex);

                                pp.setMemo(memo);
                                pp.setDrugType(drugType);
                            }

                            pp.setItems(drugList);
                            // Message 2 makes initView and refreshGridView run on the main thread,
                            // where views may be changed.
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        if (ppe != null && ppe.getErrorMsg() != null && ppe.getErrorMsg().length() > 0) {
                            Message msg = handler.obtainMessage(3);
                            msg.obj = ppe.getErrorMsg();
                            msg.sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, JSON parsing included, is only printed; no message is sent and the
                // previous state stays.
                e.printStackTrace();
            }
            super.run();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; once it
     * is collected, messages are dropped. Built in onCreate, so it handles messages on the main
     * thread.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescribeByPatientDetailActivity> mActivity;

        MyHandler(PrescribeByPatientDetailActivity activity) {
            mActivity = new WeakReference<PrescribeByPatientDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribeByPatientDetailActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    activity.initView();
                    activity.refreshGridView();
                    break;
                case 3:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

}
