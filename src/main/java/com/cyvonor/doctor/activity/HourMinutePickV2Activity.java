/*
 * Picks a start and an end time on four wheels and returns the chosen strings to the caller.
 * onCreate reads four string lists and up to four previously chosen values from the Intent,
 * replaces missing end lists with empty ones, then sets up views, listeners and data in that
 * order. setUpData matches each previous value against its list to choose the initial items, and
 * confirm reads the selected items back from the same lists.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.cyvonor.util.UtilString;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

/**
 * 选择小时分钟界面
 */
public class HourMinutePickV2Activity extends BaseActivity implements OnClickListener, OnWheelChangedListener{

    private WheelView mViewHour;
    private WheelView mViewMinute;
    private WheelView mEndHour;
    private WheelView mEndMinute;
    private RelativeLayout mBtnConfirm;
    private RelativeLayout titleRL;
    private RelativeLayout rlCancel;
    ArrayList<String> hourList;
    ArrayList<String> minuteList;
    ArrayList<String> endHourList;
    ArrayList<String> endMinuteList;
    /**
     * Previous choices, compared by exact string equality with list entries; null or blank values
     * leave the default item.
     */
    private String startHour;
    private String startMinute;
    private String endHour;
    private String endMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hour_minute_pick_v2);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Intent it = getIntent();
        hourList = (ArrayList<String>) it.getSerializableExtra("hourList");
        minuteList = (ArrayList<String>) it.getSerializableExtra("minuteList");
        endHourList = (ArrayList<String>) it.getSerializableExtra("endHourList");
        endMinuteList = (ArrayList<String>) it.getSerializableExtra("endMinuteList");
        //起始时间，用于记录上次修改时间的展示
        startHour = it.getStringExtra("startHour");
        startMinute = it.getStringExtra("startMinute");
        endHour = it.getStringExtra("endHour");
        endMinute = it.getStringExtra("endMinute");
        // Missing end lists become empty so setUpData and onClick can call size and isEmpty
        // without a null check.
        if(endHourList == null)
            endHourList = new ArrayList<>();
        if(endMinuteList == null)
            endMinuteList = new ArrayList<>();

        setUpViews();
        setUpListener();
        setUpData();
    }

    /**
     * 初始化控件
     */
    private void setUpViews() {
        mViewHour = findViewById(R.id.id_hour);
        mViewMinute = findViewById(R.id.id_minute);
        mEndHour = findViewById(R.id.id_end_hour);
        mEndMinute = findViewById(R.id.id_end_minute);
        mBtnConfirm = findViewById(R.id.rl_confirm);
        rlCancel = findViewById(R.id.rl_cancel);
        titleRL = findViewById(R.id.rl_title);
    }

    /**
     * 初始化事件
     */
    private void setUpListener() {
        // 添加change事件
        mViewHour.addChangingListener(this);
        // 添加change事件
        mViewMinute.addChangingListener(this);
        // 添加change事件
        mEndHour.addChangingListener(this);
        // 添加change事件
        mEndMinute.addChangingListener(this);
        // 添加onclick事件
        mBtnConfirm.setOnClickListener(this);
        rlCancel.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void setUpData() {
        mViewHour.setViewAdapter(new ArrayWheelAdapter<String>(this, hourList));
        mViewMinute.setViewAdapter(new ArrayWheelAdapter<String>(this, minuteList));
        mEndHour.setViewAdapter(new ArrayWheelAdapter<String>(this, endHourList));
        mEndMinute.setViewAdapter(new ArrayWheelAdapter<String>(this, endMinuteList));
        mViewHour.setVisibleItems(5);
        mViewMinute.setVisibleItems(5);
        mEndHour.setVisibleItems(5);
        mEndMinute.setVisibleItems(5);
        //初始化数据默认显示的数据信息
        int startHourItem = 0,startMinuteItem = 0,endHourItem = endHourList.size() - 1,endMinuteItem = 0;
        if(UtilString.isNotBlank(startHour)){
            // The loop does not stop at the first match, so with duplicates the last equal entry
            // wins. Example: hourList ["08","09","10"] with startHour "09" gives startHourItem 1,
            // and a value absent from the list keeps 0.
            for(int i=0;i<hourList.size();i++){
                if(hourList.get(i).equals(startHour))
                    startHourItem = i;
            }
        }
        if(UtilString.isNotBlank(startMinute)){
            for(int i=0;i<minuteList.size();i++){
                if(minuteList.get(i).equals(startMinute))
                    startMinuteItem = i;
            }
        }
        //记录上次显示的数据信息
        if(UtilString.isNotBlank(endHour)){
            // An endHour absent from endHourList keeps the last-item default rather than 0.
            for(int i=0;i<endHourList.size();i++){
                if(endHourList.get(i).equals(endHour))
                    endHourItem = i;
            }
        }
        if(UtilString.isNotBlank(endMinute)){
            for(int i=0;i<endMinuteList.size();i++){
                if(endMinuteList.get(i).equals(endMinute))
                    endMinuteItem = i;
            }
        }
        mViewHour.setCurrentItem(startHourItem);
        mViewMinute.setCurrentItem(startMinuteItem);
        mEndHour.setCurrentItem(endHourItem);
        mEndMinute.setCurrentItem(endMinuteItem);

    }
    

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Unlike the single-time picker, the result holds the list strings rather than
            // positions, under hour, minute, endhour and endminute.
            case R.id.rl_confirm:
                Intent intent = new Intent();
                // An empty end list leaves its extra null, because there is no item to read.
                intent.putExtra("hour",hourList.get(mViewHour.getCurrentItem()));
                intent.putExtra("minute",minuteList.get(mViewMinute.getCurrentItem()));
                intent.putExtra("endhour",endHourList.isEmpty() ? null : endHourList.get(mEndHour.getCurrentItem()));
                intent.putExtra("endminute",endMinuteList.isEmpty() ? null : endMinuteList.get(mEndMinute.getCurrentItem()));
                setResult(RESULT_OK,intent);
                finish();
                break;
            case R.id.rl_cancel:
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Same outside-touch exit as the single picker: RESULT_OK with only an empty content
        // extra, so the time extras are absent.
        if (y < titleRL.getY()) {
            Intent intent = new Intent();
            intent.putExtra("content","");
            setResult(RESULT_OK,intent);
            finish();
        }
        return super.onTouchEvent(event);
    }
}
