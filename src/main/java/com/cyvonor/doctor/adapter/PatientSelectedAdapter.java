/*
 * Shows patients as a selectable contact list grouped under letter headers, with a side index that
 * jumps to each letter. The constructor walks the list once. It records the row where each catalog
 * header starts and the row that each selector letter maps to. getView then reads those maps to
 * draw headers and dividers, and reads the caller's flagMap to pick each row's check icon. A
 * header is recorded only at the first row of each catalog, so the list must already be ordered by
 * catalog.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;
import java.util.List;

public class PatientSelectedAdapter extends BaseAdapter implements
		SectionIndexer {
	private LayoutInflater inflater;
	private List<Patient> list;
	private PatientHolder viewHolder;
	/**
	 * Maps a selector index to the row of that letter's first patient plus one;
	 * getPositionForSection reads it.
	 */
	private HashMap<Integer, Integer> selectorMap;
	/**
	 * Maps a row position to the header text shown above that row; only the first row of each
	 * catalog has an entry.
	 */
	private HashMap<Integer, String> catalogMap;
	private Context context;
	private ImageDownLoader mImageDownLoader;
	private Bitmap defaultIcon;
	private Handler handler;
	/**
	 * The caller's map from account number to selection state, held by reference, so changes made
	 * through getMap or by the caller show on the next redraw.
	 */
	public HashMap<String, Integer> flagMap;
	private int moveDown;
	private InputMethodManager imm;
	private boolean softInputShow;

	/**
	 * Builds the catalog headers from the first pinyin letter of each patient
	 * and maps each selector letter to the position of its first patient.
	 */
	public PatientSelectedAdapter(Context context, List<Patient> list,
			Handler handler, HashMap<String, Integer> flagMap,
			String[] selectors) {
		this.context = context;
		this.list = list;
		this.handler = handler;

		inflater = LayoutInflater.from(context);
		mImageDownLoader = new ImageDownLoader(context);
		selectorMap = new HashMap<Integer, Integer>();
		catalogMap = new HashMap<Integer, String>();

		// Catalogs already seen, so only the first patient of each catalog gets a header.
		HashMap<String, String> aCatalogMap = new HashMap<String, String>();

		this.flagMap = flagMap;

		int listSize = list.size();
		for (int i = 0; i < listSize; i++) {
			Patient item = list.get(i);
			if (item != null) {
				// Pinyin that is blank, or that does not start with an uppercase A to Z (lowercase
				// included), falls under "#".
				String catalog = "#";
				String pingyin = item.getPingyin();
				if (UtilString.isNotBlank(pingyin)) {
					// Leading whitespace is trimmed, so the first letter names the catalog, as
					// the list was sorted.
					String firstChar = pingyin.trim().substring(0, 1);
					char c = firstChar.charAt(0);
					if (!(c < 'A' || c > 'Z')) {
						catalog = firstChar;
					}
				}

				if (!aCatalogMap.containsKey(catalog)) {
					catalogMap.put(i, catalog);
					// Each selector equal to this catalog maps to this row plus one; e.g. the
					// first "B" patient at row 4, with "B" at selector 2, stores 2 -> 5.
					if (selectors != null) {
						for (int j = 0; j < selectors.length; j++) {
							String temp = selectors[j];
							if (temp != null && temp.equals(catalog)) {
								selectorMap.put(j, i + 1);
							}
						}
					}
					aCatalogMap.put(catalog, catalog);
				}
			}
		}

		defaultIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_man);

		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		softInputShow = false;

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Row 0 reports its own view type, though both types inflate the same layout.
		if (position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_group_member, null);
		}
		viewHolder = (PatientHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new PatientHolder();
			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = (TextView) convertView
					.findViewById(R.id.opencity_tv_cityname);
			viewHolder.tvCatalog = (TextView) convertView
					.findViewById(R.id.contactitem_catalog);
			viewHolder.divider = (ImageView) convertView
					.findViewById(R.id.divider_iv);
			viewHolder.checkBox = (ImageView) convertView
					.findViewById(R.id.check_icon_iv);
			convertView.setTag(viewHolder);
		}
		try {
			Patient doctor = list.get(position);
			// The divider shows under the last row and under any row whose next row starts a new
			// catalog; e.g. with headers at rows 0 and 3, row 2 shows it and rows 0 and 1 hide it.
			if (position != list.size() - 1
					&& !catalogMap.containsKey(position + 1)) {
				viewHolder.divider.setVisibility(View.GONE);
			} else
				viewHolder.divider.setVisibility(View.VISIBLE);
			if (catalogMap.containsKey(position)) {
				viewHolder.tvCatalog.setVisibility(View.VISIBLE);
				viewHolder.tvCatalog.setText(catalogMap.get(position));
			} else {
				viewHolder.tvCatalog.setVisibility(View.GONE);
			}

			if (doctor != null) {
				String accountNo = doctor.getAccountNo();

				// State 1 shows the gray selected icon and state 2 the check mark; an account
				// missing from the map shows as unselected.
				if (accountNo != null && flagMap.containsKey(accountNo)) {
					int selectedType = flagMap.get(accountNo);
					switch (selectedType) {
					case 1:
						viewHolder.checkBox
								.setImageResource(R.drawable.selected_gray);
						break;
					case 2:
						viewHolder.checkBox.setImageResource(R.drawable.icon_gou3x);
						break;
					}
				} else {
					viewHolder.checkBox
							.setImageResource(R.drawable.unselected);
				}

				if (doctor != null && doctor.getFullName() != null) {

					// The label reads name(sex marriage age), and the age part is dropped when the
					// computed age is not above zero.
					int age = UtilDate.getAge(UtilDate.stringToDate(
							doctor.getBirthday(), UtilDate.DATE_EN));
					String tempStr = doctor.getSex() + " "
							+ doctor.getMarriage();
					if (age > 0) {
						tempStr = tempStr + " " + age + "岁";
					}

					viewHolder.doctorName.setText(doctor.getFullName() + "("
							+ tempStr + ")");
					if (doctor.getPic() != null && !doctor.getPic().equals("")) {
						downloadPic(viewHolder.doctorIcon, doctor);
					} else {
						viewHolder.doctorIcon.setImageBitmap(defaultIcon);
					}
				} else {
					viewHolder.doctorName.setText("");
					viewHolder.doctorIcon.setImageBitmap(defaultIcon);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;

	}

	public class PatientHolder {
		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView doctorDetail = null;
		ProgressBar progress = null;
		ImageView divider = null;
		TextView tvCatalog = null;
		ImageView checkBox = null;
	}

	private void downloadPic(ImageView doctorIcon, Patient doctor) {
		String filePath = doctor.getPic();
		// The stored path goes through parseAnanUrl, then Glide loads it cropped to a circle,
		// shows a 20% thumbnail first, and keeps both source and result in the disk cache.
		filePath = MyApplication.getInstance().parseAnanUrl(filePath);
		Glide.with(context).load(filePath).thumbnail(0.2f).circleCrop()
				.diskCacheStrategy(DiskCacheStrategy.ALL).into(doctorIcon);
	}

	public HashMap<String, Integer> getMap() {
		return flagMap;
	}

	@Override
	public int getPositionForSection(int index) {
		if (selectorMap.containsKey(index)) {
			return selectorMap.get(index);
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

}
