/*
 * Shows the logged-in doctor's patient comments in a list that loads more pages on pull-up, with a
 * header giving the total comment count and the good-rating percentage. onCreate reads the account
 * and the stored doctor from shared preferences and starts GetCommentsThread. That thread posts
 * the page request off the main thread and hands the reply to MyHandler as message 5.
 * afterLoadDataSuccess then parses the reply on the main thread, fills detailList and updates the
 * counts. DetailAdapter draws that same detailList instance, so each change to it must be followed
 * by notifyDataSetChanged. A row's reply button goes through message 3 to CommentReplyActivity,
 * and that screen's result writes the reply back into the matching row.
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
import com.cyvonor.model.CommentBean;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class CommentsActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private SharedPreferences sharedata;
    private String accountNo;// 当前登录账号
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    @ViewInject(id = R.id.tv_comment_num)
    private TextView commentNumTV;
    @ViewInject(id = R.id.tv_good_rate)
    private TextView goodRateTV;
    @ViewInject(click = "click", id = R.id.share_iv)
    private ImageView shareIV;

    private ImageView backIV;

    private DetailAdapter mAdapter;
    private List<CommentBean> detailList;// 明细列表
    /**
     * Parsed from the JSON stored under "doctor" plus the account name. It stays null when that
     * entry is empty or malformed, and is passed as it is to the share screen.
     */
    private Doctor doctor;
    private boolean allLoaded;// 是否加载完毕

    private boolean isLoading;// 是否异步执行
    private int pageSize;// 每页数量
    /**
     * Filled from the "totalPages" field of each successful reply. The pull-up listener compares
     * it with myPageNumber to decide whether another page exists.
     */
    private int totalPages = 0;// 记录一共分页
    /**
     * One-based number of the page being requested or last loaded. The pull-up listener raises it,
     * and afterLoadDataSuccess lowers it again when that page fails to load.
     */
    private int myPageNumber = 1;
    /**
     * Taken from "totalCount". A value of zero or less after a list arrives makes the handler show
     * the empty view instead of refreshing the rows.
     */
    private int totalCount = 0;//总数量

    // 消息处理器相关
    private MyHandler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        context = this;

        // The handler must exist before any GetCommentsThread starts, because the thread posts
        // every reply, including failures, to it.
        handler = new MyHandler(CommentsActivity.this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // The key includes the account name, so each login reads its own stored doctor. An empty
        // value skips parsing and leaves doctor null.
        String doctorOfJson = sharedata.getString("doctor" + accountNo, "");
        if (!doctorOfJson.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorOfJson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // Every request sends this size together with myPageNumber.
        this.pageSize = 20;
        this.isLoading = false;

        // The list is fetched again by id here, and the adapter, click and refresh listeners below
        // are attached to this instance.
        mListView = findViewById(R.id.listview);
        backIV = findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        detailList = new ArrayList<CommentBean>();

        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (detailList == null || detailList.size() == 0) {
                    return;
                }
            }
        });
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 继续上拉加载
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // 下拉不加载
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page number is raised only when a page is requested, and is lowered again if
                // that request fails. After the last page a pull only closes the spinner.
                // totalPages stays 0 until the first reply is read, so pulling before that point
                // never requests a page.
                if (myPageNumber < totalPages) {
                    myPageNumber++;
                    isLoading = true;
                    new GetCommentsThread().start();
                } else {
                    Log.e("总大小", detailList.size() + "");
                    // On the last page no request is made. Message 4 is sent a second later and
                    // closes the pull spinner through the handler on the main thread.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        // 装载数据
        boolean isNetAvailable = NetworkUtil.isNetworkAvail(MyApplication
                .getInstance());// 是否的连接网络状态
        // Without a network no request is made here. A later pull cannot start one either, because
        // totalPages is still 0, so the list stays empty until the screen is opened again.
        if (isNetAvailable && !isLoading) {
            isLoading = true;
            new GetCommentsThread().start();
        }
    }

    /**
     * 开启添加评论界面，传递评论对象过去，回来时更新指定评论的回复信息
     *
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 27 is not started by this class. A result with that code is passed
        // unchanged to this screen's caller, and this screen then closes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 27) {
                setResult(RESULT_OK, intent);
                finish();
            } else if (requestCode == 4) {
                // These extras come back from CommentReplyActivity, which gotoAddReply starts with
                // request code 4.
                String replyContent = intent.getStringExtra("content");
                String commentId = intent.getStringExtra("commentId");
                if (UtilString.isBlank(replyContent) || UtilString.isBlank(commentId)) {
                    return;
                }
                if (detailList != null && detailList.size() > 0) {
                    for (CommentBean commentBean : detailList) {
                        // Ids are compared in string form, so the extra "42" matches a comment
                        // whose id is the number 42. Only the first match is updated.
                        if (commentBean.getCommentId() != null && commentId.equals("" + commentBean.getCommentId())) {
                            commentBean.setReply(replyContent);
                            break;
                        }
                    }
                    // The list is redrawn even when no row matched, which then changes nothing on
                    // screen.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // 加载完成
    private void closeLoading() {
        // Ends the pull-up spinner. It is reached from message 4, from failed loads, and directly
        // from a successful load with a positive total.
        mListView.onRefreshComplete();
    }

    //添加回复
    private void gotoAddReply(int position) {
        // Message 3 defaults to -1 when it carries no position, and that case opens nothing.
        if (position < 0) return;
        CommentBean bean = detailList.get(position);
        Intent intent = new Intent();
        intent.putExtra("commentBean", bean);
        intent.setClass(CommentsActivity.this, CommentReplyActivity.class);
        // Request code 4 routes the result to the reply branch of onActivityResult.
        startActivityForResult(intent, 4);
    }

    private void showEmpty() {
        emptyRL.setVisibility(View.VISIBLE);
    }

    private void refresh() {
        // Hides the empty view, because this runs only after rows were added and totalCount was
        // positive.
        synchronized (detailList) {
            emptyRL.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
    }

    // 加载数据成功后所需要做的操作
    private void afterLoadDataSuccess(String msg) {
        // Every failure is swallowed here, including bad JSON, a missing list and a number field
        // that is not an int. In each case, and for a null reply, the list and the counts stay as
        // they were, the page number goes back to the last loaded page and the spinner is closed.
        boolean loaded = false;
        try {
            if (msg != null) {
                Log.e("收到明细列表", msg);
                JSONObject jsonObject = new JSONObject(msg);
                String errorCode = "";
                if (jsonObject.has("errorCode")) {
                    errorCode = jsonObject.getString("errorCode");
                    if (TextUtils.equals("ACK", errorCode)) {
                        if(jsonObject.has("totalCount")){
                            totalCount = jsonObject.getInt("totalCount");
                        }
                        if(jsonObject.has("totalPages")){
                            totalPages = jsonObject.getInt("totalPages");
                        }
                        Integer commentNum = 0;
                        if(jsonObject.has("commentNum")){
                            commentNum = jsonObject.getInt("commentNum");
                        }
                        if(commentNum==null) commentNum = 0;
                        commentNumTV.setText("评论总数："+commentNum);

                        Integer goodRate = 0;
                        if(jsonObject.has("goodRate")){
                            goodRate = jsonObject.getInt("goodRate");
                        }

                        if(goodRate==null) goodRate = 0;
                        goodRateTV.setText("好评满意度："+ goodRate+"%");

                        // Without "reports" nothing is added and neither message 1 nor message 2
                        // is sent; the spinner is closed after the try block.
                        if (jsonObject.has("reports")) {
                            String jstr = jsonObject.getString("reports");
                            Log.e("评论列表", jstr);
                            Type type = new TypeToken<List<CommentBean>>() {
                            }.getType();
                            Gson gson = new Gson();
                            List<CommentBean> commentBeans = gson.fromJson(jstr, type);
                            // Page 1 replaces the rows and later pages append. For example, pages
                            // 1 and 2 at 20 rows each leave 40 rows in the list.
                            if (myPageNumber == 1) {
                                detailList.clear();
                            }
                            detailList.addAll(commentBeans);
                            loaded = true;
                            mAdapter.notifyDataSetChanged();
                            // On this path loaded is already true, so the spinner is not closed by
                            // the fallback below. Only the positive-total branch closes it
                            // directly.
                            if(totalCount <= 0) {
                                handler.sendEmptyMessage(2);
                            } else {
                                mListView.onRefreshComplete();
                                handler.sendEmptyMessage(1);
                            }
                        }
                    } else if (TextUtils.equals("FAI", errorCode)) {
                        if (jsonObject.has("message")) {
                            String tips = jsonObject.getString("message");
                            Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: with totalPages 3, a pull raises the page to 2; if that reply fails, the page
        // returns to 1, so the next pull asks for page 2 again.
        if (!loaded) {
            if (myPageNumber > 1) myPageNumber--;
            closeLoading();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toback) {
            finish();
        }
    }
    /**
     * This is named as the click handler in the share icon's annotation. It opens the share board
     * with the stored doctor, which may be null.
     */
    public void click(View v) {
        if (v.getId() == R.id.share_iv) {
            Intent intent = new Intent();
            intent.setClass(this, CustomShareBoard.class);
            intent.putExtra("inviteOption", 1);
            intent.putExtra("inviteDoctor", 0);
            intent.putExtra("doctor", doctor);
            intent.putExtra("shareType", "doctorInfoShare");
            startActivity(intent);
        }
    }

    /**
     * 加载异步线程
     */
    private class GetCommentsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                // The doctor's own account fills the doctor field and the patient field is sent
                // empty. Paging uses the current myPageNumber and pageSize values when the thread
                // runs.
                map.put("doctorAccountNo", CommentsActivity.this.accountNo);
                map.put("patientAccountNo", "");
                map.put("pageNumber", myPageNumber + "");
                map.put("pageSize", "" + pageSize);
                WebRequestUtils requestUtils = WebRequestUtils
                        .getInstance(getApplicationContext());
                // The request is synchronous, so this blocks only this background thread. The
                // reply text is then handed to the main thread through the handler.
                String result = requestUtils.synPost(
                        "https://m.clinic-gateway.example/gateway/getDoctorComments.action",
                        map);
                // The flag is cleared before the reply is handled, as soon as the request returns.
                isLoading = false;
                // A null reply is passed on as message 5 with no text, which closes the pull
                // spinner. Page 1 then shows neither rows nor the empty view.
                if (result != null) {
                    Log.e("请求返回", result);
                    Message msg5 = handler.obtainMessage(5);
                    msg5.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg5);
                    return;
                }
                handler.sendEmptyMessage(5);
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
                // An exception is reported the same way as a null reply, so afterLoadDataSuccess
                // rolls the page back and closes the spinner.
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    /**
     * 内部消息处理器，用来接收各状态值，及进行相关的处理
     */
    static class MyHandler extends Handler {
        /**
         * The activity is held weakly, so queued messages do not keep a finished activity alive.
         * Messages that arrive after it is collected are dropped.
         */
        WeakReference<CommentsActivity> mActivity;

        MyHandler(CommentsActivity activity) {
            mActivity = new WeakReference<CommentsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CommentsActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // The codes are: 1 redraws the rows, 2 shows the empty view, 3 opens the reply screen
            // for a row, 4 closes the spinner, 5 parses a server reply. Any other code is ignored.
            switch (msg.what) {
                case 1:
                    theActivity.refresh();
                    break;
                case 2:
                    theActivity.showEmpty();
                    break;
                case 3:
                    int position = msg.getData().getInt("position", -1);
                    theActivity.gotoAddReply(position);
                    break;
                case 4:
                    theActivity.closeLoading();
                    break;
                case 5:
                    // The bundle has no text for a failed request, so afterLoadDataSuccess
                    // receives null and takes its failure path.
                    String result = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadDataSuccess(result);
                    break;
            }
        }
    }

    /**
     * The adapter holds the activity's detailList instance itself, not a copy. Rows always reflect
     * that list after notifyDataSetChanged.
     */
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<CommentBean> balanceList;

        DetailAdapter(Context context, List<CommentBean> list) {
            inflater = LayoutInflater.from(context);
            balanceList = list;
        }

        @Override
        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            } else {
                return 0;
            }
        }

        /**
         * Rows are read from balanceList directly in getView, so the item and id lookups only
         * return placeholders.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is none to reuse. Its child views are
            // cached in a ViewHolder tag, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_commens, null);
                holder = new ViewHolder();
                holder.dateTV = convertView.findViewById(R.id.date_tv);
                holder.nicknameTV = (TextView) convertView
                        .findViewById(R.id.tv_nickname);
                holder.commentTV = convertView.findViewById(R.id.comment_tv);
                holder.replyBtnTV = convertView.findViewById(R.id.tv_reply_btn);
                holder.diagnosisTV = (TextView) convertView
                        .findViewById(R.id.tv_diagnosis);
                holder.replyTV = convertView.findViewById(R.id.tv_reply);
                holder.startIV1 = convertView.findViewById(R.id.iv_star1);
                holder.startIV2 = convertView.findViewById(R.id.iv_star2);
                holder.startIV3 = convertView.findViewById(R.id.iv_star3);
                holder.startIV4 = convertView.findViewById(R.id.iv_star4);
                holder.startIV5 = convertView.findViewById(R.id.iv_star5);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CommentBean commentBean = balanceList.get(position);
            if (!UtilString.isBlank(commentBean.getCreatedOn())) {
                // A timestamp of 16 or more characters is cut to its first 16, keeping date and
                // minutes. A shorter one is cut to its first 10 characters, keeping the date only.
                int length = commentBean.getCreatedOn().length() >= 16 ? 16 : 10;
                holder.dateTV.setText(commentBean.getCreatedOn().substring(0, length));
            } else {
                holder.dateTV.setText("");
            }
            holder.nicknameTV.setText(commentBean.getNickName());
            holder.commentTV.setText(commentBean.getContent());

            if (UtilString.isBlank(commentBean.getDiagnosis())) {
                holder.diagnosisTV.setVisibility(View.GONE);
            } else {
                holder.diagnosisTV.setText(commentBean.getDiagnosis());
                holder.diagnosisTV.setVisibility(View.VISIBLE);
            }

            // A comment without a reply shows the reply button. One with a reply shows the
            // prefixed reply text and hides the button, so each comment can be answered from this
            // list only once.
            if (UtilString.isBlank(commentBean.getReply())) {
                holder.replyTV.setVisibility(View.GONE);
                holder.replyBtnTV.setVisibility(View.VISIBLE);
            } else {
                holder.replyTV.setText("医生回复："+commentBean.getReply());
                holder.replyTV.setVisibility(View.VISIBLE);
                holder.replyBtnTV.setVisibility(View.GONE);
            }
            // The position is stored on the button itself, because a recycled view would otherwise
            // keep an old row's position. The click is forwarded as message 3 so gotoAddReply runs
            // on the handler.
            holder.replyBtnTV.setTag(position);
            holder.replyBtnTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    Message msg5 = handler.obtainMessage(3);
                    msg5.getData().putInt("position", position);
                    handler.sendMessage(msg5);
                }
            });
            // Each branch sets all five stars, filled up to the rate and empty after it, so a
            // recycled row never keeps stars from its previous comment. For example, a rate of 4
            // fills stars 1 to 4 and leaves star 5 empty.
            if (commentBean.getRate() >= 5) {
                holder.startIV5.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV4.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV3.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV2.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV1.setImageResource(R.drawable.icon_xingxing_full);
            } else if (commentBean.getRate() >= 4) {
                holder.startIV4.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV3.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV2.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV1.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV5.setImageResource(R.drawable.icon_xingxing);
            } else if (commentBean.getRate() >= 3) {
                holder.startIV3.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV2.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV1.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV5.setImageResource(R.drawable.icon_xingxing);
                holder.startIV4.setImageResource(R.drawable.icon_xingxing);
            } else if (commentBean.getRate() >= 2) {
                holder.startIV2.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV1.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV5.setImageResource(R.drawable.icon_xingxing);
                holder.startIV4.setImageResource(R.drawable.icon_xingxing);
                holder.startIV3.setImageResource(R.drawable.icon_xingxing);
            } else if (commentBean.getRate() >= 1) {
                holder.startIV1.setImageResource(R.drawable.icon_xingxing_full);
                holder.startIV5.setImageResource(R.drawable.icon_xingxing);
                holder.startIV4.setImageResource(R.drawable.icon_xingxing);
                holder.startIV3.setImageResource(R.drawable.icon_xingxing);
                holder.startIV2.setImageResource(R.drawable.icon_xingxing);
            } else if (commentBean.getRate() >= 0) {
                holder.startIV5.setImageResource(R.drawable.icon_xingxing);
                holder.startIV4.setImageResource(R.drawable.icon_xingxing);
                holder.startIV3.setImageResource(R.drawable.icon_xingxing);
                holder.startIV2.setImageResource(R.drawable.icon_xingxing);
                holder.startIV1.setImageResource(R.drawable.icon_xingxing);
            }
            return convertView;
        }
    }

    class ViewHolder {
        TextView dateTV;
        TextView nicknameTV;
        TextView commentTV;
        TextView replyBtnTV;
        TextView replyTV;
        TextView diagnosisTV;
        TextView orderStatusTV;
        ImageView startIV1;
        ImageView startIV2;
        ImageView startIV3;
        ImageView startIV4;
        ImageView startIV5;
        ImageView picIV;
    }
}
