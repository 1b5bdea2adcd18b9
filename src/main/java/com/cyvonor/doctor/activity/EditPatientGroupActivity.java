/*
 * Lets the logged-in doctor pick patients to add to a group and returns their account numbers. It
 * loads the doctor's patients from the local database and sorts them by pinyin. flagMap is shared
 * with EditGroupAdapter: accounts passed in "patientAccounts" are entered with value 1, and taps
 * add or remove value 2 for new picks. addedList mirrors the value-2 entries, controls whether the
 * save button is visible and becomes the "addedPatient" result.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.EditGroupAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class EditPatientGroupActivity extends BaseActivity{
	private EditText searchET;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.patient_listview)
	private ListView mListView;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView mAddIV;
	private List<Patient> list;
	/**
	 * Maps account number to 1 for patients already in the group and to 2 for new selections.
	 */
	private HashMap<String, Integer> flagMap;
	private FinalDb finalDb;
	private SharedPreferences sharedata;
	private Context context;
	private EditGroupAdapter mAdapter;
	private String mAccountNo;
	private SideBar sideBar;
	private TextView selectorTV;
	private ArrayList<String> addedList;
	/**
	 * Refreshes the list on any message; the adapter receives this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_edit_patient_group);
		sideBar = findViewById(R.id.sideBar);
		selectorTV = findViewById(R.id.selector_tv);
		searchET=findViewById(R.id.search_edittext);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",
				true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		try {
			// The doctor account is quote-doubled inside the SQL literal; a failure in either the
			// query or the sort leaves an empty list.
			list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"
					+ mAccountNo.replace("'", "''") + "'");
			Collections.sort(list, new ContentComparator());
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}
		addedList=new ArrayList<String>();
		flagMap=new HashMap<String, Integer>();
		ArrayList<String> addedPatient = getIntent().getStringArrayListExtra("patientAccounts");
		if(addedPatient!=null){
			for (String patientAccount : addedPatient) {
			 // Value 1 makes these rows unselectable, because the tap handler acts only on absent
			 // keys or value 2.
			 flagMap.put(patientAccount, 1);
			}
		}
		initView();
		sideBar.setListView(mListView);
		sideBar.setTextView(selectorTV);
	}
	/**
	 * 比较规则 当前集合按住拼音原始序排列
	 */
	private class ContentComparator implements Comparator<Patient> {
		/**
		 * Patients with a null pinyin sort last and two nulls compare equal, e.g. "li", null,
		 * "wang" becomes "li", "wang", null.
		 */
		@Override
		public int compare(Patient lhs, Patient rhs) {
			if (lhs.getPingyin() != null && rhs.getPingyin() != null) {
				return lhs.getPingyin().compareTo(rhs.getPingyin());
			}else{
				if(lhs.getPingyin()==null){
					return 1;
				}else if(rhs.getPingyin()==null){
					return -1;
				}
				return 0;
			}
		}
	}
	
	private void initView() {
		mAdapter = new EditGroupAdapter(context, list, 1, handler,flagMap);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ImageView flagIV=view.findViewById(R.id.check_icon_iv);
				Patient patient=(Patient) parent.getItemAtPosition(position);
				String accountNo=patient.getAccountNo();
				// A tap toggles: an absent account gets 2 and a tick, an account with 2 is removed
				// and unticked, and an account with 1 is left alone. The icon is updated directly
				// on the tapped row.
				if(!mAdapter.getMap().containsKey(accountNo)){
					mAdapter.getMap().put(accountNo, 2);
					addedList.add(accountNo);
					Log.e("标记患者", String.valueOf(patient.getFullName()));
					flagIV.setImageResource(R.drawable.icon_gou3x);
				}else if(mAdapter.getMap().get(accountNo)==2){
					mAdapter.getMap().remove(patient.getAccountNo());
					Log.e("移除患者", String.valueOf(patient.getFullName()));
					addedList.remove(accountNo);
					flagIV.setImageResource(R.drawable.unselected);
				}
				// The save button stays visible only while at least one new patient is picked.
				if(addedList.size()>0){
					mAddIV.setVisibility(View.VISIBLE);
				}else{
					mAddIV.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void click(View view) {
		switch (view.getId()) {
		case R.id.save_tv:
			// Saving with no new picks does nothing and keeps the screen open.
			if(addedList.size()>0){
				   Intent intent = new Intent();
				   intent.putStringArrayListExtra("addedPatient", addedList);
				   EditPatientGroupActivity.this.setResult(RESULT_OK, intent);
				   EditPatientGroupActivity.this.finish();
			}
			break;
		case R.id.toback:
			finish();
			break;
		}
	}
}
