/*
 * Shows a doctor's paged list of invitable doctors and a second tab of related doctors, and lets
 * the user invite a tapped doctor by WeChat or through a contact screen. Network work runs on
 * plain Thread subclasses, which hand their results to MyHandler on the main thread as message
 * codes: 1 for a list page, 6 for the second tab, 5 for a referral reply, 3 for an error toast, 4
 * to stop the refresh spinner, and 7 or 8 for a thumbnail download that succeeded or failed.
 * Paging state (pageNumber, totalPages, isLoading) and the row lists are shared between the
 * pull-to-refresh listeners, the worker threads and the parse methods. Sharing is a chain:
 * shareByWechat sets title, content, picUrl and shareUrl, an optional download fills bmp, and
 * shareWXsession then reads all of them.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorInviteAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInviteDoctor;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInviteDoctorListActivity extends BaseActivity {
    @ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;
    /**
     * Login name read from the "data" preferences, or an empty string if missing; every request
     * sends it as fromAccountNo.
     */
    private String accountNo;
    private SharedPreferences sharedata;
    private Context context;
    private Intent intent;
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;
    private DoctorInviteAdapter mAdapter;
    /**
     * Rows of the first tab; pages are appended to it, and only a pull-down clears it.
     */
    private List<Doctor> detailList;
    private boolean mFirstIn;
    /**
     * Set true before a load and set false by the worker thread once its request ends; only the
     * first load in onCreate checks it.
     */
    private boolean isLoading;
    /**
     * First and last visible row positions of the shown list, refreshed by showListView and
     * showRowPic.
     */
    private int mStart, mEnd;
    /**
     * Page index sent to the server, starting at 1: reset by pull-down, incremented by pull-up.
     */
    private int pageNumber = 1;
    private int pageSize;
    private LruCacheImageLoaderPullView lruCacheImageLoader;
    private MyHandler handler;
    private DoctorInviteAdapter exportAdapter;
    private List<Doctor> exportList;
    /**
     * The logged-in doctor parsed from preferences; shareByWechat takes the share title, picture
     * and account number from it.
     */
    private Doctor doctor;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    private List<View> radioLineList;
    private List<RelativeLayout> radioList;
    private List<TextView> menuTextList;
    @ViewInject(id = R.id.lv_exports)
    private ListView exportListView;
    /**
     * Selected tab, 0 for the paged list and 1 for the second list; it indexes menuTextList and
     * radioLineList in changeMenu.
     */
    private int currentPage;
    private String miniCodePicUrl;
    private DialogSelect existDialog;
    private  IWXAPI weixinAPI;
    private String title;
    private String content;
    private String picUrl;
    /**
     * Thumbnail written by DownloadPicThread on its worker thread and read and recycled by
     * shareWXsession after message 7.
     */
    private Bitmap bmp;
    private String shareUrl;
    private DialogInviteDoctor inviteDialog;
    /**
     * Taken from the last successful page; while it is 0 no pull-up load can start, because
     * pageNumber is at least 2 by then.
     */
    private int totalPages = 0;
    /**
     * Icon URLs collected in the order doctors are parsed; both parse methods add to it, and a
     * second-tab load clears it.
     */
    private  List<String> picUrls = new ArrayList<>();
    private String drugs;
    private  PrescriptionSendByWXSuccessReceiver wxReceiver;
    private DialogMsgOpt forceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_invite_doctor_list);
        this.intent = getIntent();

        context = this;
        currentPage = 0;
        handler = new MyHandler(this);
        // Private preferences file "data", shared with whatever stores the login name and the
        // cached doctor JSON.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        radioList = new ArrayList<>();
        // List order must match the tab index: element 0 belongs to the first tab and element 1 to
        // the second, as changeMenu compares each index with currentPage.
        radioList.add(radio1);
        radioList.add(radio2);
        menuTextList = new ArrayList<>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        radioLineList = new ArrayList<>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);

        // The WeChat API object is created and registered with the app id here, before any sendReq
        // call in shareWXsession.
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        weixinAPI.registerApp("YOUR_WECHAT_APP_ID");

        // Listens for the "prescription_send_to_wx_success" broadcast to close the invite dialog;
        // onDestroy unregisters it.
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("prescription_send_to_wx_success");
        wxReceiver = new PrescriptionSendByWXSuccessReceiver();
        registerReceiver(wxReceiver, intFilter);

        // The cached doctor is keyed per account, so a different login reads a different entry.
        String doctorJson = sharedata.getString("doctor"+accountNo, "");
        if (!doctorJson.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // When the caller passes a non-blank "fromPage" extra, the tab bar is hidden and only the
        // first list is reachable.
        if (!UtilString.isBlank(intent.getStringExtra("fromPage"))){
            menuLL.setVisibility(View.GONE);
        }else{
            menuLL.setVisibility(View.VISIBLE);
        }
        // If the "doctor"+accountNo preference is empty or fails to parse, doctor stays null and
        // the invite row is hidden.
        if (doctor == null || UtilString.isBlank(doctor.getSelfSellerId())){
            inviteDoctorRL.setVisibility(View.GONE);
        }else{
            inviteDoctorRL.setVisibility(View.VISIBLE);
        }


        lruCacheImageLoader = LruCacheImageLoaderPullView.getInstance(context);
        mFirstIn = true;
        pageNumber = 1;
        pageSize = 10;
        isLoading = false;

        // Reassigns the injected field by a direct lookup of the same id.
        mListView = findViewById(R.id.listview);
        detailList = new ArrayList<>();

        // The adapter holds detailList itself, so the in-place adds and clears elsewhere appear
        // after notifyDataSetChanged.
        mAdapter = new DoctorInviteAdapter(context, detailList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With three rows, a tap at position 1 becomes index 0, because the
                // pull-to-refresh header takes position 0.
                if (detailList!=null && detailList.size() > 0){
                    position -= 1; //跳过列表头部
                }
                // This local shadows the logged-in doctor field; only the tapped doctor's fields
                // go to the dialog.
                Doctor doctor = detailList.get(position);
                if (doctor != null){
                    showInviteDialog(doctor.getDoctorId() + "", doctor.getName(), doctor.getHospitalName(), doctor.getDepartmentName(), doctor.getProfessional());
                }
            }
        });

        // BOTH turns on pull-down (reload from page 1) and pull-up (next page).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the page and clearing both lists before the request makes the new
                // first page replace the old rows instead of following them.
                pageNumber = 1;
                isLoading = true;
                detailList.clear();
                picUrls.clear();
                mAdapter.notifyDataSetChanged();
                loadDoctorFriends();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // Incremented before the check: with totalPages 3 and page 3 loaded, pageNumber
                // becomes 4, no request is made, and message 4 ends the spinner.
                pageNumber++;

                if (pageNumber <= totalPages){
                    isLoading = true;
                    loadDoctorFriends();
                }else{
                    Log.e("总大小", "" + detailList.size());
                    // The one-second delay lets the pull-up animation show before message 4 stops
                    // the refresh.
                    mListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        // 布局完成后更新可见行范围
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass of the list, keeping mStart and mEnd current
                        // after rows change.
                        showRowPic();
                    }
                });

        // Without a network at start no request is sent, and the list stays empty until a
        // pull-down or a tab switch.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            if (!isLoading) {
                isLoading = true;
                loadDoctorFriends();
            }
        }

        mFirstIn = true;
        // currentPage was set to 0 above, so the first list's range is always read here.
        if (currentPage == 0) {
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        } else {
            mStart = exportListView.getFirstVisiblePosition();
            mEnd = exportListView.getLastVisiblePosition();
        }

        // Second tab's list and adapter; its rows are loaded only when that tab is first opened
        // with an empty list.
        exportList = new ArrayList<>();
        exportAdapter = new DoctorInviteAdapter(context, exportList);
        exportListView.setAdapter(exportAdapter);
        exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Doctor doctor = exportList.get(position);
            }
        });
    }



    /**
     * Hands the chosen doctor's account number and name back to the caller as a RESULT_OK result
     * and closes this screen.
     */
    private void recommendDoctorToPatient(Doctor doctor) {
        Intent intent = new Intent();
        intent.putExtra("toAccountNo", doctor.getAccountNo());
        intent.putExtra("toDoctorName", doctor.getName());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {

        // Dismissing the dialog and unregistering the receiver before super.onDestroy keeps
        // neither tied to the destroyed activity; nulling wxReceiver stops a second unregister.
        if (inviteDialog != null){
            inviteDialog.dismiss();
        }
        if (wxReceiver != null){
            unregisterReceiver(wxReceiver);
            wxReceiver=null;
        }
        super.onDestroy();
    }

    /**
     * Builds a new dialog on each tap and replaces the field: confirm shares over WeChat for
     * doctorId, cancel opens InviteContactActivity with request code 12, and onActivityResult
     * closes the dialog when that returns RESULT_OK.
     */
    private void showInviteDialog(String doctorId, String doctorName, String hospitalName, String departmentName, String introduction){
        inviteDialog = new DialogInviteDoctor(context, doctorName, hospitalName, departmentName, introduction, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        shareByWechat(doctorId);
                        break;
                    case R.id.rl_cancel:

                        Intent it = new Intent();
                        it.setClass(context, InviteContactActivity.class);
                        it.putExtra("initDoctorId", doctorId);
                        it.putExtra("opt", "inviteDoctor");
                        startActivityForResult(it, 12);
                        break;
                    default:
                        break;
                }
            }
        }  );
        inviteDialog.show();
    }

    /**
     * Sets the share text from the logged-in doctor and builds shareUrl from that doctor's account
     * number and the target doctorId; with a picture URL it shows a loading dialog and downloads
     * first, otherwise it shares at once.
     */
    private void shareByWechat(String doctorId){
        title = doctor.getName() + "医生，邀请您开通健康伙伴掌上工作室!";
        content = "我正在使用健康伙伴掌上工作室，在这里可以方便的管理患者、沟通随诊、在线开方、送药到家。";
        if (doctor != null){
            // If the doctor has no picture, picUrl keeps whatever an earlier call left in it; only
            // downloadImgFail sets it to empty.
            if (doctor.getPic() != null && !doctor.getPic().equals("")){
                this.picUrl = "https://image.service.example"+doctor.getPic();
            }
        }

        if (doctor.getDoctorId() != null){
            this.shareUrl = "https://m.service.example/idv2/"+doctor.getAccountNo()+"/"+doctorId;

        }
        if (picUrl != null && !picUrl.equals("")) {
            // A relative picture path gets the image host prefix; a value already containing
            // "http" is left as is.
            if (picUrl.indexOf("http") < 0) {
                picUrl = "https://image.service.example" + picUrl;
            }

            showLoadingDialog("处理中");
            new DownloadPicThread(picUrl).start();

        } else {
            shareWXsession();
        }

    }

    /**
     * Wraps shareUrl in a webpage message with the title and description and sends it to a WeChat
     * chat; any exception is only printed, so a failed share gives the user no message.
     */
    private void shareWXsession() {
        try{
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = content;
            if (bmp != null) {
                showLoadingDialog("图片处理中");
                // The thumbnail is capped by bitmap2Bytes2 with a limit of 32.
                msg.thumbData = bitmap2Bytes2(bmp, 32);
                // The pixels are no longer needed once the bytes are taken.
                bmp.recycle();
                // Message 4 makes MyHandler hide the loading dialog shown just above and end any
                // list refresh.
                handler.sendEmptyMessage(4);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Appending the current milliseconds gives each request a distinct transaction string
            // such as "webpage" followed by the time.
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            weixinAPI.sendReq(req);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tries PNG first, then while the output is larger than maxkb re-encodes as JPEG at quality
     * 100, 90 and down to 20, stopping once it fits or options reaches 10; the limit is compared
     * with the byte length, and the last attempt is returned even if it is still too large.
     */
    private static byte[] bitmap2Bytes2(Bitmap image, int maxkb) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length > maxkb && options != 10) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        return baos.toByteArray();
    }

    /**
     * Closes the invite dialog when the WeChat-success broadcast arrives.
     */
    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            inviteDialog.dismiss();
        }
    }

    /**
     * With a null type the transaction is just the current time in milliseconds.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Updates the visible range only after it has been set once; while mStart and mEnd are both 0
     * it leaves them unchanged.
     */
    private void showRowPic() {
        if (mStart != 0 || mEnd != 0) {
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        }
    }

    /**
     * Starts a new thread on each call; callers avoid overlapping loads only through isLoading or
     * by checking that the list is empty.
     */
    private void loadDoctorFriends() {
        new GetDoctorFriendsThread().start();
    }

    private void loadExports() {
        new loadExportsThread().start();
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
     */
    private void hideSoftKeyboard() {
        // 隐藏软件盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getDecorView();
        IBinder iBinder = view.getWindowToken();
        imm.hideSoftInputFromWindow(iBinder, 0);
    }


    /**
     * Request code 12 is the contact-invite screen opened by the dialog's cancel button; on
     * RESULT_OK the dialog is closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            if (requestCode == 12) {
                inviteDialog.dismiss();
            }
        }
    }

    /**
     * Container of the two tab buttons, hidden when a "fromPage" extra is present.
     */
    @ViewInject(id = R.id.ll_select_ivs)
    private  LinearLayout menuLL;
    /**
     * Entry row shown only when the logged-in doctor has a self seller id; tapping it opens the
     * join-partner page.
     */
    @ViewInject(click = "click", id = R.id.rl_doctor_invite)
    private RelativeLayout inviteDoctorRL;

    /**
     * Posts the account, pageNumber and pageSize synchronously on its own thread; a non-null body
     * goes to message 1, while a null body or any exception sends message 4 so the spinner still
     * stops.
     */
    private class GetDoctorFriendsThread extends Thread {

        public GetDoctorFriendsThread() {

        }

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                // pageNumber is read when the thread runs, so the value from the listener that
                // started it is sent.
                params.put("pageNumber", pageNumber + "");
                params.put("pageSize", pageSize + "");
                String url = "https://m.service.example/gateway/getSpecialInvitationDoctors.action";
                String result = WebRequestUtils.getInstance(PartnerInviteDoctorListActivity.this
                        .getApplicationContext()).synPost(url, params);


                // isLoading is cleared on this worker thread, before the result reaches the main
                // thread.
                isLoading = false;
                if (result != null) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * Opens the URL stream, decodes it into bmp and sends message 7; any exception sends message
     * 8, and the share then goes ahead without a picture.
     */
    private class DownloadPicThread extends Thread {
        private String url;

        public DownloadPicThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            try {
                String imageurl = this.url;
                URL fileUrl = new URL(imageurl);
                InputStream is = fileUrl.openStream();
                // BitmapFactory returns null for data it cannot decode, in which case
                // shareWXsession sends no thumbnail.
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                handler.sendEmptyMessage(7);
            } catch (Exception e1) {
                e1.printStackTrace();
                handler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * Clears picUrl, which was set in shareByWechat, so the share goes out without the downloaded
     * picture.
     */
    private void downloadImgFail() {
        picUrl = "";
        shareWXsession();
    }

    //关闭转圈动画，但不关闭加载框
    @Override
    public void hideLoadingDialogNotDismiss() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    /**
     * An "ACK" errorCode opens a confirm dialog whose button closes it, finishes the screen and
     * sets RESULT_OK; any other code, or a missing errorCode key, shows a failure toast through
     * message 3, and an empty body does nothing.
     */
    private void afterRecommendDoctor(String result){
        if (TextUtils.isEmpty(result)) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                forceDialog = new DialogMsgOpt(context, "转诊成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                PartnerInviteDoctorListActivity.this.finish();
                                PartnerInviteDoctorListActivity.this.setResult(RESULT_OK);
                                break;
                        }
                    }
                });
                forceDialog.show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "转诊失败");
        handler.sendMessage(msg);
    }

    /**
     * Appends one page: totalPages is updated if present, each entry in "doctors" is parsed,
     * marked with showRewardPrice 1 and added, and its icon URL is prefixed when relative; a
     * missing "doctors" array or errorCode ends in an error toast instead.
     */
    private void afterGetDataSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {

                if (jsonObject.has("totalPages")) {
                    totalPages = jsonObject.getInt("totalPages");
                }
                JSONArray shopArray = jsonObject.getJSONArray("doctors");
                if (shopArray != null && shopArray.length() > 0) {
                    for (int i = 0; i < shopArray.length(); i++) {
                        try {
                            Doctor doctor = new Gson().fromJson(shopArray.getJSONObject(i).toString(), Doctor.class);
                            doctor.setShowRewardPrice(1);
                            detailList.add(doctor);
                            String iconUrl = doctor.getPic();
                            // A null picture stays null and is still added, so picUrls keeps one
                            // entry per doctor added.
                            if (iconUrl != null && iconUrl.indexOf("http") < 0) {
                                iconUrl = "https://image.service.example" + iconUrl;
                            }
                            picUrls.add(iconUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                showListView();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

    /**
     * Replaces the second-tab rows and clears picUrls, which also holds the first tab's icons,
     * before adding this response's entries; no paging is involved.
     */
    private void afterGetExportSuccess(String result) {

        if (TextUtils.isEmpty(result)) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                exportList.clear();
                picUrls.clear();
                JSONArray shopArray = jsonObject.getJSONArray("doctors");
                if (shopArray != null && shopArray.length() > 0) {

                    for (int i = 0; i < shopArray.length(); i++) {
                        try {
                            Doctor doctor = new Gson().fromJson(shopArray.getJSONObject(i).toString(), Doctor.class);
                            exportList.add(doctor);

                            String iconUrl = doctor.getPic();
                            if (iconUrl != null && iconUrl.indexOf("http") < 0) {
                                iconUrl = "https://image.service.example" + iconUrl;
                            }
                            picUrls.add(iconUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                exportAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

    /**
     * Refreshes the adapter, ends the pull animation and records the visible range again once a
     * page has been added.
     */
    private void showListView() {
        synchronized (detailList) {
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            mFirstIn = true;
            mStart = mListView.getRefreshableView().getFirstVisiblePosition();
            mEnd = mListView.getRefreshableView().getLastVisiblePosition();
        }
    }

    private void closeLoadingRL() {
        mListView.onRefreshComplete();
    }

    public void click(View v) {

        switch (v.getId()) {
            case R.id.rl_doctor_invite:
                String pageUrl = "https://m.service.example/joinPartnerIntro.action?fromAccountType=doctor&fromAccountNo="+accountNo;
                Intent it = new Intent(context, WebViewActivity.class);
                it.putExtra("pageUrl", pageUrl);
                it.putExtra("needShare", false);
                startActivity(it);
                break;
            case R.id.rl_menu1:
                currentPage = 0;
                changeMenu();
                break;
            case R.id.rl_menu2:
                currentPage = 1;
                changeMenu();
                break;
            case R.id.toback:
                finish();
                break;
        }
    }

    /**
     * Gives the selected tab's text and underline the green color and the other tab gray text with
     * a transparent line, then shows the matching list.
     */
    private void changeMenu(){
        int selectColor = getResources().getColor(R.color.green_default);
        int unSelectColor = getResources().getColor(R.color.news_title_color);

        for (int i = 0; i < menuTextList.size(); i ++){
            TextView tv = menuTextList.get(i);
            if (i == currentPage){
                tv.setTextColor(selectColor);
            }else{
                tv.setTextColor(unSelectColor);
            }
        }

        for (int j = 0; j < radioLineList.size(); j ++){
            View view = radioLineList.get(j);
            if (j == currentPage){
                view.setBackgroundColor(selectColor);
            }else{
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        refreshListView();
    }

    /**
     * Loads a tab's data only when its list is empty; switching to tab 1 the first time calls
     * loadExports, and later switches just redraw the rows already held.
     */
    private void refreshListView(){
        if (currentPage == 1){
            mListView.setVisibility(View.GONE);
            exportListView.setVisibility(View.VISIBLE);
            if (exportList.size() > 0){
                exportAdapter.notifyDataSetChanged();
            }else{
                loadExports();
            }
        }else{
            if (currentPage ==0 ){
                exportListView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                if (detailList.size() > 0){
                    mAdapter.notifyDataSetChanged();
                }else{
                    loadDoctorFriends();
                }
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive, and
     * drops a message if it has already been collected.
     */
    static class MyHandler extends Handler {
        WeakReference<PartnerInviteDoctorListActivity> mActivity;

        MyHandler(PartnerInviteDoctorListActivity activity) {
            mActivity = new WeakReference<PartnerInviteDoctorListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PartnerInviteDoctorListActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            if (theActivity != null) {
                // Every message first hides the loading dialog, whichever case follows.
                theActivity.hideLoadingDialog();
            }

            switch (msg.what) {
                case 1:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4://关闭加载动画
                    theActivity.closeLoadingRL();
                    break;
                case 5:
                    theActivity.afterRecommendDoctor(msg.getData().getString("resultJsonStr"));
                    break;
                case 6:
                    theActivity.afterGetExportSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 7://关闭‘图片处理中的动画’
                    // Case 7 hides the spinner without dismissing it, then shares with the bmp
                    // just downloaded.
                    theActivity.hideLoadingDialogNotDismiss();
                    theActivity.shareWXsession();
                    break;
                case 8://图片下载失败，不带图片分享
                    theActivity.hideLoadingDialog();
                    theActivity.downloadImgFail();
                    break;
            }
        }
    }

    /**
     * Fetches the second tab's doctors for this account in one unpaged request; a body goes to
     * message 6, while failure or a null body sends message 4.
     */
    private class loadExportsThread extends Thread {

        public loadExportsThread() {
        }

        @Override
        public void run() {

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");

                String url = "https://m.service.example/gateway/getDrugSellerRelateDoctorsByDoctor.action";
                String result = WebRequestUtils.getInstance(PartnerInviteDoctorListActivity.this
                        .getApplicationContext()).synPost(url, params);


                isLoading = false;
                if (result != null) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            handler.sendEmptyMessage(4);
            super.run();
        }
    }

    /**
     * Posts only the account number; a reply goes to message 5 and afterRecommendDoctor, a failure
     * to message 4; unlike the list threads it does not touch isLoading.
     */
    private class recommendDoctorToPatientThread extends Thread {
        public recommendDoctorToPatientThread() {
        }

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);

                String url = "https://m.service.example/gateway/recommendDoctorToPatient.action";
                String result = WebRequestUtils.getInstance(PartnerInviteDoctorListActivity.this
                        .getApplicationContext()).synPost(url, params);

                if (result != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", result);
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
}
