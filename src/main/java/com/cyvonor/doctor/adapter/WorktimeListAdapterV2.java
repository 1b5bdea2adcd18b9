/*
 * Adds nothing to WorktimeListAdapter and only forwards the context and the list to its
 * constructor.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;

import com.cyvonor.model.DoctorWorktime;

import java.util.List;

/**
 * 查看其他医生的出诊时间列表(同WorktimeListAdapter，编辑按钮按editWorktime显示)
 */
public class WorktimeListAdapterV2 extends WorktimeListAdapter {

	public WorktimeListAdapterV2(Context context, List<DoctorWorktime> list) {
		super(context, list);
	}
}
