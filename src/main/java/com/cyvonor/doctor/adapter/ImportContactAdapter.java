/*
 * Lists phone contacts for selection, with a search row at position 0 and contacts below it under
 * letter headers. The constructor copies the given list twice: list keeps every contact and
 * tempList holds those shown. Typing in the search box refills tempList with contacts whose name,
 * pinyin or number contains the text, rebuilds selectorMap and catalogMap, and refreshes. Check
 * icons come from flagMap, the caller's map keyed by phone number. As a SectionIndexer,
 * getPositionForSection turns a letter index into the row of that letter's first contact.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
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

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ContactBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 手机通讯录联系人选择列表 adapter
 */
@SuppressWarnings("all")
public class ImportContactAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * The full set; after the constructor it is only read, as the source for every search.
     */
    private List<ContactBean> list;
    /**
     * The rows on screen: a copy of list at first, cleared and refilled on each non-empty search,
     * and replaced by a new copy of list when the text is emptied.
     */
    private List<ContactBean> tempList;
    private Handler handler;

    private LayoutInflater inflater;
    private PatientHolder viewHolder;
    /**
     * Keyed by phone number: 1 shows the gray selected icon, 2 the green one; the caller's own map
     * is kept, not a copy.
     */
    public HashMap<String, Integer> flagMap;
    /**
     * Rows before the first contact, used as an offset by getCount, getItem and getView; getView
     * draws only position 0 as the search row, so rows line up when this is 1.
     */
    private int moveDown;

    /**
     * Indexed by a contact's getPingyinOrderNo: 0 is the arrow, 1 to 26 are A to Z and 27 is "#",
     * so that value must lie in 0..27.
     */
    private String[] keys = {"↑", "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * Letter index to the list row of that letter's first contact, stored as tempList index plus
     * 1; e.g. if the first "B" contact is at index 3, key 2 maps to 4.
     */
    private HashMap<Integer, Integer> selectorMap;
    /**
     * tempList index to the header letter shown above that row; only the first contact of each
     * letter has an entry.
     */
    private HashMap<Integer, String> catalogMap;

    private Bitmap defaultIcon;

    private EditText searchEditText;
    private LinearLayout mSearchLL;

    private InputMethodManager imm;

    /**
     * Whether the keyboard should stay up; losing focus hides it only while this is false.
     */
    private boolean softInputShow;

    public ImportContactAdapter(Context context, List<ContactBean> list, int moveDown, Handler handler, HashMap<String, Integer> map) {
        this.list = new ArrayList<ContactBean>(list);
        tempList = new ArrayList<ContactBean>(list);
        this.moveDown = moveDown;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
        selectorMap = new HashMap<Integer, Integer>();
        catalogMap = new HashMap<Integer, String>();

        flagMap = map;

        // 如果字母表中存在这个数据，在map中记录
        int count = list.size();
        // With zero or one contact no headers or section entries are built.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                ContactBean contact = list.get(i);
                // Only the first contact per order number is recorded, so headers group correctly
                // only when the list is sorted by getPingyinOrderNo.
                if (contact != null && !selectorMap.containsKey(contact.getPingyinOrderNo())) {
                    catalogMap.put(i, keys[contact.getPingyinOrderNo()]);
                    selectorMap.put(list.get(i).getPingyinOrderNo(), i + 1);
                    Log.e("selectMap加入", list.get(i).getPingyinOrderNo() + "/" + i + 1 + "");
                }
            }
        }

        // Decoded once and shared by every contact row.
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man);

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        softInputShow = false;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 has its own view type, so the search row's view is never recycled into a
        // contact row or the reverse.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        if (tempList == null) {
            // Without a list only the leading rows are counted.
            return moveDown;
        }
        return tempList.size() + moveDown;
    }

    @Override
    public Object getItem(int position) {
        // Leading rows carry no contact.
        if (position < moveDown) {
            return null;
        }
        return tempList.get(position - moveDown);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 第一行为搜索框
        if (position == 0) {
            // Whether this is a new view must be read before convertView is replaced below.
            boolean newSearchRow = convertView == null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adaptor_group_member_search, null);
            }
            // These fields are re-pointed on each bind, so the click and focus listeners act on
            // the search row currently shown.
            searchEditText = convertView.findViewById(R.id.search_edittext);
            mSearchLL = convertView.findViewById(R.id.search_ll);
            mSearchLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("mSearchLL", "onClick调用");
                    // Focusing first lets the focus listener clear the hint; softInputShow is then
                    // set so a later focus loss keeps the keyboard up.
                    if (!searchEditText.isFocused()) {
                        searchEditText.requestFocus();
                    }
                    softInputShow = true;
                    imm.showSoftInput(searchEditText, 0);
                }
            });

            // Each search refreshes the list, which rebinds this row; keeping focus while text is
            // present lets typing go on, and empty text drops focus.
            String searchStr = searchEditText.getText().toString().trim();
            if (searchStr != null && !searchStr.equals("")) {
                searchEditText.requestFocus();
            } else if (searchStr.equals("")) {
                searchEditText.clearFocus();
            }
            // The watcher is added only when this row's view is first inflated, so one edit runs
            // the filter once.
            if (newSearchRow)
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.e("onTextChage调用", s.toString() + "/" + start + "/" + before + "/" + count);
                    // Events with start, before and count all zero report no change and are
                    // skipped.
                    if (start == 0 && before == 0 && count == 0) {
                        return;
                    }
                    if (s != null && !s.toString().equals("")) {
                        softInputShow = true;
                        Log.e("list.size()", list.size() + "");
                        String key = s.toString();
                        Log.e("String", key);
                        tempList.clear();
                        // Matching is by plain substring, checked in the order name, pinyin,
                        // number, and each contact is added at most once; getPingyin and getNumber
                        // must be non-null for any contact whose name does not match.
                        for (ContactBean contact : list) {
                            if (contact.getName() != null && contact.getName().contains(key)) {
                                tempList.add(contact);
                            } else if (contact.getPingyin().contains(key)) {
                                tempList.add(contact);
                            } else if (contact.getNumber().contains(key)) {
                                tempList.add(contact);
                            }
                        }


                    } else if (s.toString().equals("")) {
                        softInputShow = false;
                        // Emptying the box restores every contact and lets the keyboard hide on
                        // the next focus loss.
                        tempList = new ArrayList<ContactBean>(list);
                    }

                    // New maps replace the old ones, so letters absent from the new results stop
                    // resolving in getPositionForSection.
                    selectorMap = new HashMap<Integer, Integer>();
                    catalogMap = new HashMap<Integer, String>();

                    // 如果字母表中存在这个数据，在map中记录
                    int size = tempList.size();
                    Log.e("tempList.size()", size + "");
                    // Rebuilt for the filtered list, storing index i plus 1 for the header row, as
                    // in the constructor.
                    if (size > 1) {
                        for (int i = 0; i < size; i++) {
                            ContactBean contact = tempList.get(i);
                            if (contact != null && !selectorMap.containsKey(contact.getPingyinOrderNo())) {
                                selectorMap.put(tempList.get(i).getPingyinOrderNo(), i + 1);
                                catalogMap.put(i, keys[contact.getPingyinOrderNo()]);
                                Log.e("selectMap加入", tempList.get(i).getPingyinOrderNo() + "/" + i);
                            }
                        }
                    }

                    notifyDataSetChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });

            // Set again on each bind, replacing the earlier listener. Gaining focus clears the
            // hint and marks the keyboard as wanted; losing focus restores the "搜索" hint and hides
            // the keyboard only when it is not wanted.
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
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        }
                    }
                }
            });
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_import_contact, null);
            }

            viewHolder = (PatientHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new PatientHolder();
                viewHolder.doctorIcon = convertView.findViewById(R.id.chat_list_iv_icon);
                viewHolder.doctorName = convertView.findViewById(R.id.opencity_tv_cityname);
                viewHolder.doctorDetail = convertView.findViewById(R.id.patientlist_tv_patient_info);
                viewHolder.tvCatalog = convertView.findViewById(R.id.contactitem_catalog);
                viewHolder.divider = convertView.findViewById(R.id.divider_iv);
                viewHolder.checkBox = convertView.findViewById(R.id.check_icon_iv);
                convertView.setTag(viewHolder);
            }

            try {
                // Contact rows index into tempList, not list, so they follow the current search.
                int index = position - moveDown;
                final ContactBean contactBean = tempList.get(index);

                // The divider shows under the last row and under any row whose next row starts a
                // new letter; e.g. with headers at 0 and 3, index 2 shows it and index 1 does not.
                if (index != tempList.size() - 1
                        && !catalogMap.containsKey(index + 1)) {
                    viewHolder.divider.setVisibility(View.GONE);
                } else {
                    viewHolder.divider.setVisibility(View.VISIBLE);
                }
                if (catalogMap.containsKey(index)) {
                    viewHolder.tvCatalog.setVisibility(View.VISIBLE);
                    viewHolder.tvCatalog.setText(catalogMap.get(index));
                } else {
                    viewHolder.tvCatalog.setVisibility(View.GONE);
                }
                if (contactBean != null) {
                    String number = contactBean.getNumber();
                    // Contacts without a number always show the unselected icon.
                    if (number != null && flagMap.containsKey(number)) {
                        int i = flagMap.get(number).intValue();
                        // Other values leave the icon image unchanged.
                        switch (i) {
                            case 1:
                                viewHolder.checkBox.setImageResource(R.drawable.selected_gray);
                                break;
                            case 2:
                                viewHolder.checkBox.setImageResource(R.drawable.selected_green);
                                break;
                            default:
                                break;

                        }
                    } else {
                        viewHolder.checkBox.setImageResource(R.drawable.unselected);
                    }
                    // Nameless contacts show an empty name (setText(null) shows "") with their own
                    // number and icon.
                    viewHolder.doctorName.setText(contactBean.getName());
                    viewHolder.doctorDetail.setText(TextUtils.isEmpty(number) ? "" : number);
                    viewHolder.doctorIcon.setImageBitmap(defaultIcon);
                }

            } catch (Exception e) {
                // On failure the stack trace is printed and the row is still returned, possibly
                // partly bound.
                e.printStackTrace();
            }
        }
        return convertView;
    }


    public class PatientHolder {
        ImageView doctorIcon = null;
        // 头像
        TextView doctorName = null;
        TextView departmentName = null;
        TextView doctorDetail = null;
        ProgressBar progress = null;
        ImageView divider = null;
        TextView tvCatalog = null;

        ImageView checkBox = null;

    }

    public HashMap<String, Integer> getMap() {
        return flagMap;
    }

    @Override
    public Object[] getSections() {
        // No section labels are offered.
        return null;  //标题显示调用
    }

    @Override
    public int getPositionForSection(int sectionIndex) {  //根据索引定位
        // Section 0, the arrow, jumps to the top row, the search box.
        if (sectionIndex == 0) {
            return 0;
        }
        // From the example above, section 2 returns 4; letters with no contact return -1.
        if (selectorMap.containsKey(sectionIndex)) {
            return selectorMap.get(sectionIndex);
        }
        return -1;  //没有该索引
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }
}
