/*
 * Shows a list of strings passed in by the launching intent, marks one as checked, and returns the
 * tapped string to the caller. onCreate reads the "list", "selection" and "title" extras and hands
 * the list to the inner adapter. A tap stores the string, moves the check mark, then posts a
 * delayed message; its handler sets the result and finishes. The back arrow finishes without
 * setting any result.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.doctor.R;

import java.util.ArrayList;
import java.util.List;

public class StringSelectActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The string tapped last; it stays null until a row is tapped, and it is what the handler
	 * returns as "content".
	 */
	private String content;
	private int selection;
	private TextView mtitleTV;
	private ImageView mBackIV;
	private MyArrayAdapter mAdapter;
	private List<String> list;
	private ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_string_select);
		//抬头显示
		mtitleTV = findViewById(R.id.title_tv);
		//返回按钮
		mBackIV = findViewById(R.id.toback);
		//字符串数组
		mListView = findViewById(R.id.listview);
		list = (List<String>)getIntent().getSerializableExtra("list");
		// Defaults to -1 when the caller gives no "selection", which the adapter treats as no
		// checked row.
		selection = getIntent().getIntExtra("selection",-1);
		// A missing "list" extra becomes an empty list, so the adapter and the click lookup never
		// work on null.
		if (list == null) {
			list = new ArrayList<String>();
		}
		mAdapter = new MyArrayAdapter(this,list);
		mAdapter.setChecked(selection);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				content = list.get(i);
				// The mark is moved and redrawn first, and the result goes out 300 ms later, so
				// the new mark is visible before the screen closes.
				mAdapter.setChecked(i);
				mAdapter.notifyDataSetChanged();
				//返回界面
				handler.sendEmptyMessageDelayed(1,300);
			}
		});
		mtitleTV.setText(getIntent().getStringExtra("title"));
		mBackIV.setOnClickListener(this);
	}
	
	/**
	 * Only message 1 is handled: it puts the chosen string under "content", returns RESULT_OK and
	 * closes the screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://返回界面
					Intent backIntent = new Intent();
					backIntent.putExtra("content",content);
					setResult(RESULT_OK,backIntent);
					finish();
					break;
			}
		}
	};
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.toback) {
			finish();
		}
	}
	
	
	private class MyArrayAdapter extends BaseAdapter {
		private LayoutInflater	inflater;
		private List<String> list;
		
		MyArrayAdapter(Context context,List<String> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}
		
		//设置选择项
		public void setChecked(int position) {
			checkedItemPosition = position;
		}
		
		/**
		 * Index of the highlighted row; any negative value means no row is highlighted, so the
		 * default -1 leaves every row black with its icon hidden.
		 */
		private int checkedItemPosition = -1;
		
		@Override
		public int getCount() {
			if(list != null)
				return list.size();
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are inflated once and then reused. Every reused row has its colour and
			// icon visibility set again below, so a recycled row does not keep an old highlight.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_check,null);
			}
			TextView textView = convertView.findViewById(R.id.text);
			ImageView imageView = convertView.findViewById(R.id.icon);
			String content = list.get(position);
			if(content != null)
				textView.setText(content);
			//选择显示
			if(checkedItemPosition >= 0 && checkedItemPosition == position){
				textView.setTextColor(getResources().getColor(R.color.green_button));
				imageView.setVisibility(View.VISIBLE);
			}else{
				textView.setTextColor(getResources().getColor(R.color.black));
				imageView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
}
