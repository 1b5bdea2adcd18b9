/*
 * Shows a paged, pull-to-refresh list of doctor entries that the server returns for the logged-in
 * account, and has a button that opens a share screen for the cached profile of the current
 * doctor. A worker thread posts the paging parameters to a gateway action. It hands the raw
 * response to a weak-reference Handler on the main thread, which either parses it into Doctor rows
 * or shows an error and closes the refresh indicator. The refresh listeners, the worker thread and
 * the handler all share pageNumber, totalPages, refreshMode and detailList. detailList is the same
 * list the adapter renders, so each change to it is followed by notifyDataSetChanged. Tapping a
 * row whose status is "1" opens that doctor's friend detail screen.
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
import com.cyvonor.model.Doctor;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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

public class InviteDoctorListActivity extends BaseActivity {
    /**
     * Created in onCreate before the first load, because the worker thread posts every result
     * through it.
     */
    private InviteDoctorListActivity.MyHandler handler;
    private SharedPreferences sharedata;
    /** 当前登录用户 accountNo */
    private String accountNo;
    /** 当前医生 accountNo */
    private String doctorAccountNo;
    /**
     * Hidden when the list has rows after a successful load, and shown when it is empty or when
     * message 2 arrives.
     */
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;
    /**
     * The activity itself; the adapter uses it to read colour resources.
     */
    private Context context;

    /**
     * Renders detailList by reference, so additions and clears made to detailList appear after
     * notifyDataSetChanged.
     */
    private DetailAdapter mAdapter;

    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;

    /** 数据列表 */
    private List<Doctor> detailList = new ArrayList<>();
    /** 数据是否正在载入*/
    private boolean isLoading;
    /** 页码*/
    private int pageNumber;
    /** 一页显示的条目数*/
    private int pageSize;
    /** 总的条目数*/
    private int totalCount;
    /** 总的页码数*/
    private int totalPages = 1;

    /** 滑动方式1下拉刷新 ，2上拉刷新*/
    private int refreshMode = 1;
    /**
     * Cached profile of the logged-in doctor, needed by the share button. It stays null when no
     * cached JSON exists or the JSON does not parse, and the share button then does nothing.
     */
    private Doctor doctor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_doctor_list);
        this.context = this;
        this.sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Reads the login name from the "data" preferences; it is "" when nothing is stored.
        this.accountNo = sharedata.getString("loginname", "");
        this.isLoading = false;

        this.handler = new InviteDoctorListActivity.MyHandler(this);
        // Reads the same "loginname" key as accountNo, so both fields hold the same value.
        this.doctorAccountNo = sharedata.getString("loginname", "");
        // The cache key is "doctor" plus the account number; for example, account "1001" reads key
        // "doctor1001". An empty result skips parsing.
        String doctorJsonStr = sharedata.getString("doctor" + this.doctorAccountNo, "");
        if (!doctorJsonStr.equals("")) {
            Gson gson = new Gson();
            try {
                // A JsonSyntaxException is only printed, which leaves doctor null.
                this.doctor = gson.fromJson(doctorJsonStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // Paging starts at page 1 with 10 rows per request; the worker thread sends both values as
        // strings.
        this.pageSize = 10;
        this.pageNumber = 1;
        this.mListView = findViewById(R.id.listview);
        this.mAdapter = new DetailAdapter(this.context, this.detailList);
        this.mListView.setAdapter(mAdapter);
        // BOTH turns on pull-down, which reloads from page 1, and pull-up, which requests the next
        // page.
        this.mListView.setMode(PullToRefreshBase.Mode.BOTH);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Subtracts 1 because position counts a header row before the first data row.
                    // Any exception, such as an out-of-range index, is swallowed and nothing
                    // opens.
                    Doctor doctor = detailList.get(position - 1);
                    String status = doctor.getStatus();
                    // A null status counts as "0". Only "1" opens the detail screen, which matches
                    // the green colouring in the adapter.
                    if ((status == null ? "0" : status).equals("1")) {
                        Intent intent = new Intent();
                        intent.putExtra("friendAccountNo", doctor.getDoctorAccountNo());
                        intent.putExtra("isFriend", true);
                        intent.setClass(context, DoctorFriendDetailActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });
        this.mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                //下拉刷新
                pageNumber = 1;
                // The list is cleared before the response arrives, so old rows disappear at once.
                // afterGetDataSuccess clears it again for page 1.
                isLoading = true;
                refreshMode = 1;
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                loadInviteDoctorList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                //上拉加载更多
                pageNumber += 1;
                refreshMode = 2;
                if (pageNumber <= totalPages) {
                    isLoading = true;
                    loadInviteDoctorList();
                } else {
                    // When no pages remain, message 4 only ends the refresh indicator, after a
                    // 1000 ms delay.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });
        //如果网络状态可用，并且标记不是载入状态，则载入数据
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
            isLoading = true;
            loadInviteDoctorList();
        }
    }

    /**
     * Each call starts a new thread. The thread reads pageNumber and pageSize when it runs, so
     * callers must set them first.
     */
    private void loadInviteDoctorList() {
        (new GetInviteDoctorListThread()).start();
    }

    /**
     * 耗时操作获取数据成功之后的UI界面处理
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        // The refresh indicator closes first, so it also ends when the response is empty or fails
        // to parse.
        this.closeLoadingRL();
        // An empty or null response leaves the list and the empty view unchanged.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        Log.e("===", resultJsonStr);
        try {
            JSONObject resultJSON = new JSONObject(resultJsonStr);
            // getString throws if errorCode is missing, and the outer catch then leaves the list
            // as it was. Only "ACK" counts as success.
            String errorCode = resultJSON.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                //获取列表数据成功
                if (this.pageNumber == 1) {
                    this.detailList.clear();
                    this.mAdapter.notifyDataSetChanged();
                }
                if (resultJSON.has("totalPages")) {
                    // A missing totalPages counts as 1, so the next pull-up moves to page 2, which
                    // is past the last page, and no request is made.
                    this.totalPages = resultJSON.getInt("totalPages");
                } else {
                    this.totalPages = 1;
                }
                // getJSONArray throws when "doctors" is absent. totalPages has already been
                // updated at that point, but no rows change.
                JSONArray doctorListJSON = resultJSON.getJSONArray("doctors");
                if (doctorListJSON != null && doctorListJSON.length() > 0) {
                    for (int i = 0; i < doctorListJSON.length(); i++) {
                        // Each row is parsed in its own try, so a row missing any of the seven
                        // required keys is skipped while the other rows are still added.
                        // doctorAccountNo is optional and stays unset when absent.
                        try {
                            JSONObject singleDoctorJSON = doctorListJSON.getJSONObject(i);
                            Doctor doctor = new Doctor();
                            doctor.setName(singleDoctorJSON.getString("name"));
                            doctor.setDepartmentName(singleDoctorJSON.getString("departmentName"));
                            doctor.setHospitalName(singleDoctorJSON.getString("hospitalName"));
                            doctor.setStatus(singleDoctorJSON.getString("status"));
                            doctor.setStatusName(singleDoctorJSON.getString("statusName"));
                            doctor.setProfessional(singleDoctorJSON.getString("professional"));
                            doctor.setRejectReason(singleDoctorJSON.getString("rejectReason"));
                            if (singleDoctorJSON.has("doctorAccountNo")) {
                                doctor.setDoctorAccountNo(singleDoctorJSON.getString("doctorAccountNo"));
                            }
                            this.detailList.add(doctor);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.mAdapter.notifyDataSetChanged();
                // Visibility depends on the whole accumulated list, not only on the page just
                // loaded.
                if (this.detailList.size() > 0) {
                    this.emptyRL.setVisibility(View.GONE);
                } else {
                    this.emptyRL.setVisibility(View.VISIBLE);
                }
            } else {
                //获取列表数据失败
                Toast.makeText(this, resultJSON.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏载入框
     */
    private void closeLoadingRL() {
        //通知结束
        this.mListView.onRefreshComplete();
    }

    /**
     * Called by handler message 2.
     */
    private void showEmptyRL() {
        this.emptyRL.setVisibility(View.VISIBLE);
    }

    /**
     * Bound to the back and share views through the ViewInject click attribute.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                // Opens the share board only when the cached profile was loaded. It passes
                // inviteOption 2, inviteDoctor 1 and the Doctor object as extras.
                if (this.doctor != null) {
                    Intent intent = new Intent();
                    intent.setClass(InviteDoctorListActivity.this.context, CustomShareBoard.class);
                    intent.putExtra("inviteOption", 2);
                    intent.putExtra("inviteDoctor", 1);
                    intent.putExtra("doctor", this.doctor);
                    InviteDoctorListActivity.this.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 耗时过程，获取数据
     */
    private class GetInviteDoctorListThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Numbers are sent as strings; for example, page 2 of size 10 gives "2" and "10".
                Map params = new HashMap();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", InviteDoctorListActivity.this.accountNo);
                params.put("pageSize", InviteDoctorListActivity.this.pageSize + "");
                params.put("pageNumber", InviteDoctorListActivity.this.pageNumber + "");
                String url = "https://m.clinic-portal.example/gateway/getDoctorApplicationByInvite.action";
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                // synPost blocks, which is why it runs on this worker thread. Whatever it returns,
                // including null, goes to message 10, where afterGetDataSuccess ignores empty
                // values.
                String result = requestUtils.synPost(url, params);
                Message msg = InviteDoctorListActivity.this.handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", result);
                InviteDoctorListActivity.this.handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // 网络异常
                Message msg = InviteDoctorListActivity.this.handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
                InviteDoctorListActivity.this.handler.sendMessage(msg);
            }
        }
    }

    /**
     * 防止内存泄漏
     */
    static class MyHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive; messages are
         * dropped once the activity has been collected.
         */
        WeakReference<InviteDoctorListActivity> mActivity;

        MyHandler(InviteDoctorListActivity activity) {
            mActivity = new WeakReference<InviteDoctorListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            InviteDoctorListActivity theActivity = mActivity.get();
            if (null == theActivity) {
                return;
            }
            // The message codes are 2 to show the empty view, 10 to parse a response, 11 for a
            // network error and 4 to end the refresh indicator.
            switch (msg.what) {
                case 2:
                    theActivity.showEmptyRL();
                    break;
                case 10:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    theActivity.closeLoadingRL();
                    // After a failed pull-up, the page number is rolled back. For example, with
                    // pages 1 and 2 loaded, a failed request for page 3 resets pageNumber to 2, so
                    // the next pull-up asks for page 3 again.
                    if (theActivity.refreshMode == 2 && theActivity.pageNumber > 1) {
                        theActivity.pageNumber -= 1;
                    }
                    break;
                case 4:
                    theActivity.closeLoadingRL();
                    break;
            }
        }
    }

    /**
     * 列表适配器
     */
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * The same list instance as the activity's detailList.
         */
        private List<Doctor> balanceList;

        DetailAdapter(Context context, List<Doctor> list) {
            inflater = LayoutInflater.from(context);
            this.balanceList = list;
        }

        @Override
        public int getCount() {
            if (this.balanceList != null) {
                return this.balanceList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // This returns null and getItemId returns 0; the item click listener reads detailList
            // directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InviteDoctorListActivity.ViewHolder holder;
            // New rows are inflated and their views are cached in a ViewHolder tag. Recycled rows
            // reuse the tag and skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_invite_doctor_list, null);
                holder = new InviteDoctorListActivity.ViewHolder();
                holder.nameTV = convertView.findViewById(R.id.tv_doctor_name);
                holder.professionalTV = convertView.findViewById(R.id.tv_professional);
                holder.statusTV = convertView.findViewById(R.id.tv_status);
                holder.hospitalTV = convertView.findViewById(R.id.tv_hospital_info);
                holder.reasonTV = convertView.findViewById(R.id.tv_reason);
                convertView.setTag(holder);
            } else {
                holder = (InviteDoctorListActivity.ViewHolder) convertView.getTag();
            }
            Doctor doctor = this.balanceList.get(position);
            if (doctor != null) {
                holder.nameTV.setText(doctor.getName());
                // A null professional title is shown as empty text.
                holder.professionalTV.setText(doctor.getProfessional() != null ? doctor.getProfessional() : "");
                holder.hospitalTV.setText(doctor.getDepartmentName() + " " + doctor.getHospitalName());
                String rejectReason = doctor.getRejectReason();
                // Both branches set visibility, because a recycled row may still show the reason
                // from its previous doctor.
                if (UtilString.isBlank(rejectReason)) {
                    holder.reasonTV.setVisibility(View.GONE);
                } else {
                    holder.reasonTV.setVisibility(View.VISIBLE);
                    holder.reasonTV.setText(rejectReason);
                }
                String status = doctor.getStatus();
                if (status == null) {
                    status = "0";
                }
                // A status of "0" or null is grey, "1" is green and any other value is red. The
                // displayed text comes from statusName.
                if (status.equals("0")) {
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.gray2));
                } else if (status.equals("1")) {
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                } else {
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                }
                holder.statusTV.setText(doctor.getStatusName());
            }
            return convertView;
        }
    }

    /**
     * Holds one row's text views, stored as the row's tag.
     */
    class ViewHolder {
        TextView nameTV;
        TextView professionalTV;
        TextView statusTV;
        TextView hospitalTV;
        TextView reasonTV;
    }
}
