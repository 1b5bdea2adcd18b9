/*
 * Shows the strings from the list extra under the title extra, and returns the tapped row's
 * zero-based index as the int extra choice with RESULT_OK. A missing list gives an empty screen.
 * Going back finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

import java.util.ArrayList;

/**
 * 单选列表：传入title和list，选中后返回选中项的下标(choice)
 */
public class SinglePickActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(id = R.id.lv_list)
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> list = getIntent().getStringArrayListExtra("list");
		if (list == null) {
			list = new ArrayList<String>();
		}
		setContentView(R.layout.activity_single_pick);
		titleTV.setText(getIntent().getStringExtra("title"));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// ArrayAdapter keeps the order of the list it was given, so position is an index
				// into the caller's list, e.g. tapping the third entry returns 2.
				data.putExtra("choice", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}
}
