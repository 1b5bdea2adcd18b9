/*
 * Displays drugs in rows made of a left part and a right part. The left part shows the drug's
 * name, specification, supplier, colored status and an optional reason. Clicks on the right part
 * go to an onRightItemClickListener together with the row's position. The layout sizes of both
 * parts and the click handler are set again on every bind, so recycled rows stay correct.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Drug;
import com.cyvonor.util.UtilString;

import java.util.List;

public class PartnerDrugAdapter extends BaseAdapter {
	private List<Drug> balanceList;
	private LayoutInflater inflater;
	/**
	 * Read only when a click happens, so a listener set after rows are bound still works, and
	 * while it is null, clicks on the right part do nothing.
	 */
	private onRightItemClickListener rightListener;
	private Context context;

	public void setRightItemClickListener(
			onRightItemClickListener rightItemClickListener) {
		this.rightListener = rightItemClickListener;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	public PartnerDrugAdapter(Context context, List<Drug> balanceList) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.balanceList = balanceList;
		this.context = context;
	}

	@Override
	public int getCount() {
		if (balanceList != null)
			return balanceList.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and every id is 0, so a listener must use the reported position
		// against its own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.adapter_partner_drug_list, null);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView
					.findViewById(R.id.tv_drug_name);
			holder.specTV = convertView.findViewById(R.id.tv_spec);
			holder.statusTV = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.supplierTV = (TextView) convertView
					.findViewById(R.id.tv_supplier);
			holder.reasonTV = convertView.findViewById(R.id.tv_reason);
			holder.item_left = (RelativeLayout) convertView
					.findViewById(R.id.item_left);
			holder.item_right = (RelativeLayout) convertView
					.findViewById(R.id.item_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The left part matches the parent in both directions, so it takes the full row width
		// before the right part.
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_left.setLayoutParams(lp);

		// LayoutParams sizes are in pixels, so the right part is 130 pixels wide on every screen
		// density.
		android.widget.LinearLayout.LayoutParams lp1 = new android.widget.LinearLayout.LayoutParams(
				65 * 2, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_right.setLayoutParams(lp1);
		// A new handler on each bind captures the current position, so a recycled view reports the
		// row it now shows, not the one it was created for.
		holder.item_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rightListener != null) {
					rightListener.onRightItemClick(v, position);
				}
			}
		});

		Drug drug = balanceList.get(position);
		// For a null drug the text is not set, but the right part is still sized and clickable
		// with this position.
		if (drug != null) {
			holder.nameTV.setText(drug.getDrugName());
			// A blank specification shows "无" after the label, and the supplier line below does
			// the same.
			holder.specTV.setText("规格：" + (UtilString.isBlank(drug.getSpec()) ? "无" : drug.getSpec()));
			holder.statusTV.setText(drug.getStatusName() != null ? drug.getStatusName() : "");
			// A null status counts as 0. Status 0 is red, 1 is green_default, 2 is green_color,
			// and any other value, such as 5, keeps gray8.
			Integer status = drug.getStatus();
			if(status == null)
				status = 0;
			int colorId = R.color.gray8;
			if(status == 0)
				colorId = R.color.news_lucky_red;
			if(status == 1)
				colorId = R.color.green_default;
			if(status == 2)
				colorId = R.color.green_color;
			holder.statusTV.setTextColor(context.getResources().getColor(colorId));

			holder.supplierTV.setText("厂商：" + (!UtilString.isBlank(drug.getSupplier()) ? drug.getSupplier() : "无"));
			// INVISIBLE hides the reason but keeps its space in the layout, unlike GONE.
			if(UtilString.isBlank(drug.getReason())){
				holder.reasonTV.setVisibility(View.INVISIBLE);
			}else{
				holder.reasonTV.setVisibility(View.VISIBLE);
				holder.reasonTV.setText(drug.getReason());
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView nameTV;
		TextView specTV;
		TextView statusTV;
		TextView supplierTV;
		TextView reasonTV;
		RelativeLayout item_left;
		RelativeLayout item_right;
	}
}
