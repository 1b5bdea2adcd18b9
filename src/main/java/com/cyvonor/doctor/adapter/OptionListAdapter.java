/*
 * Shows a list of OptionVO items, each row holding the item's name and an icon. The icon is
 * visible only when the item's selected flag is exactly "Y". Row views are reused through a
 * ViewHolder stored as the view's tag, so getView sets the icon state on every call.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;

import java.util.List;

public class OptionListAdapter extends BaseAdapter{
	private List<OptionVO> bankcardList;
	private LayoutInflater inflater;
	private Handler handler;
	public OptionListAdapter(Context context, Handler handler,
			List<OptionVO> bankcardList) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.bankcardList=bankcardList;
		this.handler=handler;
	}

	@Override
	public int getCount() {
		return bankcardList.size();
	}

	@Override
	public Object getItem(int position) {
		return bankcardList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids are not tied to the items and change if the
		// list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// The first inflation looks up the text and icon views once and keeps them in a holder on
		// the tag; a recycled view takes them back from the tag with no further lookups.
		if(convertView==null){
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.adapter_option_list, null);
			holder.tvName=convertView.findViewById(R.id.text);
			holder.ivIcon=convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		OptionVO optionvo=bankcardList.get(position);
		// Both branches set the visibility so a recycled row never keeps the icon of the item it
		// showed before. A null item or a null flag counts as not selected, and so does any value
		// other than "Y", such as "y".
		if (optionvo != null && optionvo.getSelected() != null && optionvo.getSelected().equals("Y")) {
			holder.ivIcon.setVisibility(View.VISIBLE);
		} else {
			holder.ivIcon.setVisibility(View.INVISIBLE);
		}
		// For a null item the name is not set, so a recycled row keeps the text of the item it
		// showed before.
		if (optionvo != null) {
			holder.tvName.setText(optionvo.getName());
		}
		return convertView;
	}


	private class ViewHolder {
		TextView tvName;
		ImageView ivIcon;
	}
}
