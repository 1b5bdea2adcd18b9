/*
 * Shows each PatientGroup as its name with its member count in brackets, plus a check icon picked
 * from flagMap by group name. Value 1 gives the gray selected icon, 2 the tick icon, and a name
 * not in the map the unselected icon. flagMap is the caller's own map, exposed as a public field
 * and through getMap, so the selection state lives outside the adapter and a refresh redraws it.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.PatientGroup;

import java.util.HashMap;
import java.util.List;

/**
 * 分组选择列表
 */
@SuppressWarnings("all")
public class GroupSelectAdapter extends BaseAdapter
{
	private List<PatientGroup> list;
	private LayoutInflater inflater;
	/**
	 * Only a working variable for the row being bound; it carries nothing between getView calls.
	 */
	private PatientHolder viewHolder;
	public HashMap<String, Integer> flagMap;

	public GroupSelectAdapter(Context context, List<PatientGroup> list, HashMap<String, Integer> map)
	{
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		flagMap = map;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 1;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if (view == null)
		{
			view = inflater.inflate(R.layout.adaptor_group_select, null);
		}

		// A freshly inflated view has no tag, so it gets a new holder; recycled views reuse
		// theirs.
		viewHolder = (PatientHolder) view.getTag();
		if (viewHolder == null)
		{
			viewHolder = new PatientHolder();
			viewHolder.doctorName = view.findViewById(R.id.opencity_tv_cityname);
			viewHolder.checkBox = view.findViewById(R.id.check_icon_iv);
			view.setTag(viewHolder);
		}

		try
		{
			final PatientGroup patientGroup = list.get(position);
			// For example, a group named "X" with number 12 shows "X(12)".
			viewHolder.doctorName.setText(patientGroup.getGroupName()+"("+patientGroup.getNumber()+")");
			if (flagMap.containsKey(patientGroup.getGroupName()))
			{
				int i = flagMap.get(patientGroup.getGroupName());
				// Values other than 1 or 2 leave the icon image as it was.
				switch (i)
				{
				case 1:
					viewHolder.checkBox.setImageResource(R.drawable.selected_gray);
					break;
				case 2:
					viewHolder.checkBox.setImageResource(R.drawable.icon_gou3x);
					break;

				}
			}
			else
			{
				viewHolder.checkBox.setImageResource(R.drawable.unselected);
			}

		}
		catch (Exception e)
		{
			// On any failure the stack trace is printed and the row is returned anyway, possibly
			// only partly updated.
			e.printStackTrace();
		}

		return view;
	}

	public class PatientHolder
	{
		TextView doctorName = null;
		ImageView checkBox = null;

	}

	public HashMap<String, Integer> getMap()
	{
		return flagMap;
	}
}
