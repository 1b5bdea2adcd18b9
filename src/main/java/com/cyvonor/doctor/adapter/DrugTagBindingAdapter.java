/*
 * Draws each OptionVO as a row built in code, with the name filling the width and a check mark at
 * the end. A row is built once and then reused, and only its text and the mark's visibility are
 * rebound, so a change to an item's selected value shows after notifyDataSetChanged.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.model.OptionVO;

import java.util.List;

/**
 * 药品分类绑定列表：每行为分类名称，已绑定(selected为Y)的行右侧打勾(点击切换由页面处理)
 */
public class DrugTagBindingAdapter extends BaseAdapter {

	private final Activity context;
	private final List<OptionVO> list;

	public DrugTagBindingAdapter(Activity context, List<OptionVO> list, Handler handler) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			// This converts 14dp to pixels for the screen density, e.g. 28 px at density 2.0.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
			row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			TextView nameTV = new TextView(context);
			nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			nameTV.setTextColor(Color.parseColor("#333333"));
			// Zero width with weight 1 lets the name take all the space the check mark leaves.
			row.addView(nameTV, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			TextView checkTV = new TextView(context);
			checkTV.setText("✓");
			checkTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			checkTV.setTextColor(Color.parseColor("#3789E8"));
			row.addView(checkTV);
		}
		OptionVO vo = list.get(position);
		((TextView) row.getChildAt(0)).setText(vo.getName() == null ? "" : vo.getName());
		// INVISIBLE rather than GONE keeps the mark's space, so names stay aligned whether or not
		// a row is selected; only the exact string Y shows the mark.
		row.getChildAt(1).setVisibility("Y".equals(vo.getSelected()) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
