/*
 * Backs a list of conversation entries kept in a List<Object>, with a map from string keys to
 * Patient records. A Handler and a right-item click listener are held for callers to use. The
 * constructor seeds the shared ImageCache with two default bitmaps. The row methods report no rows
 * and hand back convertView unchanged, and callers reach the data through getAllData.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageCache;

import java.util.HashMap;
import java.util.List;

public class SwipeAdapter extends BaseAdapter {

	private Context context;
	private List<Object> conversationList;
	HashMap<String, Patient> patientMap;
	private Handler handler;
	private onRightItemClickListener mListener = null;

	public SwipeAdapter(Context ctx, Handler handler,
			List<Object> conversationList, HashMap<String, Patient> patientMap) {
		this.context = ctx;
		this.handler = handler;
		this.conversationList = conversationList;
		this.patientMap = patientMap;
		// Each bitmap is decoded only when its key is missing from the singleton cache, so
		// creating several adapters decodes each drawable once and then shares it. A later reader
		// can fetch "defaultIcon" or "patientreport" without touching resources.
		if (ImageCache.getInstance().getBitmap("defaultIcon") == null) {
			ImageCache.getInstance().save(
					"defaultIcon",
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.icon_man));
		}
		if (ImageCache.getInstance().getBitmap("patientreport") == null) {
			ImageCache.getInstance().save(
					"patientreport",
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.patient_report_icon));
		}
	}

	/**
	 * This is the same list the constructor received, so any changes made through it also change
	 * the adapter's data.
	 */
	public List<Object> getAllData() {
		return conversationList;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	/**
	 * A callback for a click on a row's right-hand area, given the clicked view and the row
	 * position.
	 */
	public interface onRightItemClickListener {

		void onRightItemClick(View v, int position);
	}

	/**
	 * Replaces any listener set before. Passing null clears it.
	 */
	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Holds the views of one conversation row, left and right parts included, so they can be
	 * cached on a recycled view.
	 */
	static class ViewHolder {
		ImageView doctorIcon, divider;
		RelativeLayout item_left, item_right;
		TextView newMessageIcon, doctorNameTV, lastMessageTV, lastTimeTV,
				userInfoTV;
	}

}
