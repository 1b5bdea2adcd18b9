/*
 * Takes the row view that WorktimeListAdapter builds and attaches listeners that post messages to
 * the given Handler, leaving the page to act on them.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.DoctorWorktime;

import java.util.List;

/**
 * 坐诊排班列表(同WorktimeListAdapter)：点编辑时发消息1002(编辑门诊)，长按一项发消息1001(删除门诊)，
 * 消息的data中带placeId，由页面处理
 */
public class WorktimeListAdapterV3 extends WorktimeListAdapter {

	private final Handler handler;
	/**
	 * The same list the parent was given, kept here so that rows can be looked up by position.
	 */
	private final List<DoctorWorktime> list;

	public WorktimeListAdapterV3(Context context, Handler handler, List<DoctorWorktime> list) {
		super(context, list);
		this.handler = handler;
		this.list = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Nothing is attached when the parent returns no view or the position lies past the end of
		// the list.
		if (view == null || position >= list.size()) {
			return view;
		}
		// The id is captured per bind, so a recycled row's listeners are replaced with the current
		// item's id every time getView runs.
		final String placeId = "" + list.get(position).getPlaceId();
		View editView = view.findViewById(R.id.ll_worktime_edit);
		if (editView != null) {
			editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send(1002, placeId);
				}
			});
		}
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				send(1001, placeId);
				// Returning true consumes the long press, so it does not also trigger a click.
				return true;
			}
		});
		return view;
	}

	private void send(int what, String placeId) {
		Message msg = handler.obtainMessage(what);
		msg.getData().putString("placeId", placeId);
		handler.sendMessage(msg);
	}
}
