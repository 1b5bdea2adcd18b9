/*
 * Lets a doctor name a message-template group and save it, or delete it after confirmation, and
 * loads the doctor's existing groups into a drag-sortable list and a drag grid. onCreate reads the
 * account number from shared preferences and the group id and name from the launching intent; a
 * blank id means a new group. Each request goes through WebRequestUtils with this activity as
 * callback, and onSuccess turns each reply into a numbered message for MyHandler. The handler
 * hides the loading dialog and passes the JSON to the matching after... method. A successful save
 * or delete returns RESULT_OK to the caller and finishes the activity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.adapter.DragAdapter;
import com.cyvonor.adapter.DragListViewAdapter;
import com.cyvonor.adapter.OtherAdapter;
import com.cyvonor.doctor.R;
import com.cyvonor.model.ChannelItem;
import com.cyvonor.model.DslvVO;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.DragGrid;
import com.cyvonor.view.OtherGridView;
import com.cyvonor.view.TitleTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生消息模板
 */
public class MsgTemplateGroupBackupActivity extends BaseActivity implements WebRequestUtils.CallBack<String>, AdapterView.OnItemClickListener {
    /**
     * Holds the group name the user edits; onCreate prefills it from the "content" extra when that
     * extra is not blank.
     */
    @ViewInject(id = R.id.et_content)
    private EditText mEditText;
    private Context context;
    /**
     * Carries request outcomes from onSuccess and onFailure to the after... methods; created in
     * onCreate before any request is sent.
     */
    private MyHandler handler;
    /**
     * Delete-confirmation dialog; kept in a field so onDestroy can dismiss it if it is still
     * showing.
     */
    private DialogSelect existDialog;

    private SharedPreferences sharedata;
    /**
     * Taken from the "loginname" preference, or "" when that key is absent, and sent with every
     * request.
     */
    private String doctorAccountNo;
    /**
     * "" marks a new group; afterAddGroupSuccess replaces it with the id the server returns under
     * "result".
     */
    private String groupId;
    /**
     * Only the most recent error dialog is kept, since each showError call overwrites this field.
     */
    private DialogMsgOpt forceDialog;
    @ViewInject(click = "click", id = R.id.rl_save)
    private RelativeLayout saveRL;
    private DialogSelect dialog;
    private String fromActivity;
    /**
     * Emptied at the start of every group-list reply.
     */
    private ArrayList<OptionVO> groupList = new ArrayList<OptionVO>();
    /**
     * The trimmed name from the last save attempt; it is sent to the server and handed back to the
     * caller.
     */
    private String content;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    @ViewInject(id = R.id.title_tv)
    private TitleTextView titleTV;
    private TextView tv_save;

    /**
     * 用户栏目的GRIDVIEW
     */
    private DragGrid userGridView;
    /**
     * 其它栏目的GRIDVIEW
     */
    private OtherGridView otherGridView;
    /**
     * 用户栏目对应的适配器，可以拖动
     */
    DragAdapter userAdapter;
    /**
     * 其它栏目对应的适配器
     */
    OtherAdapter otherAdapter;
    /**
     * 其它栏目列表
     */
    ArrayList<ChannelItem> otherChannelList = new ArrayList<ChannelItem>();
    /**
     * 用户栏目列表
     */
    ArrayList<ChannelItem> userChannelList = new ArrayList<ChannelItem>();
    // 移动动画进行中时为true，此时忽略条目点击
    boolean isMove = false;

