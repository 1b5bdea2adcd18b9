/*
 * Shows three linked wheels for choosing a province, a city and a county, filled from lists passed
 * in through the launching Intent. Entry i of cityLists holds the cities of province i, and each
 * city name is the key into cityCountyMap for its counties. Turning the province or city wheel
 * re-fills the wheels below it through onChanged. Confirm returns the province and city indices
 * and the county name; a touch above the main layout finishes with an empty county.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;

public class CityCountyPickActivity extends FinalActivity implements View.OnClickListener,
        OnWheelChangedListener {

    private WheelView mViewProvince;
    private WheelView mViewCity;
    private WheelView mViewCounty;

    private Button mBtnConfirm;
    private LinearLayout mainLL;

    /**
     * provinceList and cityLists are parallel, so every province index must also be a valid index
     * into cityLists.
     */
    ArrayList<String> provinceList;
    ArrayList<ArrayList<String>> cityLists;
    /**
     * A city with no entry here leaves the county wheel on whatever adapter it already had.
     */
    HashMap<String, ArrayList<String>> cityCountyMap;
    ArrayList<String> citylist;
    ArrayList<String> countylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_county_pick);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        getIntent().getBooleanExtra("isUpdate", false);
        provinceList = (ArrayList<String>) getIntent().getSerializableExtra("provinceList");
        cityLists = (ArrayList<ArrayList<String>>) getIntent().getSerializableExtra("cityLists");
        cityCountyMap = (HashMap<String, ArrayList<String>>) getIntent().getSerializableExtra("cityCountyMap");
        setUpViews();
        setUpListener();
        setUpData();
    }

    /**
     * Must run before setUpListener and setUpData, which use these fields.
     */
    private void setUpViews() {
        mViewProvince = findViewById(R.id.id_province);
        mViewCity = findViewById(R.id.id_city);
        mViewCounty = findViewById(R.id.id_county);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mainLL = findViewById(R.id.ll_main);
    }

    private void setUpListener() {
        mViewProvince.addChangingListener(this);
        mViewCity.addChangingListener(this);
        mViewCounty.addChangingListener(this);
        mBtnConfirm.setOnClickListener(this);

    }

    private void setUpData() {
        mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, provinceList));
        mViewProvince.setVisibleItems(5);
        mViewCity.setVisibleItems(5);
        mViewCounty.setVisibleItems(5);
        // updateCities already calls updateCityCounty, so the call after it rebuilds the county
        // wheel a second time for the same city.
        updateCities();
        updateCityCounty();
    }

    /**
     * Only province and city changes cascade; the county wheel's position is read only when
     * confirm is pressed.
     */
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == mViewProvince) {
            updateCities();
        } else if (wheel == mViewCity) {
            updateCityCounty();
        }
    }

    private void updateCities() {
        int pCurrent = mViewProvince.getCurrentItem();
        citylist = cityLists.get(pCurrent);
        // With one city or none, the city wheel is reset to 0 so no index from the previous
        // province is kept; longer lists keep the old index, which updateCityCounty clamps.
        if (citylist.size() <= 1) {
            // 城市只有一项时选中第一项
            mViewCity.setCurrentItem(0);
        }
        mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, citylist));
        updateCityCounty();
    }

    private void updateCityCounty() {
        int cCurrent = mViewCity.getCurrentItem();
        // Clamps an index left over from another province, e.g. index 4 with a 3-city list becomes
        // 2; an empty list gives -1, which the check on the next line catches.
        if (cCurrent >= citylist.size()) {
            cCurrent = citylist.size() - 1;
        }
        String city = citylist != null && cCurrent < citylist.size()&&citylist.size() > 0 ? citylist.get(cCurrent) : "";
        countylist = cityCountyMap.get(city);
        if (countylist != null) mViewCounty.setViewAdapter(new ArrayWheelAdapter<String>(this, countylist));
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            String country = "";
            try {
                // An index past the end falls back to 0; any exception, such as a null countylist,
                // leaves the county as "".
                int ith = mViewCounty.getCurrentItem();
                if (countylist != null && ith >= countylist.size() && countylist.size() > 0)
                    ith = 0;
                country = countylist.get(ith);
            } catch (Exception e) {
            }
            Intent intent = new Intent();
            // Indices, not names, are returned for province and city, so the caller maps them back
            // into its own lists.
            intent.putExtra("province", mViewProvince.getCurrentItem());
            int cityIndex = mViewCity.getCurrentItem();
            // Same clamp as in updateCityCounty, e.g. index 4 with 3 cities returns 2.
            if (citylist != null && cityIndex >= citylist.size() && citylist.size() > 0)
                cityIndex = citylist.size() - 1;
            intent.putExtra("city", cityIndex);
            intent.putExtra("county", country);
            this.setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void closeWindow() {
        Intent intent = new Intent();
        intent.putExtra("county", "");
        this.setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A touch whose y lies above the top of mainLL closes the window with an empty county; the
     * event is still passed on to the superclass.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        if (y < mainLL.getY())
            closeWindow();
        return super.onTouchEvent(motionEvent);
    }

}
