/*
 * Reuses DoctorListAdapter for picking patients and keeps its row binding unchanged. Position 0 is
 * reported as view type 0 and every other position as type 1, so the list view recycles the first
 * row apart from the rest. The pick value is also passed to the parent constructor.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.cyvonor.model.Patient;

import java.util.List;

public class PatientPickAdapter extends DoctorListAdapter {
	private Activity context;
	private int pick;
	public PatientPickAdapter(Activity context, List<Patient> doctorLists,
			int type, Handler handler, String keyword,int pick) {
		super(context, doctorLists, type, handler, keyword,pick);
		this.pick=pick;
		this.context=context;
	}
	
	
	 public void selfNotifyDataSetChanged()
	 {
		 this.notifyDataSetChanged();
	 }


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);
		return view;

	}
	@Override
	public int getItemViewType(int position) {
		if(position == 0)return 0;
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}


}
