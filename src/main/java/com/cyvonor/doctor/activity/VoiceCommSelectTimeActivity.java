/*
 * Lets a doctor pick a callback slot for a voice consultation order, from today's and tomorrow's
 * hours passed in by the caller, or ask for an immediate callback, and submits the choice to a
 * server. onCreate parses the "timeStr" extra into two AdviceVO lists and binds each list to a
 * grid. Tapping a slot or the callback row opens a confirmation dialog. Confirming calls sendMsg,
 * which stores the estimated times in fields and starts a worker thread that posts them. The
 * thread reports back through MyHandler on the main thread, and afterAccept finishes with a
 * "callback" result extra, and the shared selectedAvo field tells afterAccept which case applies.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceCommSelectTimeActivity extends BaseActivity {
    /**
     * The click attribute routes taps on this view to the click method below by its name;
     * rl_callback is wired the same way.
     */
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    @ViewInject(click = "click", id = R.id.rl_callback)
    private RelativeLayout callbackRL;

    /**
     * One field serves both confirmation dialogs, so only the most recently shown one is held and
     * dismissed in onDestroy.
     */
    private DialogSelect existDialog;
    /**
     * Holds either the success dialog or the latest error dialog; each new one replaces the
     * reference.
     */
    private DialogMsgOpt forceDialog;

    private MyHandler handler;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private Context context;
    private String orderNo;//会话号

    /**
     * Each AdviceVO here takes its title from one "hours" string, and its adviceId holds the date
     * string of that day, not an id.
     */
    private List<AdviceVO> todayList;

    @ViewInject(id = R.id.gv_today)
    private MyGridView todayGV;
    @ViewInject(id = R.id.tv_today)
    private TextView todayTV;
    private DoctorAdviceGridAdapter todayAdapter;

    private List<AdviceVO> tomorrowList;
    @ViewInject(id = R.id.gv_tomorrow)
    private MyGridView tomorrowGV;
    @ViewInject(id = R.id.tv_tomorrow)
    private TextView tomorrowTV;
    private DoctorAdviceGridAdapter tomorrowAdapter;

    /**
     * Written by sendMsg on the main thread and read by the worker thread; empty strings are sent
     * for an immediate callback.
     */
    private String estimatedStartTime;//预计开始时间
    private String estimatedEndTime;//预计结束时间

    /**
     * Null after sendMsg(null), which afterAccept reads as the immediate-callback case; otherwise
     * the confirmed slot.
     */
    private AdviceVO selectedAvo;

    private String takeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_comm_select_time);

        // The login name comes from the app-wide "data" preferences; if absent, an empty string is
        // sent as fromAccountNo.
        sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        handler = new MyHandler(this);

        Intent intent = getIntent();
        orderNo = intent.getStringExtra("orderNo");
        todayList = new ArrayList();
        tomorrowList = new ArrayList();
        String timeStr = intent.getStringExtra("timeStr");
        // A blank or missing extra leaves both lists empty, and the grids keep whatever visibility
        // the layout gives them.
        if (!UtilString.isBlank(timeStr)) {
            try {
                JSONArray jsonArray = new JSONArray(timeStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String dateName = jsonObject.getString("dateName");
                    String date = jsonObject.getString("date");
                    // Only entries named for today and tomorrow are used; any other dateName is
                    // skipped, and a grid's visibility changes only if its entry is present.
                    if (dateName.equals("今天")) {
                        // getJSONArray throws if "hours" is missing, which jumps to the catch
                        // below and abandons the remaining entries.
                        JSONArray hoursArray = jsonObject.getJSONArray("hours");
                        if (hoursArray != null && hoursArray.length() > 0) {
                            for (int j = 0; j < hoursArray.length(); j++) {
                                AdviceVO vo = new AdviceVO(hoursArray.getString(j));
                                vo.setAdviceId(date);
                                todayList.add(vo);
                            }

                            todayTV.setVisibility(View.VISIBLE);
                            todayGV.setVisibility(View.VISIBLE);
                        }
                        else {
                            todayTV.setVisibility(View.GONE);
                            todayGV.setVisibility(View.GONE);
                        }
                    }
                    else if (dateName.equals("明天")) {
                        JSONArray hoursArray = jsonObject.getJSONArray("hours");
                        if (hoursArray != null && hoursArray.length() > 0) {
                            for (int j = 0; j < hoursArray.length(); j++) {
                                AdviceVO vo = new AdviceVO(hoursArray.getString(j));
                                vo.setAdviceId(date);
                                tomorrowList.add(vo);
                            }

                            tomorrowTV.setVisibility(View.VISIBLE);
                            tomorrowGV.setVisibility(View.VISIBLE);
                        }
                        else {
                            tomorrowTV.setVisibility(View.GONE);
                            tomorrowGV.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        todayAdapter = new DoctorAdviceGridAdapter(context, todayList);
        todayGV.setAdapter(todayAdapter);
        todayGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every item first keeps at most one slot marked in this grid; the
                // tomorrow grid's marks are not touched.
                for (AdviceVO vo : todayList) {
                    vo.setSelected("");
                }
                AdviceVO vo = todayList.get(position);
                if (vo.getSelected().equals("")) {
                    vo.setSelected("Y");
                }
                else {
                    vo.setSelected("");
                }

                todayAdapter.notifyDataSetChanged();

                // Nothing is sent yet; the request starts only when the dialog's confirm button is
                // pressed.
                gotoConfirm(vo);
            }
        });
        resetGridViewLayout(todayAdapter, todayGV);

        tomorrowAdapter = new DoctorAdviceGridAdapter(context, tomorrowList);
        tomorrowGV.setAdapter(tomorrowAdapter);
        tomorrowGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (AdviceVO vo : tomorrowList) {
                    vo.setSelected("");
                }
                AdviceVO vo = tomorrowList.get(position);
                String title = vo.getTitle();
                // Every slot whose title equals the tapped one is marked, so duplicate hour
                // strings highlight together.
                for (AdviceVO vo1 : tomorrowList) {
                    if (vo1.getTitle().equals(title)) {
                        vo1.setSelected("Y");
                    }
                    else {
                        vo1.setSelected("");
                    }
                }

                tomorrowAdapter.notifyDataSetChanged();

                gotoConfirm(vo);
            }
        });
        resetGridViewLayout(tomorrowAdapter, tomorrowGV);
    }

    /**
     * Sets the grid's height to fit all its rows: the measured height of the first item times the
     * row count, plus 20 px. With 7 slots and a 60 px item, 7/3 = 2 with remainder 1 gives 3 rows,
     * so the height is 60*3+20 = 200.
     */
    private void resetGridViewLayout(DoctorAdviceGridAdapter adapter, GridView gridView) {
        int itemHeight = 60;
        // An empty adapter or an SDK below KitKat keeps the 60 px default; measure(0, 0) measures
        // the item with unspecified width and height.
        if (adapter.getCount() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View item = adapter.getView(0, null, gridView);
            if (item != null) {
                item.measure(0, 0);  //计算宽高
                itemHeight = item.getMeasuredHeight();
            }
        }

        // The row count assumes three items per row.
        int dadilyCount = 3;
        int pages = adapter.getCount() / dadilyCount;
        if (adapter.getCount() % dadilyCount > 0) {
            pages++;
        }

        int gridViewHeight = itemHeight * pages + 10/*分割线高度*/ + 10/*截除分割线高度*/;

        android.view.ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = gridViewHeight;
        ((ViewGroup.MarginLayoutParams) (params)).setMargins(10, 0, 10, 15);
        gridView.setLayoutParams(params); // 重置 GridView 高度
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;

            case R.id.rl_callback:
                callPatient();
                break;

            default:
                break;
        }
    }

    /**
     * Confirming sends null, so both estimated times go out empty and afterAccept takes the
     * immediate-callback branch.
     */
    private void callPatient() {
        existDialog = new DialogSelect(context, "确定立即回拨吗？", "",
                "确定", "取消",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                sendMsg(null);
                                break;

                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                });
        existDialog.show();
    }

    private void gotoConfirm(AdviceVO vo) {
        selectedAvo = vo;

        // The message shows the slot's date (its adviceId) and its hour text.
        existDialog = new DialogSelect(context, "确定设置回拨时间\r\n" + vo.getAdviceId() + " " +
                vo.getTitle() + "吗？", "",
                "确定", "取消",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                // Uses the field set when this dialog was built; a later
                                // gotoConfirm overwrites it before any confirm.
                                sendMsg(selectedAvo);
                                break;

                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                });
        existDialog.show();
    }

    /**
     * 提交
     */
    private void sendMsg(AdviceVO vo) {
        selectedAvo = vo;

        if (vo != null) {
            // The title must have a "~" between two parts; a title without one returns here with
            // no loading dialog and no request. For adviceId D and title "14:00~15:00", the times
            // become "D 14:00:00" and "D 15:00:00".
            String[] dd = vo.getTitle().split("~");
            if (dd == null || dd.length <= 1) {
                return;
            }
            String startTime = dd[0];
            String endTime = dd[1];

            estimatedStartTime = vo.getAdviceId() + " " + startTime + ":00";
            estimatedEndTime = vo.getAdviceId() + " " + endTime + ":00";
        }
        else {
            estimatedStartTime = "";
            estimatedEndTime = "";
        }

        // The handler hides this dialog before it acts on either result message.
        showLoadingDialog("提交中");

        // Each submit starts a new thread that reads the fields as they stand when it runs.
        new acceptVoiceOrderThread().start();
    }

    /**
     * Runs the blocking POST off the main thread and hands the outcome to the handler: what 1
     * carries the response text, and what 2 carries a fixed network-error message when anything
     * throws.
     */
    private class acceptVoiceOrderThread extends Thread {
        public void run() {
            try {
                Map map = new HashMap();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("orderNo", orderNo);
                map.put("estimatedStartTime", estimatedStartTime);
                map.put("estimatedEndTime", estimatedEndTime);

                String url = "https://m.clinic-gateway.example/gateway/doctorAcceptVoiceCommOrder.action";
                // synPost blocks this thread until the server answers or fails; a thrown exception
                // goes to the catch branch.
                String str = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, map);

                Log.e("请求返回", str);

                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", str);

                handler.sendMessage(msg);
            } catch (Exception exp) {
                exp.printStackTrace();

                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");

                handler.sendMessage(msg);

                super.run();
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive; if
     * the activity has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<VoiceCommSelectTimeActivity> mActivity;

        MyHandler(VoiceCommSelectTimeActivity activity) {
            mActivity = new WeakReference<VoiceCommSelectTimeActivity>(activity);
        }

        public void handleMessage(Message msg) {
            VoiceCommSelectTimeActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            if (theActivity != null) {
                theActivity.hideLoadingDialog();
            }

            // Case 1 is the server reply and case 2 the network error; other codes do nothing
            // beyond hiding the loading dialog.
            switch (msg.what) {
                case 1://完成
                    String jsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterAccept(jsonStr);

                    break;

                case 2:
                    String errorMsg = msg.getData().getString("errorMsg");
                    theActivity.showError(errorMsg);//异常
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only errorCode "ACK" counts as accepted; any other code shows errorMsg. A blank reply, or a
     * JSON error such as a missing key, is only printed, and the user sees nothing.
     */
    private void afterAccept(String jsonStr) {
        if (!UtilString.isBlank(jsonStr)) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                String errorCode = jsonObj.getString("errorCode");
                String errorMsg = jsonObj.getString("errorMsg");

                if (errorCode.equals("ACK")) {
                    // The immediate callback returns at once with callback 1. A scheduled slot
                    // first shows a success dialog and returns callback 0 only after its button is
                    // tapped.
                    if (selectedAvo == null) {//立即回拨
                        Intent intent = new Intent();
                        intent.putExtra("callback", 1);

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    else {
                        forceDialog = new DialogMsgOpt(context, "设置成功",
                                "确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.rl_confirm_btn) {
                                    forceDialog.dismiss();

                                    Intent intent = new Intent();
                                    intent.putExtra("callback", 0);

                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }
                        });
                        forceDialog.show();
                    }
                }
                else {
                    showError(errorMsg);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * A blank message shows no dialog at all.
     */
    private void showError(String msg) {
        if (UtilString.isBlank(msg)) {
            return;
        }

        forceDialog = new DialogMsgOpt(context, msg,
                "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                }
            }
        });
        forceDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }

        super.onDestroy();
    }
}
