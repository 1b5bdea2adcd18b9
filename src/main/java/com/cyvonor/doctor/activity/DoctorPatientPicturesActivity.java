/*
 * Shows a doctor's chat pictures with one patient in a four-column grid and can return up to
 * maxSelectedNum chosen picture URLs to the caller. onCreate reads the intent extras, registers
 * two broadcast receivers and starts GetDoctorPatientPictureThread. That thread posts the server
 * reply to MyHandler, which runs afterGetDataSuccess on the thread that created it.
 * afterGetDataSuccess rebuilds voList, filePaths and picDates and sets a new adapter. On the first
 * load it also opens the preview for picPath. MyHandler is the single switchboard: broadcasts, the
 * loader thread and the adapter (which is handed the handler) all reach the activity through its
 * message codes.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.RcvGridTitleAdapter;
import com.cyvonor.model.PictureVO;
import com.cyvonor.model.PictureVOList;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.google.gson.JsonSyntaxException;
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

public class DoctorPatientPicturesActivity extends BaseActivity implements View.OnClickListener {
    // 显示布局
    @ViewInject(id = R.id.rv_photos)
    private RecyclerView rvPic;
    private Context context;
    // 医生端用户登录名
    private String accountNo;
    private DialogMsgOpt forceDialog;
    private DialogSelect existDialog;
    private SharedPreferences sharedata;
    @ViewInject(id = R.id.tv_pic_tip)
    private TextView picTipTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(id = R.id.rl_bottom)
    private RelativeLayout bottomMenuRL;
    @ViewInject(click = "click", id = R.id.rl_cancel_select)
    private RelativeLayout cancelSelectRL;
    @ViewInject(click = "click", id = R.id.tv_finish_select)
    private TextView finishSelectTV;
    private List<PictureVOList> detailList = new ArrayList<PictureVOList>();
    private List<PictureVO> voList = new ArrayList<PictureVO>();
    @ViewInject(id = R.id.tv_title)
    private TitleTextView pageTitleTV;
    /**
     * Created in onCreate before any thread or receiver is started, because all of them
     * dereference it without a null check.
     */
    private MyHandler handler;
    private String patientAccountNo;
    private String toAccountNo;
    private String diagnosis = "";
    /**
     * URLs of picture rows only, in display order; headers are skipped, so indexes here do not
     * match voList positions.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * Publish dates kept parallel to filePaths, one entry per URL, so the preview can pair them by
     * index.
     */
    private ArrayList<String> picDates = new ArrayList<String>();
    private String picPath;
    /**
     * Message key from the intent; when a loaded picture carries the same msgKey, its parsed URL
     * replaces picPath.
     */
    private String picMsgKey;
    private String publishDate;
    private ChatPicRefreshBroadcastReceiver chatPicRefreshBroadcastReceiver;
    private RefreshChatImageReceiver refreshChatImageReceiver;
    /**
     * Stays blank until RefreshChatImageReceiver sets it to "Y"; from then on reloads no longer
     * auto-open picPath.
     */
    private String justRefresh = "";
    /*
    图片是否可选，启用条件为1
     */
    private Integer selected;
    /**
     * Number of rows currently marked "Y". clickPictureSelected changes it, a reload resets it to 0,
     * and it is shown
     * as "n/max 完成".
     */
    private Integer selectedNum = 0;
    /**
     * Defaults to 3 when the intent has no "maxSelectedNum" extra.
     */
    private Integer maxSelectedNum;

    /**
     * Selection mode (selected == 1) shows the cancel button and the bottom bar with a "0/max"
     * counter. Both receivers are registered here and released in onDestroy. The first load starts
     * at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_patient_pictures);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        toAccountNo = getIntent().getStringExtra("toAccountNo");
        picPath = getIntent().getStringExtra("picPath");
        picMsgKey = getIntent().getStringExtra("msgKey");
        publishDate = getIntent().getStringExtra("publishDate");
        selected = getIntent().getIntExtra("selected", 0);
        maxSelectedNum = getIntent().getIntExtra("maxSelectedNum", 3);
        if (selected != null && selected == 1) {
            cancelSelectRL.setVisibility(View.VISIBLE);
            bottomMenuRL.setVisibility(View.VISIBLE);
            finishSelectTV.setText("0/" + maxSelectedNum + " 完成");
        }
        handler = new MyHandler(this);
        if (refreshChatImageReceiver == null) {
            refreshChatImageReceiver = new RefreshChatImageReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.refresh.chat.records");
            registerReceiver(refreshChatImageReceiver, filter);
        }
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        rvPic.setLayoutManager(manager);
        rvPic.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int i) {
                super.onScrollStateChanged(recyclerView, i);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i1) {
                super.onScrolled(recyclerView, i, i1);
            }
        });
        if (chatPicRefreshBroadcastReceiver == null) {
            chatPicRefreshBroadcastReceiver = new ChatPicRefreshBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action.chatpic.refresh");
            registerReceiver(chatPicRefreshBroadcastReceiver, intentFilter);
        }
        // Runs off the main thread; the result comes back as handler message 10 or 11.
        new GetDoctorPatientPictureThread().start();
    }

    /**
     * Opens the multi-picture preview at imageUrl, with the loaded list as its gallery.
     */
    private void gotoPic(String imageUrl) {
        Intent intent = new Intent(context, PictureMultiPreviewActivity.class);
        // If nothing is loaded yet (for example when showSpecialPic runs for a URL passed in the
        // intent), the list is seeded with that one URL and a blank date, so the preview always
        // gets a non-empty list.
        if (filePaths.size() <= 0) {
            filePaths.add(imageUrl);
            picDates.add("");
        }
        intent.putExtra("currentUrl", imageUrl);
        intent.putStringArrayListExtra("imgUrls", filePaths);
        if (picDates != null) {
            intent.putStringArrayListExtra("picDates", picDates);
        }
        intent.putExtra("publishDate", publishDate != null ? publishDate : "");
        intent.putExtra("cacheFolder", "chat");
        // A non-blank toAccountNo takes precedence over patientAccountNo for the extra sent to the
        // preview.
        if (UtilString.isNotBlank(toAccountNo)) {
            intent.putExtra("patientAccountNo", toAccountNo);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        context.startActivity(intent);
    }

    /**
     * Dismisses any open dialog and unregisters both receivers. The fields are then nulled, so a
     * second unregister is never attempted.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (this.forceDialog != null) {
            this.forceDialog.dismiss();
        }
        if (this.existDialog != null) {
            this.existDialog.dismiss();
        }
        if (chatPicRefreshBroadcastReceiver != null) {
            unregisterReceiver(chatPicRefreshBroadcastReceiver);
            chatPicRefreshBroadcastReceiver = null;
        }
        if (refreshChatImageReceiver != null) {
            unregisterReceiver(refreshChatImageReceiver);
            refreshChatImageReceiver = null;
        }
        super.onDestroy();
    }

    public class ChatPicRefreshBroadcastReceiver extends BroadcastReceiver {
        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Message 16 only redraws the current adapter; it does not fetch anything.
            handler.sendEmptyMessage(16);
        }
    }

    private class RefreshChatImageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the reload so the coming afterGetDataSuccess skips opening picPath again.
            justRefresh = "Y";
            handler.sendEmptyMessage(17);
        }
    }

    /**
     * Toggles the "Y" mark on the row at position (a voList index, header rows included) and
     * updates the counter text.
     */
    private void clickPictureSelected(int position) {
        PictureVO pictureVO = voList.get(position);
        if (pictureVO == null) {
            return;
        }
        // 上限只限制新选中的图片，已选中的仍可取消
        boolean alreadySelected = pictureVO.getSelected() != null && pictureVO.getSelected().equals("Y");
        // Example with max 3: when selectedNum is 3, tapping an unmarked picture only shows the
        // limit dialog, while tapping a marked one lowers the count to 2.
        if (!alreadySelected && selectedNum >= maxSelectedNum) {
            String forceMsg = "最多可选择" + maxSelectedNum + "张图片";
            forceDialog = new DialogMsgOpt(context, forceMsg, "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.rl_confirm_btn) {
                        forceDialog.dismiss();
                    }
                }
            });
            forceDialog.show();
            return;
        }
        if (alreadySelected) {
            pictureVO.setSelected(null);
            selectedNum--;
        } else {
            pictureVO.setSelected("Y");
            selectedNum++;
        }
        finishSelectTV.setText(selectedNum + "/" + maxSelectedNum + " 完成");
        refreshAdapter();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive; a
     * cleared reference drops the message.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorPatientPicturesActivity> mActivity;

        MyHandler(DoctorPatientPicturesActivity activity) {
            mActivity = new WeakReference<DoctorPatientPicturesActivity>(activity);
        }

        public void handleMessage(Message msg) {
            DoctorPatientPicturesActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // A picture was tapped in selection mode; "position" in the bundle is the voList
                // index.
                case 999:
                    int position = msg.getData().getInt("position");
                    activity.clickPictureSelected(position);
                    break;
                // Posted by RefreshChatImageReceiver: fetches the whole list again.
                case 17:
                    activity.loadChatRecords();
                    break;
                case 16: {
                    activity.refreshAdapter();
                    break;
                }
                // Posted by afterGetDataSuccess on a load while justRefresh is blank.
                case 15: {
                    activity.showSpecialPic();
                    break;
                }
                // Loader thread finished; "resultJsonStr" may be null or empty, which
                // afterGetDataSuccess ignores.
                case 10:
                    // 成功
                {
                    activity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                }
                case 11:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                // A missing "picIndex" gives -1, which gotoPicV2 ignores.
                case 12: {
                    int picIndex = msg.getData().getInt("picIndex", -1);
                    activity.gotoPicV2(picIndex);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each call starts a new loader thread.
     */
    private void loadChatRecords() {
        new GetDoctorPatientPictureThread().start();
    }

    private void refreshAdapter() {
        Log.e("refresh", "broadcast refresh");
        if (rvPic.getAdapter() != null) {
            rvPic.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only rows with viewType 1 (pictures) open the preview. Month header rows have viewType 0 and
     * are ignored, as is any negative index.
     */
    private void gotoPicV2(int pictureListSelectedIndex) {
        if (pictureListSelectedIndex >= 0) {
            PictureVO pV = voList.get(pictureListSelectedIndex);
            if (pV.getViewType() == 1) {
                gotoPic(pV.getPicUrl());
            }
        }
    }

    private void reDownload(int pictureListSelectedIndex) {
        if (pictureListSelectedIndex >= 0) {
            PictureVO pV = voList.get(pictureListSelectedIndex);
            if (pV.getViewType() == 1) {
                String busiNo = pV.getPicUrl();
            }
        }
    }

    /**
     * Builds the request from the doctor's login name and the two account numbers and posts it
     * synchronously on this background thread.
     */
    private class GetDoctorPatientPictureThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("patientAccountNo", patientAccountNo);
                // A null toAccountNo is sent as an empty string.
                paramsMap.put("toAccountNo", toAccountNo != null ? toAccountNo : "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/getDoctorChatPictures.action", paramsMap);
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Rebuilds the grid from the server reply. An "ACK" errorCode means a "data" array of months,
     * each with a "picList".
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        // An empty reply returns here before the lists are cleared, so the grid keeps its current
        // content.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            // Clearing all three lists and the counter means every reload drops the current
            // selection.
            voList.clear();
            filePaths.clear();
            picDates.clear();
            selectedNum = 0;
            finishSelectTV.setText(selectedNum + "/" + maxSelectedNum + " 完成");
            JSONObject jsonRequest = new JSONObject(resultJsonStr);
            String errorCode = jsonRequest.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray dataArray = jsonRequest.getJSONArray("data");
                String foundPicPath = "";
                if (dataArray != null && dataArray.length() > 0) {
                    picTipTV.setVisibility(View.GONE);
                    for (int i = 0; i < dataArray.length(); i++) {
                        try {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            List<PictureVO> picList = new ArrayList<PictureVO>();
                            JSONArray picArray = jsonObject.getJSONArray("picList");
                            // The voList is flat: each month adds a header row (viewType 0)
                            // followed by its picture rows (viewType 1). Example: months A with 2
                            // pictures and B with 1 give voList header, pic, pic, header, pic (5
                            // rows) and filePaths with 3 URLs.
                            PictureVO d = new PictureVO(jsonObject.getString("month"), "", "", 0, "", "");
                            voList.add(d);
                            if (picArray != null && picArray.length() > 0) {
                                for (int p = 0; p < picArray.length(); p++) {
                                    JSONObject jO = picArray.getJSONObject(p);
                                    // msgKey and publishDate are optional in the reply and default
                                    // to empty, while a missing picUrl or picDesc throws
                                    // JSONException.
                                    String msgKey = jO.has("msgKey") ? jO.getString("msgKey") : "";
                                    String publishDate = jO.has("publishDate") ? jO.getString("publishDate") : "";
                                    String rawPicUrl = jO.getString("picUrl");
                                    String ananImageUrl = MyApplication.getInstance().parseAnanUrl(rawPicUrl);
                                    // When several pictures match picMsgKey, the last one wins.
                                    if (UtilString.isNotBlank(picMsgKey)) {
                                        if (picMsgKey.equals(msgKey)) {
                                            foundPicPath = ananImageUrl;
                                        }
                                    }
                                    // The preview and the selection result use the parsed URL, not
                                    // the raw picUrl.
                                    PictureVO dd = new PictureVO(jO.getString("picDesc"), "", ananImageUrl, 1, msgKey, publishDate);
                                    voList.add(dd);
                                    filePaths.add(ananImageUrl);
                                    picDates.add(publishDate);
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    picTipTV.setVisibility(View.VISIBLE);
                    picTipTV.setText("暂无图片");
                }
                // picPath is only overwritten when a match was found, so a path from the intent
                // survives otherwise.
                if (UtilString.isNotBlank(foundPicPath)) {
                    picPath = foundPicPath;
                }
                // A new adapter is built on each load and receives the handler, selection flag and
                // limit.
                RcvGridTitleAdapter adapter = new RcvGridTitleAdapter(this, voList, handler, selected, maxSelectedNum);
                rvPic.setAdapter(adapter);
                // Message 15 makes showSpecialPic open the preview once the adapter is set.
                if (UtilString.isBlank(justRefresh)) {
                    handler.sendEmptyMessage(15);
                }
            } else {
                // On a non-"ACK" code the server's errorMsg is toasted and the previous grid is
                // left as is, although the lists were already cleared.
                picTipTV.setVisibility(View.GONE);
                Toast.makeText(this, jsonRequest.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A parse failure hides the tip text and sets no new adapter.
            e.printStackTrace();
            picTipTV.setVisibility(View.GONE);
        }
    }

    private void goback() {
        // 退出activity
        finish();
    }

    /**
     * Bound to the injected views through their click="click" attribute.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                goback();
                break;
            case R.id.tv_finish_select:
                finishSelectPic();
                break;
            case R.id.rl_cancel_select:
                cancelSelectPic();
                break;
        }
    }

    /**
     * Collects the URLs of marked rows in grid order. With none marked it shows a dialog and
     * stays; otherwise it returns them as "picList" with RESULT_OK.
     */
    private void finishSelectPic() {
        ArrayList<String> selectedPicList = new ArrayList<String>();
        for (PictureVO pictureVO : voList) {
            if (pictureVO.getSelected() != null && pictureVO.getSelected().equals("Y")) {
                selectedPicList.add(pictureVO.getPicUrl());
            }
        }
        if (selectedPicList.size() == 0) {
            forceDialog = new DialogMsgOpt(context, "您未选择图片", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.rl_confirm_btn) {
                        forceDialog.dismiss();
                    }
                }
            });
            forceDialog.show();
            return;
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("picList", selectedPicList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Cancel also reports RESULT_OK, but with no data intent and so no "picList" extra.
     */
    private void cancelSelectPic() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * picPath comes from the intent or from a msgKey match in the last load; blank means nothing
     * opens.
     */
    public void showSpecialPic() {
        if (!(UtilString.isBlank(picPath))) {
            gotoPic(picPath);
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(DoctorPatientPicturesActivity.this.getWindow().getDecorView().getWindowToken(), 0);
    }

    public void onClick(View v) {
    }
}
