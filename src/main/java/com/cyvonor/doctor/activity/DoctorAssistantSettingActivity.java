/*
 * Loads the logged-in doctor's assistants from the server and shows them next to a list of rule
 * tips. onCreate reads the account number from preferences, binds both lists to their backing
 * lists and starts GetDoctorAssistantsThread. That thread posts the raw response to MyHandler as
 * message 1. The handler then calls afterUpdateSuccess on the main thread, which rebuilds
 * assistantList and posts message 6 to refresh the list, message 5 for tips, or message 3 for an
 * error toast. Inviting or editing an assistant opens InviteAssistantActivity for a result, and a
 * RESULT_OK reply reloads the list.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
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
 * 助手设置activity界面
 *
 */
public class DoctorAssistantSettingActivity extends BaseActivity {
    private Context context;
    private SharedPreferences sharedata;
    /**
     * Created in onCreate, so it runs on the main thread; every background result goes through it
     * so list and view changes happen on that thread.
     */
    private DoctorAssistantSettingActivity.MyHandler handler;

    /**
     * The annotation names click as the handler for these views, and click tells them apart by
     * view id.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    @ViewInject(click = "click", id = R.id.rl_invite)
    private RelativeLayout toInviteRL;

    @ViewInject(click = "click", id = R.id.ll_view_demo)
    private LinearLayout viewDemoLL;

    /**
     * Shown instead of the assistant list when assistantList is empty.
     */
    @ViewInject(click = "click", id = R.id.empty_ll)
    private LinearLayout emptyLL;

    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    /**
     * Read from the "loginname" preference, falling back to an empty string, and sent to the
     * server as fromAccountNo.
     */
    private String doctorAccountNo;

    //规则相关控件

