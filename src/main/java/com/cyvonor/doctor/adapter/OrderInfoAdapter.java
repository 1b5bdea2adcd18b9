/*
 * Lists name and value pairs from OptionVO items as order information rows. A null value shows as
 * empty text. A divider is shown under every row except the last. The constructor also opens the
 * "data" shared preferences in private mode.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;

import java.util.List;

public class OrderInfoAdapter extends BaseAdapter {
	private List<OptionVO> balanceList;
	private LayoutInflater inflater;
	private Context context;
	private SharedPreferences sharedata;

	public OrderInfoAdapter(Context context, List<OptionVO> balanceList) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.balanceList = balanceList;
		this.context = context;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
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
		// getItem returns null and every id is 0, so callers must read items from their own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_order_info, null);
			holder = new ViewHolder();
			holder.nameTV = convertView.findViewById(R.id.tv_info_name);
			holder.valueTV = convertView.findViewById(R.id.tv_info_value);
			holder.lineV = convertView.findViewById(R.id.v_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null item skips all binding, so a recycled row keeps the name, value and divider of
		// the item it showed before.
		OptionVO order = balanceList.get(position);
		if (order != null) {

			holder.nameTV.setText(order.getName());
			holder.valueTV.setText(order.getVal() != null ? order.getVal() : "");
			
			// With 3 items, rows 0 and 1 show the divider and row 2 hides it; GONE also removes
			// the divider's space.
			if(position < balanceList.size() - 1){
				holder.lineV.setVisibility(View.VISIBLE);
			}else{
				holder.lineV.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView nameTV;
		TextView valueTV;
		View lineV;
	}
}
