/*
 * Binds a mutable list of DslvVO rows to list rows that show a name, a drag handle, a remove
 * button and a selected mark. getView reuses inflated rows through a ViewHolder kept as the view's
 * tag. remove and insert change the list in place and then call notifyDataSetChanged so the list
 * redraws.
 */
package com.cyvonor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.DslvVO;
import com.cyvonor.util.UtilString;

import java.util.List;

public class DragListViewAdapter extends BaseAdapter {

	private List<DslvVO> followList;
	private LayoutInflater mInflater;
	private Context mContext;

	public DragListViewAdapter(Context mContext, List<DslvVO> list) {
		this.mContext = mContext;
		// The list is kept by reference, so remove and insert also change the caller's list.
		followList = list;
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return followList.size();
	}
	@Override
	public DslvVO getItem(int position) {
		return followList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when rows before it are removed or inserted.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final DslvVO item = getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.drag_listview_item, null);
			holder.columnName = convertView.findViewById(R.id.columnName);
			holder.click_remove = convertView.findViewById(R.id.click_remove);
			holder.drag_handle = convertView.findViewById(R.id.drag_handle);
			holder.selectedIV = convertView.findViewById(R.id.iv_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.columnName.setText(UtilString.replaceLineFeed(item.name));
		// A blank sortable value hides the drag handle and shows the selected mark only when
		// selected is exactly "Y"; null or any other value hides it.
		if(UtilString.isBlank(item.sortable)){
			holder.drag_handle.setVisibility(View.GONE);
			if(item.selected!=null && item.selected.equals("Y")){
				holder.selectedIV.setVisibility(View.VISIBLE);
			}else{
				holder.selectedIV.setVisibility(View.GONE);
			}
		}else{
			holder.drag_handle.setVisibility(View.VISIBLE);
		}
		// Any non-blank deleteable value shows the remove button.
		if(UtilString.isBlank(item.deleteable)){
			holder.click_remove.setVisibility(View.GONE);
		}else{
			holder.click_remove.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public void remove(int which) {
		followList.remove(which);
		notifyDataSetChanged();
	}

	public void insert(DslvVO item, int which) {
		// which must lie from 0 to getCount(), or List.add throws IndexOutOfBoundsException.
		followList.add(which, item);
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView columnName;
		ImageView click_remove;
		ImageView drag_handle;
		ImageView selectedIV;
	}
}