    private ListView rewardsLV;
    private TipsAdapter adapter;
    /**
     * Backing list of TipsAdapter, rebuilt by initConsultTipsView; when it is filled, its first
     * entry is a group header.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();

    //助手列表相关
    private ListView assLV;
    private AssistantAdapter assAdapter;
    /**
     * The same list instance is handed to AssistantAdapter and read by the row click listener, so
     * changes followed by notifyDataSetChanged show up without rebinding.
     */
    private List<Doctor> assistantList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assistant_setting);

        context = this;
        handler = new DoctorAssistantSettingActivity.MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        //规则列表相关初始化
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        //助手列表相关初始化
        assAdapter = new AssistantAdapter(context, assistantList);
        assLV = findViewById(R.id.lv_doctors);
        assLV.setAdapter(assAdapter);

        // The position indexes assistantList directly because the adapter serves that same list;
        // the editor gets the Doctor and uses request code 2.
        assLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Doctor doctor = assistantList.get(position);
                if(doctor != null) {
                    //编辑
                    Intent intent = new Intent(context, InviteAssistantActivity.class);
                    intent.putExtra("editDoctor", doctor);
                    startActivityForResult(intent, 2);

                }

            }
        });

        // First load; later loads come only from onActivityResult.
        GetDoctorAssistantsThread gdat = new GetDoctorAssistantsThread();
        gdat.start();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_invite:
                Intent in = new Intent(this, InviteAssistantActivity.class);
                // Request code 1 marks a new invite, 2 marks an edit; onActivityResult reloads for
                // either.
                startActivityForResult(in, 1);
                break;
            case R.id.ll_view_demo:
                Intent intent = new Intent(this, PicturePreviewActivity.class);
                // Only a relative path is passed; the preview screen resolves it.
                intent.putExtra("url", "/media/doctor_assistant_demo.png");
                startActivity(intent);
                break;

        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child screens leave the current list untouched.
        if(resultCode == RESULT_OK) {
            //新增助手成功刷新列表
            if(requestCode == 1 || requestCode == 2) {
                // A fresh thread is needed each time because a Thread object cannot be started
                // twice.
                GetDoctorAssistantsThread gdat = new GetDoctorAssistantsThread();
                gdat.start();
            }
        }
    }

    /**
     * 请求服务器得到信息成功后处理的数据
     *
     * @param resultJsonStr
     */
    public void afterUpdateSuccess(String resultJsonStr) {
        // Fallback text, also reused when the server's message turns out empty.
        String errorMsg = "请求失败，请稍后重试";
        try {
            JSONObject jsobj = new JSONObject(resultJsonStr);
            // A missing key makes getString throw JSONException, which lands in the catch and
            // turns into the network-error text.
            String errorCode = jsobj.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                JSONObject dataObj = jsobj.getJSONObject("data");

                // Cleared before parsing so a reload replaces the rows instead of appending to
                // them.
                assistantList.clear();
                JSONArray assistantArr = dataObj.getJSONArray("assistants");
                // Both branches post message 6; refreshAssListView itself chooses between the list
                // and the empty layout by checking the size.
                if (assistantArr != null && assistantArr.length() > 0) {
                    for(int i = 0; i < assistantArr.length(); i++) {
                        JSONObject jobj = assistantArr.getJSONObject(i);
                        Doctor doctor = new Doctor();
                        doctor.setName(jobj.getString("name"));
                        doctor.setMobile(jobj.getString("mobile"));
                        doctor.setStatus(jobj.getString("status"));
                        doctor.setStatusName(jobj.getString("statusName"));

                        // doctorId is optional, while applicationId is required and is stored as
                        // the hospital id.
                        if(jobj.has("doctorId")) {
                            doctor.setDoctorId(jobj.getLong("doctorId"));
                        }

                        doctor.setHospitalId(jobj.getLong("applicationId"));

                        assistantList.add(doctor);
                    }


                    handler.sendEmptyMessage(6);
                } else {
                    //显示空布局
                    handler.sendEmptyMessage(6);
                }

                // The tips array travels to the handler as a string and is parsed again in
                // initConsultTipsView.
                if (dataObj.has("tips")) {
                    JSONArray jsonArray = dataObj.getJSONArray("tips");
                    Message msg = handler.obtainMessage(5);
                    Bundle b = msg.getData();
                    b.putString("tipsarr", jsonArray.toString());
                    handler.sendMessage(msg);
                }

                // Returning here skips the error toast below.
                return;
            }else {
                // A reply other than ACK shows the server's own message.
                errorMsg = jsobj.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }
        // Covers both a null and an empty message.
        if(TextUtils.isEmpty(errorMsg)) {
            errorMsg = "请求失败，请稍后重试";
        }

        Message msg = handler.obtainMessage(3);
        Bundle b = msg.getData();
        b.putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    //刷新助手列表
    private void refreshAssListView() {
        // Decides between the list and the empty layout from the current size.
        if(assistantList.size() <= 0) {
            assLV.setVisibility(View.GONE);
            emptyLL.setVisibility(View.VISIBLE);
        }else {
            assLV.setVisibility(View.VISIBLE);
            emptyLL.setVisibility(View.GONE);
        }

        // The invite row is hidden once there are three or more assistants, e.g. two rows keep it
        // visible, three hide it.
        if(assistantList.size() >= 3) {
            toInviteRL.setVisibility(View.GONE);
        } else {
            toInviteRL.setVisibility(View.VISIBLE);
        }


        //重置listview的layout
        resetAssistantListViewLayout();

        //通知数据刷新
        assAdapter.notifyDataSetChanged();
    }


    /**
     * 显示提示信息
     */
    private void showTips(String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * 初始化问诊规则view
     */
    private void initConsultTipsView(String jsonStr) {
        if (Util.isEmpty(jsonStr)) {
            return;
        }

        try {
            // Previous tips are dropped so repeated loads do not duplicate them.
            expressList.clear();

            JSONArray jsonArray = new JSONArray(jsonStr);
            // The header entry is added only when there is at least one tip, e.g. two tips give
            // three entries.
            if (jsonArray.length() > 0) {
                ExpressInfo ei;
                ei = new ExpressInfo();
                ei.setContent("说明：");
                ei.setGroup(true);
                expressList.add(ei);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String content = obj.getString("title");
                    String keyword = "";
                    // Keyword is optional and defaults to an empty string.
                    if (obj.has("keyword")) {
                        keyword = obj.getString("keyword");
                    }

                    ei = new ExpressInfo();
                    ei.setContent(content == null ? "" : content);
                    ei.setGroup(false);
                    ei.setKeyword(keyword);

                    expressList.add(ei);
                }
            }

            adapter.notifyDataSetChanged();
            resetListViewLayout();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Static with a weak reference so queued messages do not keep a closed activity alive; a
     * message that arrives after the activity is gone is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorAssistantSettingActivity> mActivity;

        MyHandler(DoctorAssistantSettingActivity activity) {
            mActivity = new WeakReference<DoctorAssistantSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorAssistantSettingActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // Runs for every message, including 5 and 6, before the switch.
            theActivity.hideLoadingDialog();

            // Codes: 1 raw response, 3 error text, 5 tips JSON, 6 assistant list refresh; other
            // codes are ignored.
            switch (msg.what) {
                case 1:// 数据请求完毕
                    theActivity.afterUpdateSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    //显示错误信息
                    String errorMsg = msg.getData().getString("errorMsg");
                    theActivity.showTips(errorMsg);
                    break;
                case 5:
                    theActivity.initConsultTipsView(msg.getData().getString("tipsarr"));
                    break;
                case 6:
                    theActivity.refreshAssListView();
                    break;
            }
        }

    }


    /**
     * Sets the tips list height to the sum of its row heights so every row is laid out at once.
     */
    private void resetListViewLayout() { // 重置listview的layout

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {

            int deviceVersion = Build.VERSION.SDK_INT;
            // From KITKAT on, each row is inflated and measured with unspecified specs; older
            // versions assume 430 px per row, e.g. three rows give 1290.
            if (deviceVersion >= Build.VERSION_CODES.KITKAT) {

                View listItem = adapter.getView(i, null, rewardsLV);

                if(listItem != null) {
                    // 计算子项View 的宽高
                    listItem.measure(0, 0);
                    // 统计所有子项的总高度
                    totalHeight += listItem.getMeasuredHeight();
                }
            }else {
                totalHeight += 430;
            }

        }

        // The cast below requires the parent layout to supply MarginLayoutParams, or it throws
        // ClassCastException.
        ViewGroup.LayoutParams params = rewardsLV.getLayoutParams();

        params.height = totalHeight;

        // Only the top margin is converted from dp; the other three margins are 10 raw pixels.
        int px10 = ScreenUtil.dip2px(context, 10);

        ((ViewGroup.MarginLayoutParams) params).setMargins(10, px10, 10, 10);

        rewardsLV.setLayoutParams(params);
    }


    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window is destroyed.
        if (existDialog != null)
            existDialog.dismiss();
        if (forceDialog != null)
            forceDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Cached in each row's tag so reused rows skip findViewById.
     */
    class ViewHolder {
        TextView nameTV;
        TextView mobileTV;
        TextView statusTV;
        View splitLineV;
    }

    //助手列表listview 适配器
    private class AssistantAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private List<Doctor> balanceList;

        AssistantAdapter (Context context, List<Doctor> balanceList) {
            this.inflater = LayoutInflater.from(context);
            this.balanceList = balanceList;
        }

        @Override
        public int getCount() {
            // Returns zero when no list was given.
            return balanceList != null ? balanceList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null and getItemId returns 0; the row click listener reads assistantList
            // directly, so nothing here relies on either.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_assistant_list, null);

                holder = new ViewHolder();
                holder.nameTV = convertView.findViewById(R.id.tv_fullname);
                holder.mobileTV = convertView.findViewById(R.id.tv_mobile);
                holder.statusTV = convertView.findViewById(R.id.tv_status);
                holder.splitLineV = convertView.findViewById(R.id.v_split_line);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hides the divider on the last row only, e.g. with three rows positions 0 and 1 show
            // it and 2 hides it.
            if(position == balanceList.size() - 1) {
                holder.splitLineV.setVisibility(View.GONE);
            } else {
                holder.splitLineV.setVisibility(View.VISIBLE);
            }

            Doctor info = balanceList.get(position);

            if(info != null) {
                holder.nameTV.setText(info.getName());
                holder.mobileTV.setText(info.getMobile());
                String status = info.getStatus();
                // A missing status is styled like "0"; "1" and "2" have their own styles and every
                // other value gets the gray style.
                if(status == null) status = "0";
                if(status.equals("0")) {
                    // context here is the enclosing activity's field, since this adapter is an
                    // inner class.
                    holder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_orange_light_border_white_bg_corner8));
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
                } else if(status.equals("1")) {
                    holder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_blue_light_border_white_bg_corner8));
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                } else if(status.equals("2")) {
                    holder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_red_border_white_bg_corner8));
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                }else {
                    holder.statusTV.setBackground(context.getResources().getDrawable(R.drawable.button_gray_light_border_white_bg_corner8));
                    holder.statusTV.setTextColor(context.getResources().getColor(R.color.gray2));
                }

                holder.statusTV.setText(info.getStatusName());
            }
            return convertView;
        }
    }


    /**
     * 获取助手列表线程
     */
    private class GetDoctorAssistantsThread extends Thread {
        /**
         * Runs off the main thread so the network call does not block the UI; only a non-null
         * response produces message 1.
         */
        @Override
        public void run() {
            try {

                // 请求参数列表
                Map<String, String> params = new HashMap<String, String>();
                // The server identifies the doctor by this account number only.
                params.put("fromAccountNo", doctorAccountNo);


                String url = "https://m.clinic.example/gateway/getDoctorAssistants.action";
                String myUrl = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);

                if (myUrl != null) {

                    Message msg = handler.obtainMessage(1);

                    Bundle b = msg.getData();
                    b.putString("resultJsonStr", myUrl);

                    handler.sendMessage(msg);
                    return;
                }


            } catch (Exception e) {
            }

            // Does nothing, because this Thread was created without a Runnable target.
            super.run();
        }

    }

    /**
     * 调整助手列表的layout
     */
    private void resetAssistantListViewLayout() { // 重置listview的layout

        int totalHeight = 0;
        for (int i = 0; i < assAdapter.getCount(); i++) {
            int deviceVersion = Build.VERSION.SDK_INT;
            if (deviceVersion >= Build.VERSION_CODES.KITKAT) {

                View listItem = assAdapter.getView(i, null, assLV);

                if(listItem != null) {
                    // 计算子项View 的宽高
                    listItem.measure(0, 0);
                    // 统计所有子项的总高度
                    totalHeight += listItem.getMeasuredHeight();
                }
            }else {
                totalHeight += 430;
            }

        }

        ViewGroup.LayoutParams params = assLV.getLayoutParams();

        params.height = totalHeight;

        int px10 = ScreenUtil.dip2px(context, 10);

        ((ViewGroup.MarginLayoutParams) params).setMargins(10, px10, 10, 10);

        assLV.setLayoutParams(params);
    }
}
