package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 单选列表：传入title和list，选中后返回选中项的下标(choice)
 */
public class SinglePickActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> list = getIntent().getStringArrayListExtra("list");
		if (list == null) {
			list = new ArrayList<String>();
		}
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout titleBar = new LinearLayout(this);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		TextView backTV = new TextView(this);
		backTV.setText("‹ 返回");
		backTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		backTV.setPadding(pad, pad, pad, pad);
		backTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addView(backTV);
		TextView titleTV = new TextView(this);
		titleTV.setText(getIntent().getStringExtra("title"));
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleTV.setTextColor(Color.parseColor("#333333"));
		titleBar.addView(titleTV);
		root.addView(titleBar);

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("choice", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}
}
