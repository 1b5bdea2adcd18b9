/*
 * Adapts a list of ChatVO2 to rows drawn by the static UnReplyPatientAdapter.bindRow, so both
 * adapters share one row binding. The convertView is passed through, leaving view reuse to
 * bindRow.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvonor.model.ChatVO2;
import com.cyvonor.util.UtilString;

import java.util.List;

/**
 * 未回复患者列表(ChatVO2数据，行样式同UnReplyPatientAdapter)
 */
public class UnReplyPatientAdapterV2 extends BaseAdapter {

	private final Activity context;
	private final List<ChatVO2> list;

	public UnReplyPatientAdapterV2(Activity context, String doctorAccountNo, List<ChatVO2> list, Handler handler) {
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
		ChatVO2 vo = list.get(position);
		// The time shown is lastTime when it is not blank and latestChatTime otherwise; name,
		// picture, last message and unread count pass through unchanged.
		return UnReplyPatientAdapter.bindRow(context, convertView, vo.getFullName(), vo.getPatientPic(), vo.getLastMessage(),
				UtilString.isNotBlank(vo.getLastTime()) ? vo.getLastTime() : vo.getLatestChatTime(), vo.getUnReadNum());
	}
}
