/*
 * Shows a list of OptionVO items as rows, each with a name and a picture loaded through Glide.
 * getView reuses recycled rows by keeping a ViewHolder in the view's tag. A picture address is
 * loaded as it is if it contains "http"; otherwise it is first passed through MyApplication's
 * parseAnanUrl.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.OptionVO;
import com.bumptech.glide.Glide;

import java.util.List;

public class HorizontalListAdapterV3 extends BaseAdapter {
	private LayoutInflater inflater;
	private List<OptionVO> drugList;
	private Context context;

	public HorizontalListAdapterV3(Context context, List<OptionVO> drugList) {
		this.inflater = LayoutInflater.from(context);
		this.drugList = drugList;
		this.context = context;
	}

	@Override
	public int getCount() {
		if (this.drugList != null) {
			return this.drugList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null instead of throwing. The list must not be null
		// here.
		if (position < this.drugList.size()) {
			return drugList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (convertView == null) {
			view = inflater.inflate(R.layout.adapter_horizontal_list_v3, null);
			holder = new ViewHolder();
			holder.nameTV = view.findViewById(androidx.media.R.id.text);
			holder.iconIV = view.findViewById(R.id.iv_icon);

			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		final OptionVO vo = drugList.get(position);
		holder.nameTV.setText(vo.getName());

		String url = vo.getPic();
		int pos = url.indexOf("http");
		if (pos < 0) {
			url = MyApplication.getInstance().parseAnanUrl(url);
		}

		// Glide first shows a preview at a tenth of the target size while the full image loads.
		Glide.with(context).load(url).thumbnail(0.1f).into(holder.iconIV);

		return view;
	}

	private class ViewHolder {
        public ImageView iconIV;
		public TextView nameTV;
		public TextView splitTV;
    }
}
