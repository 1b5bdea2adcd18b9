/*
 * Lets the doctor set working hours for three periods, morning, afternoon and night, coded "1",
 * "2" and "3", and returns them to the caller. Starting values come from the "worktime" extra, a
 * JSON array whose entries give each period's startTime and endTime. These are kept as "start~end"
 * strings in morningVal, afternoonVal and nightVal and shown in matching TextViews. Tapping a
 * period opens HourMinutePickV2Activity with hour lists for that period and quarter-hour minute
 * lists, and its reply updates the period recorded in currentAmpm. Confirm rebuilds the JSON array
 * from the three strings and finishes with RESULT_OK.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.R;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.DialogSelect;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description：上班时间设置
 */
public class WorkHoursActivity extends BaseActivity {

    /**
     * click is the method named in these annotations for the back button, the confirm button and
     * the three period rows.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_confirm)
    private TextView confirmTV;
    @ViewInject(click = "click", id = R.id.rl_morening)
    private RelativeLayout morningRL;
    @ViewInject(click = "click", id = R.id.rl_afternoon)
    private RelativeLayout afternoonRL;
    @ViewInject(click = "click", id = R.id.rl_night)
    private RelativeLayout nightRL;
    @ViewInject(id = R.id.tv_morning)
    private TextView morningTV;
    @ViewInject(id = R.id.tv_afternoon)
    private TextView afternoonTV;
    @ViewInject(id = R.id.tv_night)
    private TextView nightTV;

    private DialogSelect dialog;
    private Context context;
    private SharedPreferences sharedata;
    private String doctorAccountNo;

    /**
     * Each holds "HH:MM~HH:MM", or null while the period has no time.
     */
    private String morningVal, afternoonVal, nightVal;
    private com.cyvonor.doctor.activity.BaseActivity.MyHandler handler;
    private ArrayList<String> hourList = new ArrayList<>();
    private ArrayList<String> minuteList = new ArrayList<>();
    private ArrayList<String> endHourList = new ArrayList<>();
    private ArrayList<String> endMinuteList = new ArrayList<>();
    /**
     * Records which period the open picker belongs to, because the picker's reply carries only
     * hours and minutes.
     */
    private String currentAmpm = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_wokr_hours);
        this.handler = new com.cyvonor.doctor.activity.BaseActivity.MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        this.doctorAccountNo = sharedata.getString("loginname", "");
        // A missing or unparsable extra lands in the catch below and leaves every period unset.
        String displayWorktime = getIntent().getStringExtra("worktime");

        // A malformed entry or missing key stops the loop; periods parsed before it keep their
        // values and the rest stay null.
        try {
            Log.e("=edit worktime===", displayWorktime);
            JSONArray json = new JSONArray(displayWorktime);
            for (int i = 0; i < json.length(); i++) {
                JSONObject objectWorkTime = json.getJSONObject(i);
                String ampm = objectWorkTime.getString("ampm");
                String ampmName = objectWorkTime.getString("ampmName");
                String startTime = objectWorkTime.getString("startTime");
                String endTime = objectWorkTime.getString("endTime");
                String displayTime = startTime + "~" + endTime;
                // Codes other than "1", "2" or "3" are ignored.
                if(ampm.equals("1")){
                    morningVal = displayTime;
                    morningTV.setText(displayTime);
                } else if(ampm.equals("2")){
                    afternoonVal = displayTime;
                    afternoonTV.setText(displayTime);
                } else if(ampm.equals("3")){
                    nightVal = displayTime;
                    nightTV.setText(displayTime);
                }
            }
        } catch (Exception e){
        }

        // Minutes are offered in quarter-hour steps, the same for start and end.
        minuteList.clear();
        minuteList.add("00");
        minuteList.add("15");
        minuteList.add("30");
        minuteList.add("45");

        endMinuteList.clear();
        endMinuteList.add("00");
        endMinuteList.add("15");
        endMinuteList.add("30");
        endMinuteList.add("45");

    }

    /**
     * Appends one period object to json; a null value throws at split and is caught, so that
     * period is left out of the array, and the same happens to a value without "~".
     */
    private void genAmpmJson(JSONArray json, String ampm, String ampmName, String displayWorktime){
        try {
            String[] timeArr = displayWorktime.split("~");
            String displayStartTime = timeArr[0];
            String displayEndTime = timeArr[1];
            JSONObject objectWorkTime = new JSONObject();
            objectWorkTime.put("ampm", ampm);
            objectWorkTime.put("ampmName", ampmName);
            objectWorkTime.put("startTime", displayStartTime);
            objectWorkTime.put("endTime", displayEndTime);
            json.put(objectWorkTime);
        } catch (Exception e){
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;
            case R.id.tv_confirm:
                JSONArray json = new JSONArray();
                // The call order fixes the array order as morning, afternoon, night, whatever
                // order the periods were edited in.
                genAmpmJson(json, "1", "上午", morningVal);
                genAmpmJson(json, "2", "下午", afternoonVal);
                genAmpmJson(json, "3", "晚上", nightVal);

                Intent intent = new Intent();
                intent.putExtra("worktime", json.toString());
                // Unset periods show up here as empty text.
                intent.putExtra("displayWorktime", (morningVal == null ? "" : morningVal) + " "
                        + (afternoonVal == null ? "" : afternoonVal) + " " + (nightVal == null ? "" : nightVal));
                this.setResult(RESULT_OK, intent);
                this.finish();
                break;
            case R.id.rl_morening:
                showHourMinuteSelect("1");
                break;
            case R.id.rl_afternoon:
                showHourMinuteSelect("2");
                break;
            case R.id.rl_night:
                showHourMinuteSelect("3");
                break;
        }
    }

    /**
     * Chooses the hour range by period code, with both ends included: afternoon 13–17, night
     * 18–22, and any other code falls back to morning 8–12.
     */
    private void showHourMinuteSelect(String ampm){
        Intent intent = new Intent();

        int startInt = 0;
        int endInt = 0;
        this.currentAmpm = ampm;
        if(ampm.equals("2")){
            startInt = 13;
            endInt = 17;
            parseHourMinute(afternoonVal, intent);
        } else if(ampm.equals("3")){
            startInt = 18;
            endInt = 22;
            parseHourMinute(nightVal, intent);
        } else {
            startInt = 8;
            endInt = 12;
            parseHourMinute(morningVal, intent);
        }

        hourList.clear();
        endHourList.clear();
        for(int i = startInt; i <= endInt; i++){
            // Pads single digits so every hour is two characters: 8 becomes "08" and 13 stays
            // "13".
            if(i < 10) {
                hourList.add("0" + i);
                endHourList.add("0" + i);
            } else {
                hourList.add("" + i);
                endHourList.add("" + i);
            }
        }

        intent.setClass(this, com.cyvonor.doctor.activity.HourMinutePickV2Activity.class);
        intent.putExtra("hourList", hourList);
        intent.putExtra("minuteList", minuteList);
        intent.putExtra("endHourList", endHourList);
        intent.putExtra("endMinuteList", endMinuteList);
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    /**
     * Splits a stored value into the four default extras: "08:30~12:00" gives startHour "08",
     * startMinute "30", endHour "12" and endMinute "00".
     */
    private void parseHourMinute(String str, Intent intent){
        // no time set yet for this period: open the picker without defaults
        if (str == null) {
            return;
        }
        String[] timeArr = str.split("~");
        String[] startTime = timeArr[0].split(":");
        String[] endTime = timeArr[1].split(":");
        intent.putExtra("startHour", startTime[0]);
        intent.putExtra("startMinute", startTime[1]);
        intent.putExtra("endHour", endTime[0]);
        intent.putExtra("endMinute", endTime[1]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String hour = data.getStringExtra("hour");
                String minute = data.getStringExtra("minute");
                String endhour = data.getStringExtra("endhour");
                String endminute = data.getStringExtra("endminute");
                // Built before the check but discarded unless all four parts and currentAmpm are
                // non-blank, so an incomplete reply leaves the period unchanged.
                String displayVal = hour + ":" + minute + "~" + endhour + ":" + endminute;
                Log.e("---", displayVal + "====" + currentAmpm);
                if(UtilString.isNotBlank(currentAmpm) && UtilString.isNotBlank(hour) && UtilString.isNotBlank(minute)
                        && UtilString.isNotBlank(endhour) && UtilString.isNotBlank(endminute)){
                    if(currentAmpm.equals("1")){
                        morningVal = displayVal;
                        morningTV.setText(displayVal);
                    } else if(currentAmpm.equals("2")){
                        afternoonTV.setText(displayVal);
                        afternoonVal = displayVal;
                    } else if(currentAmpm.equals("3")){
                        nightTV.setText(displayVal);
                        nightVal = displayVal;
                    }
                }
            }
        }
    }
}
