/*
 * Shows the logged-in doctor's medical inquiry orders as a list of patients, and tapping a row
 * opens a chat with that patient. A worker thread posts the account number to the order-list
 * endpoint and passes the raw reply to a weak-referenced handler on the main thread, using what 1
 * for a reply body or what 2 for a null reply or an exception. The handler hides the loading
 * dialog and then either parses the JSON into Patient rows or reveals the empty panel. The rows go
 * into exportList, which the adapter reads directly. Loading starts in onCreate and again in every
 * onResume, so a first launch sends two requests.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.ui.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalInquiryPatientsActivity extends BaseActivity{

    private Context context;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    /**
     * The adapter holds this same list instance. It is cleared and refilled in place, so rows
     * change only after notifyDataSetChanged.
     */
    private List<Patient> exportList;
    @ViewInject(id = R.id.lv_exports)
    private ListView exportListView;
    private MeidcalInquiryAdapter mAdapter;
    private SharedPreferences sharedata;
    private boolean isLoading;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;
    private ImageView backIV;
    private boolean allLoaded;
    private String accountNo;
    private Intent intent;
    private MyHandler handler;
    private String patientAccountNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_inquiry_patients);
        this.intent = getIntent();
        this.context = this;
        this.handler = new MyHandler(this);
        this.sharedata = this.context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The account number comes from the "loginname" preference, or is empty if none is saved.
        // It is sent as fromAccountNo on each request.
        this.accountNo = this.sharedata.getString("loginname", "");
        this.exportList = new ArrayList();
        this.mAdapter = new MeidcalInquiryAdapter(this.exportList);
        this.exportListView.setAdapter(this.mAdapter);
        this.exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes exportList directly. This matches the adapter because the
                // list is only changed on the main thread.
                Patient p = MedicalInquiryPatientsActivity.this.exportList.get(position);
                if (p != null) {
                    Intent intent = new Intent(MedicalInquiryPatientsActivity.this.context, ChatActivity.class);
                    // The chat is addressed by the patient's account number, with type 1 and an
                    // empty toAccountType passed through as they are.
                    intent.putExtra("identify", p.getAccountNo());
                    intent.putExtra("type", 1);
                    intent.putExtra("toAccountType", "");
                    MedicalInquiryPatientsActivity.this.context.startActivity(intent);
                }
            }
        });
        // onResume also starts a load, so this request and the one from onResume both run on first
        // launch. Each reply rebuilds the list from scratch.
        new GetMedicalInquiryOrdersThread().start();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        new GetMedicalInquiryOrdersThread().start();
        super.onResume();
    }


    private class GetMedicalInquiryOrdersThread extends Thread {
        private GetMedicalInquiryOrdersThread() {
        }

        public void run() {
            try {
                Map<String, String> map = new HashMap();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", MedicalInquiryPatientsActivity.this.accountNo);
                // synPost blocks this worker thread until the reply arrives. A null reply is
                // treated like a failure and sends what 2.
                String result = WebRequestUtils.getInstance(MedicalInquiryPatientsActivity.this.getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/getMedicalInquiryOrderList.action", map);
                if (result != null) {
                    // The body goes into the message bundle under "resultJsonStr", the key that
                    // handleMessage reads for what 1.
                    Message msg = MedicalInquiryPatientsActivity.this.handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", result);
                    MedicalInquiryPatientsActivity.this.handler.sendMessage(msg);
                    return;
                }
                MedicalInquiryPatientsActivity.this.handler.sendEmptyMessage(2);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one thrown while parsing the URL or the reply, ends in
                // the same empty-panel path as a null reply.
                MedicalInquiryPatientsActivity.this.handler.sendEmptyMessage(2);
            }
            // Thread.run without a Runnable does nothing. It is only reached on the paths that do
            // not return early.
            super.run();
        }
    }

    /**
     * Only the empty panel is shown here. The list view and its rows are left as they were.
     */
    private void showEmptyRL() {
        this.emptyRL.setVisibility(View.VISIBLE);
    }

    /**
     * The list is filled only when errorCode is "ACK" and "orders" is a non-empty array. Every
     * other case falls through to the empty state below. On "ACK" the list is cleared before the
     * array is checked, so an "ACK" with zero orders leaves it empty.
     */
    private void afterGetDataSuccess(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject json = new JSONObject(msg);
                // getString throws JSONException when "errorCode" is missing. The catch then leads
                // to the empty state.
                String errorCode = json.getString("errorCode");
                if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                    this.exportList.clear();
                    JSONArray array = json.getJSONArray("orders");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            Patient p = new Patient();
                            p.setAccountNo(item.getString("patientAccountNo"));
                            p.setFullName(item.getString("patientName"));
                            p.setPic(item.getString("patientPic"));
                            // The order date is stored in the birthday field. The adapter shows it
                            // in the time column.
                            p.setBirthday(item.getString("orderDate"));
                            // If an order has no "medicalRecord" object, an exception is thrown
                            // here. The loop stops with the list only partly filled, and the empty
                            // panel is shown while the list view is hidden.
                            JSONObject medicalRecord= item.getJSONObject("medicalRecord");
                            // The chief complaint is stored in tags. It is shown as the row's
                            // last-message line.
                            p.setTags(medicalRecord.getString("chiefComplain"));
                            this.exportList.add(p);
                        }
                        this.mAdapter.notifyDataSetChanged();
                        this.exportListView.setVisibility(View.VISIBLE);
                        this.emptyRL.setVisibility(View.GONE);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This point is reached for an empty body, a non-"ACK" code, an empty orders array or a
        // parse error.
        this.mAdapter.notifyDataSetChanged();
        this.exportListView.setVisibility(View.GONE);
        this.emptyRL.setVisibility(View.VISIBLE);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                return;
            default:
                return;
        }
    }


    /**
     * The handler is static and holds the activity only weakly, so queued replies do not keep a
     * finished activity alive. Messages that arrive after it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MedicalInquiryPatientsActivity> mActivity;

        MyHandler(MedicalInquiryPatientsActivity mActivity) {
            this.mActivity = new WeakReference(mActivity);
        }

        public void handleMessage(Message msg) {
            MedicalInquiryPatientsActivity theActivity = this.mActivity.get();
            if (theActivity != null) {
                if (theActivity != null) {
                    // The loading dialog is hidden for every message, whatever its what value.
                    theActivity.hideLoadingDialog();
                }
                switch (msg.what) {
                    case 1:
                        theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                        return;
                    case 2:
                        theActivity.showEmptyRL();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * view and viewHolder are fields reused by every getView call. They are valid only during the
     * current call.
     */
    private class MeidcalInquiryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Patient> mList;
        private ImageDownLoader mImageDownLoader;
        private View view;
        private ViewHolder viewHolder = null;

        public class ViewHolder {
            public CircleImageView avatar;
            public TextView lastMessage;
            public TextView time;
            public TextView tvName;

            ViewHolder() {
            }
        }

        MeidcalInquiryAdapter(List<Patient> list) {
            this.inflater = LayoutInflater.from(MedicalInquiryPatientsActivity.this.context);
            this.mList = list;
            this.mImageDownLoader = new ImageDownLoader(MedicalInquiryPatientsActivity.this.context);
        }

        public int getCount() {
            if (this.mList != null) {
                return this.mList.size();
            }
            return 0;
        }

        public Patient getItem(int position) {
            return this.mList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick carries no information.
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder that was attached with setTag when the row was
            // first inflated.
            if (convertView != null) {
                this.view = convertView;
                this.viewHolder = (ViewHolder) convertView.getTag();
            } else {
                // The row is inflated with a null parent, so the root layout params of the row XML
                // are not applied.
                this.view = this.inflater.inflate(R.layout.adaptor_medical_inquiry_order, null);
                this.viewHolder = new ViewHolder();
                this.viewHolder.tvName = this.view.findViewById(R.id.name);
                this.viewHolder.avatar = this.view.findViewById(R.id.avatar);
                this.viewHolder.lastMessage = this.view.findViewById(R.id.last_message_tv);
                this.viewHolder.time = this.view.findViewById(R.id.message_time);
                this.view.setTag(this.viewHolder);
            }
            Patient p = getItem(position);
            String name = p != null ? p.getFullName() : "";
            // The tested string is the empty literal, so the condition always holds and headPath
            // is the patient's pic value.
            String headPath =  TextUtils.isEmpty("") ? p.getPic() : "https://image.clinic-gateway.example" +"";
            this.viewHolder.tvName.setText(name);
            // Glide first loads a thumbnail at a quarter size, crops the image to a circle, and
            // caches both the source and the result on disk. icon_man is shown while loading and
            // on error.
            Glide.with(context).load(MyApplication.getInstance().parseAnanUrl(headPath))
                    .thumbnail(0.25f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_man)
                    .error(R.drawable.icon_man)
                    .into(this.viewHolder.avatar);
            this.viewHolder.lastMessage.setText(p.getTags());
            this.viewHolder.time.setText(p.getBirthday());
            return this.view;
        }
    }
}
