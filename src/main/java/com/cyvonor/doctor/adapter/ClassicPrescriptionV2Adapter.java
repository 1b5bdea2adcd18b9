/*
 * Shows one card per ClassicPrescription with its name, drug type and summary, with the summary's
 * heading in dark grey. A tap on the call view is passed to the owner's Handler as message 201,
 * carrying the prescription id in its data bundle under "prescriptionId". Views are inflated fresh
 * on each call, so each card's listener captures its own prescription.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.util.UtilString;

import java.util.List;

public class ClassicPrescriptionV2Adapter extends BaseAdapter {

	private List<ClassicPrescription> list = null;

	private android.os.Handler handler;
	private LayoutInflater inflater;

	/**
	 * 构造函数
	 * 
	 * @param list
	 * @param handler
	 */
	public ClassicPrescriptionV2Adapter(Context mContext,
									  List<ClassicPrescription> list,
									  android.os.Handler handler) {
		super();
		this.list = list;
		inflater = LayoutInflater.from(mContext);
		this.handler = handler;
	}

	@Override
	public int getCount() {
		if (this.list != null) {
			return this.list.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (list != null && list.size() > position) {
			return list.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds and binds a new card.
		View view = inflater.inflate(
					R.layout.adapter_classic_prescribe_v2, null);

		TextView tvName = (TextView) view
					.findViewById(R.id.tv_name);
		TextView tvCall = (TextView) view
						.findViewById(R.id.tv_call);
		TextView tvDescription = (TextView) view
				.findViewById(R.id.tv_description);
		TextView tvDrugName = (TextView) view
					.findViewById(R.id.tv_drug_name);

		// final so the click listener below can capture this row's prescription.
		final ClassicPrescription cp = list.get(position);
		tvCall.setTag(cp.getPrescriptionId());
		tvCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// What 201 triggers is left to the Handler's owner; only the id is passed.
				Message msg = handler
						.obtainMessage(201);
				msg.getData().putString(
						"prescriptionId", cp.getPrescriptionId());
				handler.sendMessage(msg);
			}
		});
		// A null drug type shows as empty text instead of reaching setText.
		tvDrugName.setText(cp.getDrugTypeName() != null ? cp.getDrugTypeName() : "");
		tvName.setText(cp.getName());
		String summaryHead = cp.getSummaryName();
		String summary = cp.getSummary();
		// A blank heading falls back to the default heading; summary "X" then becomes the default
		// heading, the full-width colon and "X".
		if (UtilString.isBlank(summaryHead)) {
			summaryHead = "药方组成";
		}
		summary = summaryHead + "：" + summary;
		SpannableString styledText = new SpannableString(summary);
		// The text is built to start with heading plus colon, so indexOf returns 0 and the span
		// covers exactly the heading and colon.
		int start = summary.indexOf(summaryHead + "：");
		if (start >= 0) {
			int end = (summaryHead + "：").length() + start;
			//设置标题前景色为深灰色
			styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvDescription.setText(styledText);
		}




		return view;

	}

}
