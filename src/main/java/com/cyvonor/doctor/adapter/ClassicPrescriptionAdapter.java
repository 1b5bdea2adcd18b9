/*
 * Backs an alphabet-indexed list of ClassicPrescription entries. Group rows act as letter headers,
 * and the other rows show a name with an optional selection mark. A section number is mapped to a
 * letter from the fixed index list, and the adapter returns the first row whose name equals that
 * letter.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ClassicPrescription;

import java.util.ArrayList;
import java.util.List;

/**
 * 经典方剂列表适配器
 */
public class ClassicPrescriptionAdapter extends BaseAdapter implements
		SectionIndexer {

	/**
	 * May be null: getCount, getSections and getItem treat null as empty.
	 */
	private List<ClassicPrescription> list = null;

	private LayoutInflater inflater;
	private List<String> letterList;

	/**
	 * 构造函数
	 * 
	 * @param list
	 * @param letterList 未使用，索引字母固定为 ↑、A-Z、#
	 */
	public ClassicPrescriptionAdapter(Context mContext,
									  List<ClassicPrescription> list, List<String> letterList) {
		super();
		this.list = list;
		// Section number i maps to letters[i]: 0 is "↑", 1 is "A", 26 is "Z" and 27 is "#".
		String[] letters = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

		this.letterList = new ArrayList<>();
		for (int i = 0; i < letters.length; i++) {
			this.letterList.add(letters[i]);
		}
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		if (this.list != null) {
			return this.list.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object[] getSections() {

		// Returns the group rows themselves in list order, not the letters.
		List<Object> list2 = new ArrayList<Object>();

		if (this.list != null) {
			for (int i = 0; i < this.list.size(); i++) {
				ClassicPrescription classicPrescription = list.get(i);
				if(classicPrescription.isGroup()){
					list2.add(classicPrescription);
				}
			}
		}
		return list2.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		String input = "";
		if (letterList != null) {
			// A section outside 0 to 27 makes get throw.
			input = letterList.get(section);
		}
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ClassicPrescription classicPrescription = list.get(i);
				// Returns the first row of any kind whose name exactly equals the letter, or -1
				// when none matches.
				if (classicPrescription.getName().equals(input)) {
					return i;
				}

			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (list != null && list.size() > position) {
			return list.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A new view is inflated on every call and convertView is ignored, so the two row layouts
		// are never mixed on reuse.
		ClassicPrescription classicPrescription = list.get(position);
		if (classicPrescription.isGroup()) {
			view = inflater.inflate(
					R.layout.adapter_prescribe_right_drug_group, null);
			TextView tvCatalog = (TextView) view
					.findViewById(R.id.contactitem_catalog);
			tvCatalog.setText(classicPrescription.getName());
		} else {
			view = inflater.inflate(R.layout.item_prescribe_right_more, null);
			TextView tvCatalog = view.findViewById(R.id.prescribe_tv);
			ImageView ivSelect = (ImageView) view
					.findViewById(R.id.check_icon_iv);
			if (classicPrescription.getName() != null) {
				tvCatalog.setText(classicPrescription.getName());
			} else {
				tvCatalog.setText("");
			}
			// A null selection hides the mark, 1 shows the tick, and any other value shows the
			// unselected icon.
			if (classicPrescription.getSelected() == null) {
				ivSelect.setVisibility(View.GONE);
			} else {
				ivSelect.setVisibility(View.VISIBLE);
				if (classicPrescription.getSelected() == 1) {
					ivSelect.setImageResource(R.drawable.icon_gou3x);
				} else {
					ivSelect.setImageResource(R.drawable.unselected);
				}
			}
		}

		return view;

	}

}
