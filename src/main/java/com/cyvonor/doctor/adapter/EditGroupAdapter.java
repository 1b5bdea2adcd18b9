/*
 * Lists patients for choosing group chat members. A search row sits at position 0, and patient
 * rows follow, offset by moveDown. The full list is copied into list, and tempList holds the rows
 * currently shown. Typing in the search box refilters tempList by name, pinyin or account number,
 * rebuilds the letter index maps, sends the handler a message saying whether anything matched, and
 * refreshes the list. Each patient row shows a check icon chosen from flagMap, a letter header
 * from catalogMap, and an avatar taken from memory cache, a local file or a background download.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 群聊成员列表
 */
public class EditGroupAdapter extends BaseAdapter implements SectionIndexer {
	private LayoutInflater inflater;
	private PatientHolder viewHolder;
	/**
	 * Maps an account number to a selection state read in getView: 1 shows the grey icon, 2 the
	 * selected icon, and an absent key the unselected icon. The caller's map is held by reference
	 * and returned by getMap.
	 */
	public HashMap<String, Integer> flagMap;
	private Handler handler;
	/**
	 * Indexed by a patient's pinyin order number: 0 is the up arrow, 1 to 26 are A to Z, and 27 is
	 * "#". An order number outside 0 to 27 throws.
	 */
	private String[] keys = { "↑", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };
	/**
	 * Number of leading rows before the first patient. getCount adds it, and getItem and getView
	 * subtract it to get a tempList index.
	 */
	private int moveDown;
	private List<Patient> list;
	private List<Patient> tempList;
	/**
	 * selectorMap maps a pinyin order number to the position of its first patient. catalogMap maps
	 * that first patient's index to the letter shown as its header.
	 */
	private HashMap<Integer, Integer> selectorMap;
	private HashMap<Integer, String> catalogMap;
	private Bitmap defaultIcon;
	private EditText searchEditText;
	private LinearLayout mSearchLL;

	private InputMethodManager imm;
	private boolean softInputShow;

