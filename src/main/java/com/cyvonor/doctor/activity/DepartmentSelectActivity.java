/*
 * Loads the department list for the logged-in account and lets the user pick one, returning its
 * name and id to the caller. onCreate reads the account number from the "data" preferences and
 * starts GetDepartmentsThread. That thread posts to the gateway and hands the raw reply to
 * MyHandler. On the main thread, MyHandler hides the loading dialog and passes the JSON to
 * afterGetDataSuccess, which fills dataList and refreshes the adapter. Tapping a row, or the back
 * icon, sets the result and finishes.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.OptionVOAdapter;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询科室列表-供咨询选择 Description: 比如 医学物理学科;医学影像学科等
 */
public class DepartmentSelectActivity extends BaseActivity {

    private String accountNo;

    private Context context;

    @ViewInject(id = R.id.lv_department)
    private ListView listView;
    private ArrayList<OptionVO> dataList;
    private OptionVOAdapter optionAdapter;

    private MyHandler handler;

    /**
     * Holds the activity only weakly, so a message that arrives after the activity is gone does
     * nothing.
     */
    static class MyHandler extends Handler {
        WeakReference<DepartmentSelectActivity> mActivity;

        MyHandler(DepartmentSelectActivity activity) {
            mActivity = new WeakReference<DepartmentSelectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DepartmentSelectActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (activity != null) {
                activity.hideLoadingDialog();
            }

            // What 1 carries the reply and what 3 carries an error text. The thread's what 4
            // matches no case, so it only hides the loading dialog.
            switch (msg.what) {
            case 1:
                activity.afterGetDataSuccess(msg.getData().getString(
                        "resultJsonStr"));
                break;
            case 3:
                Toast.makeText(activity, msg.getData().getString("errorMsg"),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    private SharedPreferences sharedata;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView tobackIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optionvo_select);

        handler = new MyHandler(this);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);

        // Is an empty string when no login name was stored.
        accountNo = sharedata.getString("loginname", "");
        initView();
        new GetDepartmentsThread().start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        dataList = new ArrayList<OptionVO>();
        optionAdapter = new OptionVOAdapter(this, dataList);
        listView.setAdapter(optionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long rowId) {
                // dataList and the adapter share one list, so the position indexes straight into
                // it.
                OptionVO option = dataList.get(position);
                Intent data = new Intent();
                data.putExtra("name", option.getName());
                data.putExtra("departmentId", option.getVal());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private class GetDepartmentsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                String s = WebRequestUtils
                        .getInstance(
                                DepartmentSelectActivity.this
                                        .getApplicationContext()).synPost(
                                "https://api.clinic.example/gateway/getDepartmentsForDoctor.action",
                                params);
                // A null reply, or any exception, falls through to the what 4 message.
                if (s != null) {
                    final Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", s);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * Backing out still returns RESULT_OK, but with an empty name and no departmentId.
     */
    public void click(View view) {
        switch (view.getId()) {
        case R.id.toback:
            Intent data = new Intent();
            data.putExtra("name", "");
            setResult(RESULT_OK, data);
            finish();
            break;
        default:
            break;
        }
    }

    private void afterGetDataSuccess(String resultJsonStr) {
        // An empty reply returns silently, with no error toast.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        JSONObject jsonO = null;
        JSONArray jsonA = null;
        try {
            jsonO = new JSONObject(resultJsonStr);
            String errorCode = jsonO.getString("errorCode");
            // Only an "ACK" errorCode fills the list. A missing key throws JSONException and ends
            // in the error toast.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                dataList.clear();
                jsonA = jsonO.getJSONArray("consultDepartments");
                OptionVO optionVO;
                if (jsonA != null && jsonA.length() > 0) {
                    for (int i = 0; i < jsonA.length(); i++) {
                        // A row missing "name" or "departmentId" is skipped while the other rows
                        // are still added.
                        try {
                            jsonO = jsonA.getJSONObject(i);
                            optionVO = new OptionVO(jsonO.getString("name"), "",
                                    jsonO.getString("departmentId"), "", "");
                            dataList.add(optionVO);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Without this call, the ListView would not show the rebuilt dataList.
                optionAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for a non-ACK code or malformed JSON, and shows the failure text through the
        // handler.
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }
}
