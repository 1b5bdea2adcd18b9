/*
 * Shows two wheels, hours and minutes, filled from string lists passed in the Intent, and returns
 * the chosen positions to the caller. onCreate reads the hourList and minuteList extras, then
 * wires views, listeners and data in that order, since setUpData needs the wheels found by
 * setUpViews.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

/**
 * 选择小时分钟界面
 */
public class HourMinutePickActivity extends BaseActivity implements OnClickListener, OnWheelChangedListener{

    private WheelView mViewHour;
    private WheelView mViewMinute;

    private Button mBtnConfirm;
    private RelativeLayout titleRL;
    ArrayList<String> hourList;
    ArrayList<String> minuteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hour_minute_pick);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        hourList = (ArrayList<String>) getIntent().getSerializableExtra("hourList");
        minuteList = (ArrayList<String>) getIntent().getSerializableExtra("minuteList");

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
        mBtnConfirm = findViewById(R.id.btn_confirm);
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
        // 添加onclick事件
        mBtnConfirm.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void setUpData() {
        mViewHour.setViewAdapter(new ArrayWheelAdapter<String>(this, hourList));
        mViewMinute.setViewAdapter(new ArrayWheelAdapter<String>(this, minuteList));
        // Starts the hour wheel on the item at index 8 of hourList and the minute wheel on its
        // first item.
        mViewHour.setCurrentItem(8);
        mViewMinute.setCurrentItem(0);
        mViewHour.setVisibleItems(5);
        mViewMinute.setVisibleItems(2);
    }
    

    /**
     * No reaction to wheel movement; the values are read only on confirm.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                Intent intent = new Intent();
                // Returns positions in the lists, not the strings, so the caller must map them
                // back through the same hourList and minuteList it sent.
                intent.putExtra("hour",mViewHour.getCurrentItem());
                intent.putExtra("minute",mViewMinute.getCurrentItem());
                setResult(RESULT_OK,intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // A touch that no view consumed and that lies above the title bar's top edge counts as
        // leaving: it finishes with RESULT_OK and an empty content extra but no hour or minute, so
        // callers must check for those extras.
        if (y < titleRL.getY()) {
            Intent intent = new Intent();
            intent.putExtra("content","");
            setResult(RESULT_OK,intent);
            finish();
        }
        return super.onTouchEvent(event);
    }
}