    /**
     * 分类slidView
     * */
    private DragSortListView followListView;
    /**
     * Built in onCreate over followList; the drop and remove listeners change the rows only
     * through this adapter.
     */
    private DragListViewAdapter mFollowAdapter;
    /**
     * Filled by afterGetGroupSuccess with one entry per group, in the order the server returned
     * them.
     */
    private ArrayList<DslvVO> followList = new ArrayList<>();
    /**
     * Moves a row by taking it out and reinserting it; if the adapter acts like a list, dragging
     * index 0 to 2 in [A,B,C] leaves [B,C] and then gives [B,C,A].
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop at the same index needs no change, so remove and insert are skipped.
                    if (from != to) {
                        DslvVO item = mFollowAdapter.getItem(from);
                        mFollowAdapter.remove(from);
                        mFollowAdapter.insert(item, to);
                    }
                }
            };
    /**
     * Called when the list view removes a row; the row at index which is dropped from the adapter.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    if (followList.size() != 0) {
                        DslvVO item = mFollowAdapter.getItem(which);
                    }
                    mFollowAdapter.remove(which);
                }
            };

    /**
     * Order matters: the layout is set before titleTV and mEditText are used, and handler exists
     * before getMsgTemplateGroups sends its request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        setContentView(R.layout.activity_edit_msg_group_backup);
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        fromActivity = intent.getStringExtra("fromActivity");
        // Normalised so later code never sees null for the caller name.
        if (fromActivity == null) {
            fromActivity = "";
        }
        // A blank id gives the "add group" title with groupId set to ""; any other id gives the
        // "modify group" title.
        if (UtilString.isBlank(groupId)) {
            groupId = "";
            titleTV.setText("新增分组");
        } else {
            titleTV.setText("修改分组");
        }
        content = intent.getStringExtra("content");
        if (!UtilString.isBlank(content)) {
            mEditText.setText(content);
        }
        initView();
        // The group request goes out before the list adapter is built; its reply is applied
        // through handler, which reaches mFollowAdapter.
        getMsgTemplateGroups();

        followListView = findViewById(R.id.follow_list);
        followListView.setDropListener(onDrop);
        followListView.setRemoveListener(onRemove);
        mFollowAdapter = new DragListViewAdapter(context, followList);
        followListView.setAdapter(mFollowAdapter);
        followListView.setDragEnabled(true);
    }

    /**
     * Click target named in the ViewInject annotations of the back and save views; it also handles
     * a delete view.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_del:
                // Deletion starts only from the confirm button; the loading dialog shown there is
                // hidden by the handler on any reply or failure.
                existDialog = new DialogSelect(context, "确定删除吗？", "", "确定", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                showLoadingDialog("处理中");
                                deleteMsgTempById();
                                break;
                        }
                    }
                });
                existDialog.show();
                break;
            case R.id.rl_save:
                addMsgTempLateGroup();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rejects an empty trimmed name with a toast and sends nothing; otherwise posts the account,
     * the name and groupId, which is "" for a new group.
     */
    private void addMsgTempLateGroup() {
        content = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请填写分组名称", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> m = new HashMap<>();
        m.put("fromAccountNo", doctorAccountNo);
        m.put("groupName", content);
        // groupId is never null here, because onCreate and afterAddGroupSuccess both set a string,
        // so the concatenation keeps the value as it is.
        m.put("groupId", groupId + "");
        WebRequestUtils.getInstance(
                getApplicationContext())
                .asynPost("https://m.clinic-gateway.example/gateway/addDoctorMsgTemplateGroup.action", m, this);
    }

    /**
     * Sends the current groupId with the account number; the reply becomes handler message 4.
     */
    private void deleteMsgTempById() {
    	Map<String, String> m = new HashMap<>();
        m.put("groupId", groupId);
        m.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(
                getApplicationContext())
                .asynPost("https://m.clinic-gateway.example/gateway/delDoctorMsgTemplates.action", m, this);
    }

    /**
     * Routes a reply by exact URL: template save → 3, delete → 4, group list → 5, group save → 6.
     * A reply from any other URL is ignored. The raw JSON travels in the message bundle under
     * "resultJsonStr".
     */
    @Override
    public void onSuccess(String url, String resultJson) {
        if (TextUtils.equals(url, "https://m.clinic-gateway.example/gateway/addDoctorMsgTemplates.action")) {
            Message message = handler.obtainMessage(3);
            message.getData().putString("resultJsonStr", resultJson);
            handler.sendMessage(message);
        } else if (url.equals("https://m.clinic-gateway.example/gateway/delDoctorMsgTemplates.action")) {
            Message message = handler.obtainMessage(4);
            message.getData().putString("resultJsonStr", resultJson);
            handler.sendMessage(message);
        } else if (TextUtils.equals(url,"https://m.clinic-gateway.example/gateway/getDoctorMsgTemplateGroups.action")) {
            Log.e("获取快捷回复", resultJson);
            Message message = handler.obtainMessage(5);
            message.getData().putString("resultJsonStr", resultJson);
            handler.sendMessage(message);
        } else if (TextUtils.equals(url,"https://m.clinic-gateway.example/gateway/addDoctorMsgTemplateGroup.action")) {
            Log.e("新增分组", resultJson);
            Message message = handler.obtainMessage(6);
            message.getData().putString("resultJsonStr", resultJson);
            handler.sendMessage(message);
        }
    }

