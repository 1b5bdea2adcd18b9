/*
 * A generic list adapter for which the caller supplies only a row layout and a callback. getView
 * asks ViewHolder2 for a holder on the recycled or newly inflated row, then hands it with the
 * position to MyCallBack.refresh to fill in the data.
 */
package com.cyvonor.doctor.activity.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表适配器：每项用itemLayoutId布局，通过ViewHolder2复用子控件，由MyCallBack填充数据
 */
public class BaseListViewAdapter<T> extends BaseAdapter {

	private final List<T> mDatas;
	private final int mItemLayoutId;
	private final MyCallBack mCallBack;

	public BaseListViewAdapter(List<T> datas, int itemLayoutId, MyCallBack callBack) {
		mDatas = datas;
		mItemLayoutId = itemLayoutId;
		mCallBack = callBack;
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, but getItem has no such guard.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder2 holder = ViewHolder2.getInstance(convertView, parent.getContext(), mItemLayoutId);
		if (mCallBack != null) {
			mCallBack.refresh(holder, position);
		}
		return holder.getRootView();
	}
}
