/*
 * Lets the user pick weekdays from a fixed seven-row list and returns the choice to the caller.
 * initAdviceList builds the rows Monday to Sunday and pre-selects those whose titles appear in the
 * comma-separated "selectedWeekdays" extra. Each tap flips a row between "" and "Y" and refreshes
 * the adapter, and saving walks the rows in list order, sending back both titles and ids as
 * comma-separated strings.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.doctor.adapter.WeekdaySelectAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 星期选择的页面
 *
 */
public class WeekdaySelectActivity extends BaseActivity {
	private Context context;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.tv_save)
	private TextView saveTV;
	@ViewInject(id = R.id.lv_weekday)
	private ListView weekdayLV;

	/**
	 * Row objects shared by the adapter and this activity; a row counts as selected when its
	 * selected string is anything but empty.
	 */
	private List<AdviceVO> adviceList;
	private WeekdaySelectAdapter adapter;
	private String selectedWeekdays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekday_select);
		selectedWeekdays=getIntent().getStringExtra("selectedWeekdays");

		initAdviceList();
		adapter=new WeekdaySelectAdapter(context,adviceList);
		weekdayLV.setAdapter(adapter);
		weekdayLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// position indexes adviceList directly because the adapter was built from this
				// same list; changing the shared object and calling notifyDataSetChanged redraws
				// the row.
				AdviceVO vo = adviceList.get(position);
				if(vo.getSelected().equals("")){
					vo.setSelected("Y");
				}else{
					vo.setSelected("");
				}
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void initAdviceList() {
		// adviceId: 1是周日，2是周一，3是周二……
		adviceList = new ArrayList<>();
		adviceList.add(new AdviceVO("周一","","2"));
		adviceList.add(new AdviceVO("周二","","3"));
		adviceList.add(new AdviceVO("周三","","4"));
		adviceList.add(new AdviceVO("周四","","5"));
		adviceList.add(new AdviceVO("周五","","6"));
		adviceList.add(new AdviceVO("周六","","7"));
		adviceList.add(new AdviceVO("周日","","1"));

		// Matching is by title, not by id, and split does not trim, so "周一,周三" selects Monday and
		// Wednesday while "周一, 周三" selects only Monday; a repeated title just overwrites the same
		// map key.
		Map<String,String> map=new HashMap<>();
		if(!UtilString.isBlank(selectedWeekdays)){
			String[] weekdays = selectedWeekdays.split(",");
			if(weekdays!=null && weekdays.length>0){
				for(String s:weekdays){
					map.put(s,s);
				}
			}
		}

		for (AdviceVO vo : adviceList) {
			if (map.containsKey(vo.getTitle())) {
				vo.setSelected("Y");
			} else {
				vo.setSelected("");
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;

			case R.id.tv_save:
				adviceConfirm();
		}
	}

	/**
	 * Both strings follow list order, not tap order: selecting Sunday then Monday gives "周一,周日"
	 * and "2,1"; with nothing selected both are empty and the result is still RESULT_OK.
	 */
	private void adviceConfirm() {
		String contentShow = "";
		String advice = "";
		for (AdviceVO vo : adviceList) {
			if (!vo.getSelected().equals("")) {
				if(contentShow.equals("")){
					contentShow = vo.getTitle();
				}else{
					contentShow = contentShow + "," + vo.getTitle();
				}

				if(advice.equals("")){
					advice = vo.getAdviceId();
				}else{
					advice = advice + "," + vo.getAdviceId();
				}
			}
		}

		Intent intent = new Intent();
		intent.putExtra("selectedWeekdays", contentShow);
		intent.putExtra("weekdays", advice);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}



}
