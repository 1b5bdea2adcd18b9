/*
 * Shows a two-wheel province and city picker and returns the chosen positions to the caller. The
 * caller passes the province names and, in the same order, one city list per province, as
 * serializable intent extras. Views must be found before listeners and adapters are attached,
 * which is why onCreate calls the setup methods in that order. Moving the province wheel reloads
 * the city wheel from the matching city list and resets it to the first city. The confirm button
 * returns both wheel positions as "province" and "city" and closes the screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;

public class LocationPickActivity extends BaseActivity implements View.OnClickListener, OnWheelChangedListener {

    /**
     * Parallel to provinceList: cityLists.get(i) holds the cities of provinceList.get(i), and
     * updateCities relies on that by index.
     */
    ArrayList<String> provinceList;
    ArrayList<ArrayList<String>> cityLists;
    private WheelView mViewProvince, mViewCity;
    private Button mBtnConfirm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_pick);

        // Full screen width but only as tall as the content, so the picker sits like a sheet
        // instead of filling the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        getIntent().getBooleanExtra("isUpdate",false);

        provinceList = (ArrayList<String>) getIntent().getSerializableExtra("provinceList");
        cityLists = (ArrayList<ArrayList<String>>) getIntent().getSerializableExtra("cityLists");

        setUpViews();
        setUpListener();
        setUpData();
    }
    private void setUpViews() {
        mViewProvince = findViewById(R.id.id_province);
        mViewCity = (WheelView) findViewById(R.id.id_city);
        mBtnConfirm = findViewById(R.id.btn_confirm);
    }

    private void setUpListener() {
        // 添加change事件
        mViewProvince.addChangingListener(this);
        // 添加change事件
        mViewCity.addChangingListener(this);
        // 添加onclick事件
        mBtnConfirm.setOnClickListener(this);
    }

    /**
     * The city wheel gets its adapter only through updateCities, which reads the province wheel's
     * current item, so the province adapter must be set first.
     */
    private void setUpData() {
        ArrayWheelAdapter<String> adapter1=new ArrayWheelAdapter<String>(this, provinceList);
        mViewProvince.setViewAdapter(adapter1);
        // 设置可见条目数量
        mViewProvince.setVisibleItems(5);
        mViewCity.setVisibleItems(5);
        updateCities();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Both wheels report changes here, but only a province change rebuilds the city list.
        if (wheel == mViewProvince) {
            updateCities();
        }
    }

    /**
     * 根据当前的省，更新市WheelView的信息
     */
    private void updateCities() {
        int pCurrent = mViewProvince.getCurrentItem();
         // Selecting province index 2 loads cityLists.get(2); a cityLists shorter than
         // provinceList throws IndexOutOfBoundsException here.
         ArrayList<String> cities = cityLists.get(pCurrent);
        ArrayWheelAdapter<String> adapter2=new ArrayWheelAdapter<String>(this, cities);
        mViewCity.setViewAdapter(adapter2);
        // Resetting to 0 keeps an old city position from pointing past the end of a shorter new
        // list.
        mViewCity.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                Intent retIntent = new Intent();
                // Positions, not names, are returned, so the caller maps them back through its own
                // lists.
                retIntent.putExtra("province",
                        mViewProvince.getCurrentItem());
                retIntent.putExtra("city",
                        mViewCity.getCurrentItem());
                setResult(RESULT_OK, retIntent);
                finish();
        }
    }
}