	public EditGroupAdapter(Context context, List<Patient> list, int moveDown,
			Handler handler, HashMap<String, Integer> flagMap) {
		// Both lists are copies, so filtering tempList never changes the caller's list or the full
		// list that each search starts from.
		this.list = new ArrayList<Patient>(list);
		this.tempList = new ArrayList<Patient>(list);
		this.moveDown = moveDown;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
		this.selectorMap = new HashMap<Integer, Integer>();
		this.catalogMap = new HashMap<Integer, String>();
		this.flagMap = flagMap;
		int length = list.size();
		// The maps are built only for more than one patient. Only the first patient seen for each
		// order number gets a header, so headers mark group starts only when the list arrives
		// ordered by order number.
		if (length > 1) {
			for (int i = 0; i < length; i++) {
				Patient contact = list.get(i);
				if (contact != null
						&& !selectorMap.containsKey(contact.getPingyinOrderNo())) {
					catalogMap.put(i, keys[contact.getPingyinOrderNo()]);
					selectorMap.put(list.get(i).getPingyinOrderNo(), i + 1);
					Log.e("selectMap加入", list.get(i).getPingyinOrderNo() + "/"
							+ i + 1);
				}
			}
		}

		defaultIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_man);
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		softInputShow = false;// 初始化时不进行显示输入状态
	}

	@Override
	public int getCount() {
		// A null tempList still yields the moveDown leading rows.
		return tempList == null ? moveDown : tempList.size() + moveDown;
	}

	@Override
	public Object getItem(int position) {
		// Leading rows have no patient, so they return null.
		return position < moveDown ? null : tempList.get(position - moveDown);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the search row and all others use the patient layout, so the two kinds of
		// view are recycled separately.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// Recorded before convertView is replaced, for the watcher check below.
			boolean newSearchRow = convertView == null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adaptor_group_member_search, null);
			}

			searchEditText = (EditText) convertView
					.findViewById(R.id.search_edittext);

			mSearchLL = convertView.findViewById(R.id.search_ll);
			// Tapping the search bar focuses the field and opens the keyboard. Setting
			// softInputShow true keeps the focus listener from hiding the keyboard again.
			mSearchLL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("mSearchLL", "onClick调用");
					if (!searchEditText.isFocused()) {
						searchEditText.requestFocus();
					}

					softInputShow = true;
					imm.showSoftInput(searchEditText, 0);
				}
			});

			// Each rebind keeps focus while the field has text and drops it when the field is
			// empty.
			String inputString = searchEditText.getText().toString().trim();
			if (inputString != null && !inputString.equals("")) {
				searchEditText.requestFocus();
			} else if (inputString.equals("")) {
				searchEditText.clearFocus();
			}

			// The watcher is added only when this row's view is first inflated, so one text change
			// runs the filter once.
			if (newSearchRow)
			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					Log.e("onTextChage调用", s.toString() + "/" + start + "/"
							+ before + "/" + count);
					// A change with start, before and count all zero inserts and deletes nothing,
					// so it is ignored.
					if (start == 0 && before == 0 && count == 0) {
						return;
					}

					// A non-empty query keeps each patient whose full name, pinyin or account
					// number contains it, using case-sensitive String.contains. The else-if chain
					// adds a patient at most once.
					if (s != null && !s.toString().equals("")) {
						softInputShow = true;
						Log.e("list.size()", list.size() + "");
						String inputString = s.toString();
						Log.e("String", inputString);
						tempList.clear();
						for (Patient str : list) {
							if (str.getFullName() != null
									&& str.getFullName()
											.contains(inputString)) {
								tempList.add(str);
							} else if (str.getPingyin() != null
									&& str.getPingyin().contains(inputString)) {
								tempList.add(str);
							} else if (str.getAccountNo() != null
									&& str.getAccountNo().contains(inputString)) {
								tempList.add(str);
							}

						}

					} else if (s.toString().equals("")) {
						// An empty query restores every patient by a fresh copy. With
						// softInputShow false, the keyboard hides when focus leaves.
						softInputShow = false;
						tempList = new ArrayList<Patient>(list);
					}

					// New maps replace the old ones, so headers and section jumps follow only the
					// filtered rows. The positions stored here are tempList indexes.
					selectorMap = new HashMap<Integer, Integer>();
					catalogMap = new HashMap<Integer, String>();
					int catalogLen = tempList.size();
					Log.e("tempList.size()", catalogLen + "");
					if (catalogLen > 1) {
						for (int i = 0; i < catalogLen; i++) {
							Patient contact = tempList.get(i);
							if (contact != null
									&& !selectorMap.containsKey(contact
											.getPingyinOrderNo())) {
								selectorMap.put(tempList.get(i)
										.getPingyinOrderNo(), i);
								catalogMap
										.put(i, keys[contact.getPingyinOrderNo()]);
								Log.e("selectMap加入", tempList.get(i)
										.getPingyinOrderNo()
										+ "/" + i);
							}
						}
					}
					// The handler receives 100 when no patient matches and 101 otherwise, before
					// the list refreshes.
					if (tempList.size() <= 0) {
						handler.sendEmptyMessage(100);
					} else {
						handler.sendEmptyMessage(101);
					}
					notifyDataSetChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}

			});
			// Gaining focus clears the hint. Losing it restores the hint and hides the keyboard
			// only while softInputShow is false.
			searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.e("focusChange调用", hasFocus + "");
					if (hasFocus) {
						searchEditText.setHint("");
						if (!softInputShow) {
							softInputShow = true;
						}
					} else {

						searchEditText.setHint("搜索");
						if (!softInputShow) {
							imm.hideSoftInputFromWindow(
									searchEditText.getWindowToken(), 0);
						}
					}
				}
			});

		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_group_member,
						null);
			}
			// The holder is created only when the tag has none, so a recycled patient row reuses
			// its looked-up views. viewHolder is a field shared by every call.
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

				// With moveDown 1, for example, position 3 shows tempList index 2.
				int realPosition = position - moveDown;
				Patient p = tempList.get(realPosition);
				Log.e("========", realPosition + "==" + p.getAccountNo());

				// A divider is drawn under the last patient and under any patient whose next row
				// starts a new letter.
				if (realPosition == tempList.size() - 1
						|| catalogMap.containsKey(realPosition + 1)) {
					viewHolder.divider.setVisibility(View.VISIBLE);
				} else {
					viewHolder.divider.setVisibility(View.GONE);
				}

				if (catalogMap.containsKey(realPosition)) {
					viewHolder.tvCatalog.setVisibility(View.VISIBLE);
					viewHolder.tvCatalog.setText(catalogMap.get(realPosition));
				} else {
					viewHolder.tvCatalog.setVisibility(View.GONE);
				}

				if (p != null) {

					String accountNo = p.getAccountNo();

					// A flag other than 1 or 2 leaves whatever icon the recycled row already had.
					if (accountNo != null && flagMap.containsKey(accountNo)) {
						int flag = flagMap.get(accountNo);
						switch (flag) {
						case 1: // 不可选
							viewHolder.checkBox
									.setImageResource(R.drawable.selected_gray);
							break;
						case 2: // 已选
							viewHolder.checkBox
									.setImageResource(R.drawable.icon_gou3x);
							break;
						}

					} else
						viewHolder.checkBox
								.setImageResource(R.drawable.unselected);

					// The label is the full name followed, in parentheses, by sex, marriage and,
					// only when the computed age is above zero, the age with 岁.
					if (p != null && p.getFullName() != null) {
						int age = UtilDate.getAge(UtilDate.stringToDate(
								p.getBirthday(), UtilDate.DATE_EN));
						String ageString = p.getSex() + " " + p.getMarriage();
						if (age > 0)
							ageString += " " + age + "岁";
						viewHolder.doctorName.setText(p.getFullName() + "("
								+ ageString + ")");
						// The avatar is looked up first in ImageCache by account number, then in a
						// file named by account number plus extension, and is downloaded only when
						// both miss.
						if (p.getPic() != null && !p.getPic().equals("")) {
							String filePath = MyApplication.getInstance()
									.getFileFolder("/.anan")
									+ "/account/icon/";
							File path = new File(filePath);
							if (!path.exists()) {
								path.mkdirs();
							}
							// The extension runs from the last dot of the trimmed name, e.g.
							// ".jpg". A name with no dot makes substring throw, and the outer
							// catch swallows it.
							String extension = p.getPic()
									.trim()
									.substring(p.getPic().trim()
											.lastIndexOf("."));
							final String fileName = filePath + File.separator
									+ p.getAccountNo() + extension;
							String url = null;
							// A name with no slash is a bare file name and gets a fixed folder
							// prefix. One with a slash is appended to the host as a path.
							if (p.getPic().indexOf("/") < 0) {
								url = "https://img.example/media/account/"
										+ p.getPic();
							} else {
								url = "https://img.example" + p.getPic();
							}

							final File iconFile = new File(fileName);

							Bitmap bmp = ImageCache.getInstance().getBitmap(
									p.getAccountNo());

							final String downURL = url;
							if (bmp != null) {
								viewHolder.doctorIcon.setImageBitmap(ImageCache
										.getInstance().getBitmap(
												p.getAccountNo()));
							} else {

								if (iconFile.exists()) {

									bmp = BitmapUtil.getBitmap(fileName);
									ImageCache.getInstance().save(
											p.getAccountNo(), bmp);
									viewHolder.doctorIcon
											.setImageBitmap(bmp);
								} else {

									viewHolder.doctorIcon
											.setImageBitmap(defaultIcon);
									// The downloading mark keeps several rows that show one URL
									// from starting the same download.
									if (!ImageCache.getInstance()
											.isDownloading(downURL)) {
										ImageCache.getInstance()
												.addDownloadingUrl(downURL);
										new Thread() {
											@Override
											public void run() {
												try {
													// 从网络上获取图片
													URL url = new URL(downURL);
													InputStream inputStream = url
															.openStream();
													Bitmap bm = BitmapFactory
															.decodeStream(inputStream);
													inputStream.close();

													if (bm != null) {
														// 大图缩小后再缓存
														if (bm.getWidth() > 300
																|| bm.getHeight() > 300) {

															// An image wider or taller than 300 pixels is scaled
															// to 144 by 144 before caching, e.g. 600 by 400
															// becomes 144 by 144 without keeping its shape.
															Bitmap temp = Bitmap
																	.createScaledBitmap(
																			bm,
																			144,
																			144,
																			true);
															bm.recycle();
															bm = temp;
														}

														ImageCache
																.getInstance()
																.save(p
																		.getAccountNo(),
																		bm);
														// Message 1 goes out once the bitmap is in the
														// memory cache, before the file is written, so a
														// refresh can show it at once.
														handler.sendEmptyMessage(1);
														setPriority(Thread.MIN_PRIORITY);
														Thread.yield();
														try {
															// Writing the PNG lets the file branch above load
															// this avatar later without downloading.
															iconFile.createNewFile();
															FileOutputStream fos;
															fos = new FileOutputStream(
																	iconFile);
															bm.compress(
																	Bitmap.CompressFormat.PNG,
																	100, fos);
															fos.flush();
															fos.close();
														} catch (FileNotFoundException e) {
															e.printStackTrace();
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
												} catch (IOException e) {
													// A failed download is reported to ImageCache by
													// URL.
													ImageCache.getInstance()
															.recordDownloadFailure(
																	downURL);
													e.printStackTrace();

												}
												super.run();
											}
										}.start();
									}

								}
							}
						} else {

							viewHolder.doctorIcon
									.setImageBitmap(defaultIcon);
						}

					} else {
						viewHolder.doctorName.setText("");
						viewHolder.doctorIcon.setImageBitmap(defaultIcon);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Section 0, the up arrow, scrolls to the top. Other sections come from selectorMap, giving -1
	 * when no patient starts with that letter.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section == 0) {
			return 0;
		} else {
			if (selectorMap.containsKey(section)) {
				return selectorMap.get(section);
			}
			return -1;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	public HashMap<String, Integer> getMap() {
		return this.flagMap;
	}

	/**
	 * Holds a patient row's looked-up views, stored as the row's tag.
	 */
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
}
