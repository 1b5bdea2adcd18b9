/*
 * A full-window picker that shows the strings from the "list" extra as a grid and returns the one
 * tapped. Each string is wrapped in an OptionVO with an empty second value. A tap puts that
 * option's name into the launching intent as "content" and finishes with RESULT_OK; cancel
 * finishes without a result.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.MyArrayAdapter;
import com.cyvonor.model.OptionVO;
import com.cyvonor.view.MyGridView;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomGridViewSelectActivity extends com.cyvonor.doctor.activity.BaseActivity{
	
	private Context context;
	private LayoutInflater inflater;
	private MyArrayAdapter mAdapter;
	
	@ViewInject(click = "click", id = R.id.tv_cancel)
	private TextView cancelTV;
	
	
	@ViewInject(id = R.id.gridView1)
	private MyGridView mListView;
	private ArrayList<OptionVO> list;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// Set before super.onCreate so the value is already in place when BaseActivity's onCreate
		// runs.
		this.initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_gridview_select);
		//覆盖当前的activity的界面
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		inflater = LayoutInflater.from(this);

		// The incoming intent is kept and later reused as the result, so its extras, "list"
		// included, go back to the caller along with "content".
		intent = getIntent();

		if (intent != null){
			ArrayList<String> optionNames = intent.getStringArrayListExtra("list");
			if (optionNames != null) {
				list = new ArrayList<OptionVO>();

				for (String optionName: optionNames) {
					list.add(new OptionVO(optionName,""));
				}
			}
			// When the "list" extra is missing, list stays null, no adapter is set and the grid
			// stays empty.
			if (list != null) {
				mAdapter = new MyArrayAdapter(context,list);
				mListView = findViewById(R.id.gridView1);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes the same list the adapter was built from, so it
						// matches the tapped cell.
						selectItem(list.get(position));
					}
				});
			}
		}
    }
	
	private void selectItem(OptionVO optionVO) {
		String selectItem = optionVO.getName();

		intent.putExtra("content",selectItem);
		setResult(RESULT_OK, intent);

		finish();
	}
	
	public void click(View view){
		
		switch(view.getId()){
		
		case R.id.tv_cancel:
			finish();
			break;
		}
		
	}
	
	
	
	private void refreshGrid() {
		mAdapter.notifyDataSetChanged();
	}
}