    /**
     * Holds the activity weakly, so a message still queued after the activity is gone does not
     * keep it in memory and is simply dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MsgTemplateGroupBackupActivity> mActivity;

        MyHandler(MsgTemplateGroupBackupActivity activity) {
            mActivity = new WeakReference<MsgTemplateGroupBackupActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MsgTemplateGroupBackupActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Runs for every message, including the network-error case 2, so no request leaves the
            // loading dialog showing.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                // Sent by onFailure when a request fails.
                case 2: {
                    Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                }
                case 3: {
                    theActivity.afterUpdateSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                }
                case 4: {
                    theActivity.afterDelSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                }
                case 5: {
                    theActivity.afterGetGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                }
                case 6: {
                    theActivity.afterAddGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                }
            }
        }
    }

    /**
     * Expects errorCode and errorMsg. On "ACK" the new id from "result" is returned with the name
     * and the activity closes; any other code shows the server's errorMsg.
     */
    private void afterAddGroupSuccess(String resultJson) {
        try {
            JSONObject jObj = new JSONObject(resultJson);
            String code = jObj.getString("errorCode");
            // Read before the code is checked, so a reply without errorMsg throws even on ACK and
            // ends in the failure toast.
            String msg = jObj.getString("errorMsg");
            if (code.equals("ACK")) {
                groupId = jObj.getString("result");
                Toast.makeText(context, "分组保存成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", content.trim());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "分组保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each entry of "groups" becomes a grid item and a list row. For example,
     * {groupId:"7",groupName:"A"} at index 0 gives ChannelItem(7,"A",0,0,0) and a DslvVO with
     * objectId "7" and seq 0.
     */
    private void afterGetGroupSuccess(String resultJson) {
        groupList.clear();
        try {
            JSONObject aObj = new JSONObject(resultJson);
            // A reply without "groups" leaves both lists and both views unchanged.
            if (aObj.has("groups")) {
            	userChannelList = new ArrayList<ChannelItem>();
                JSONArray arr = aObj.getJSONArray("groups");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    String groupName = object.getString("groupName");
                    String groupId = object.getString("groupId");
                    // Integer.valueOf throws on a non-numeric id; the empty catch below then stops
                    // the loop, so only the groups before that entry are added.
                    ChannelItem channel = new ChannelItem(Integer.valueOf(groupId),groupName,i,0,0);
                    userChannelList.add(channel);
                    DslvVO dslvVO = new DslvVO();
                    dslvVO.objectId = groupId;
                    dslvVO.name = groupName;
                    dslvVO.seq = i;
                    followList.add(dslvVO);
                }
                // The grid and list refresh run only after the loop ends, so they see every parsed
                // group.
                initDrugGridData();
                mFollowAdapter.notifyDataSetChanged();
                // Runs after notifyDataSetChanged so the layout is measured against the new rows.
                resetListViewHeightLayout(followListView, mFollowAdapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On "ACK" hides the keyboard from the name field, returns content and groupId, and closes; a
     * non-ACK code or bad JSON opens an error dialog instead.
     */
    private void afterUpdateSuccess(String resultJson) {
        try {
            JSONObject jObj = new JSONObject(resultJson);
            String code = jObj.getString("errorCode");
            if (TextUtils.equals("ACK", code)) {
                if (mEditText != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("content", content);
                intent.putExtra("groupId", groupId + "");
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showError("保存失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showError("保存失败");
        }
    }

    /**
     * On "ACK" returns RESULT_OK with no data and closes; otherwise, including unparsable JSON,
     * shows an error dialog.
     */
    private void afterDelSuccess(String resultJson) {
        try {
            JSONObject jObj = new JSONObject(resultJson);
            String code = jObj.getString("errorCode");
            if (TextUtils.equals("ACK", code)) {
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else {
                showError("删除失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showError("删除失败");
        }
    }

    @Override
    public void onFailure(String ex) {
        // 隐藏加载框并提示网络异常
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onLoading(long total, long current) {
    }

    /**
     * Opens a one-button dialog with msg; only its confirm button dismisses it.
     */
    private void showError(String msg) {
        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Dismisses dialogs that may still be open so they do not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        if (existDialog != null)
            existDialog.dismiss();

        if (forceDialog != null)
            forceDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Asks for the doctor's groups using only the account number; the reply becomes handler
     * message 5.
     */
    private void getMsgTemplateGroups() {
        Map<String, String> m = new HashMap<>();
        m.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(
                getApplicationContext())
                .asynPost("https://m.clinic-gateway.example/gateway/getDoctorMsgTemplateGroups.action", m, this);
    }

    /**
     * 初始化栏目列表
     */
    private void initDrugGridData() {
        // A new DragAdapter is built over userChannelList each time the group list arrives, and
        // this activity handles item clicks on the grid.
        userAdapter = new DragAdapter(this, userChannelList, userGridView);
        userGridView.setAdapter(userAdapter);
        userGridView.setOnItemClickListener(this);

        userAdapter.setOnDelecteItemListener(new DragAdapter.OnDelecteItemListener() {
            @Override
            public void onDelete(int position, View delView, ViewGroup gridView) {
                // Position 0 is passed over. For other positions a snapshot of the child is taken,
                // its title's window location is read, and the adapter is put into deleting mode.
                if (position != 0) {
                    View currentGridChild = userGridView.getChildAt(position);

                    if (getView(currentGridChild) != null) {
                        TextView titleTV = (TextView) (currentGridChild.findViewById(R.id.text_item));
                        int[] startLocation = new int[2];
                        titleTV.getLocationInWindow(startLocation);
                        ChannelItem channel = (ChannelItem) userAdapter.getItem(position);//在此获取被拖动的项的信息
                        userAdapter.setIsDeleting(true);
                    }
                }
            }
        });

        userAdapter.setOnStartDragingListener(new DragAdapter.OnStartDragingListener() {
            @Override
            public void onStartDraging() {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while a move animation is running, because isMove is true from its
        // start to its end.
        if (isMove) {
            return;
        }
        parent.getId();
    }

    /**
     * 点击ITEM移动动画
     *
     * @param moveView
     * @param startLocation
     * @param clickGridView 当前点击的GRIDVIEW
     */
    private void MoveAnim(View moveView, int[] startLocation, int[] endLocation, final ChannelItem moveChannel, final GridView clickGridView) {
        // Copies moveView into a full-window overlay at its current window position, slides it
        // from startLocation to endLocation over 300 ms, and then updates the two adapters.
        int[] initLocation = new int[2];
        // 获取传递过来的VIEW的坐标
        moveView.getLocationInWindow(initLocation);
        // 得到要移动的VIEW,并放入对应的容器中
        final ViewGroup moveViewGroup = getMoveViewGroup();
        final View mMoveView = getMoveView(moveViewGroup, moveView, initLocation);
        // 创建移动动画
        TranslateAnimation moveAnimation = new TranslateAnimation(
                startLocation[0], endLocation[0], startLocation[1],
                endLocation[1]);
        moveAnimation.setDuration(300L);// 动画时间
        // 动画配置
        AnimationSet moveAnimationSet = new AnimationSet(true);
        moveAnimationSet.setFillAfter(false);// 动画效果执行完毕后，View对象不保留在终止的位置
        moveAnimationSet.addAnimation(moveAnimation);
        mMoveView.startAnimation(moveAnimationSet);
        moveAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isMove = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Takes the moving copy off the overlay before the adapters update, so it does not
                // stay drawn over the grids.
                moveViewGroup.removeView(mMoveView);
                // instanceof 方法判断2边实例是不是一样，判断点击的是DragGrid还是OtherGridView
                if (clickGridView instanceof DragGrid) {
                    otherAdapter.setVisible(true);
                    otherAdapter.notifyDataSetChanged();
                    userAdapter.remove();
                } else {
                    userAdapter.setVisible(true);
                    userAdapter.notifyDataSetChanged();
                    otherAdapter.remove();
                }
                isMove = false;
            }
        });
    }

    /**
     * 创建移动的ITEM对应的ViewGroup布局容器
     */
    private ViewGroup getMoveViewGroup() {
        // Adds a new match-parent LinearLayout to the window's decor view on each call, so the
        // moving view can be drawn above the normal layout.
        ViewGroup moveViewGroup = (ViewGroup) getWindow().getDecorView();
        LinearLayout moveLinearLayout = new LinearLayout(this);
        moveLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        moveViewGroup.addView(moveLinearLayout);
        return moveLinearLayout;
    }

    /**
     * 获取移动的VIEW，放入对应ViewGroup布局容器
     *
     * @param viewGroup
     * @param view
     * @param initLocation
     * @return
     */
    private View getMoveView(ViewGroup viewGroup, View view, int[] initLocation) {
        // The overlay fills the window, so window coordinates can be used directly as margins: a
        // location of (120, 300) gives leftMargin 120 and topMargin 300.
        int x = initLocation[0];
        int y = initLocation[1];
        viewGroup.addView(view);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayoutParams.leftMargin = x;
        mLayoutParams.topMargin = y;
        view.setLayoutParams(mLayoutParams);
        return view;
    }

    /**
     * 生成动画结束后的ITEM
     *
     * @param gridView
     * @return
     */
    private ImageView getView(View gridView) {
        // Clears any old cache first so the snapshot shows the child as it is now; the bitmap is
        // copied before caching is turned off again.
        gridView.destroyDrawingCache();
        gridView.setDrawingCacheEnabled(true);
        Bitmap cache = Bitmap.createBitmap(gridView.getDrawingCache());
        gridView.setDrawingCacheEnabled(false);
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(cache);
        return iv;
    }

    private void saveChannel() {
    }

    /**
     * saveChannel runs before the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        saveChannel();
        super.onBackPressed();
    }

    private void initView() {
    }
}
