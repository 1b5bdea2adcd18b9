/*
 * Shows journals as an alphabetical list in which each row has a name, an optional first-letter
 * group header and an optional divider. It implements SectionIndexer so a letter sidebar can jump
 * to the start of a letter group. initCatalogMap scans the list for rows whose group flag is set
 * and records, per letter index in keys, the row where that letter's group starts, and
 * getPositionForSection reads that map. The constructor runs the scan while keys is still empty,
 * so every letter maps to index 0 until initLetter supplies the letter list and rescans.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Journal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @desc，期刊列表适配器
 */
public class JournalAdapter extends BaseAdapter implements SectionIndexer {

    protected List<Journal> list;
    private Activity context;

    /**
     * The order of keys defines the section numbers: section i is the letter keys.get(i).
     */
    private List<String> keys = new ArrayList<>();// 保存首字母的集合
    private HashMap<Integer, Integer> selectorMap;// 首字母对应位置的集合
    private HashMap<Integer, String> catalogMap ;// 首字母
    private LayoutInflater inflater;
    private int pick;
    private int moveDown;

    private DoctorListHolder viewHolder;
    @SuppressWarnings("unused")
    private Handler handler = null;

    public JournalAdapter(Activity context, List<Journal> list, Handler handler) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.handler=handler;
        initCatalogMap();

    }

    /**
     * Linear search of keys; a letter not found yields 0, the same index as the first letter.
     */
    private int geteLetterIndex(String letter) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equals(letter)) {
                return i;
            }
        }
        return 0;
    }

    public void initLetter(List<String> keys) {
        this.keys = keys;
        initCatalogMap();
    }

    /**
     * Only rows with a non-null showGroup start a group, and with 0 or 1 rows both maps stay
     * empty. Example: keys ["A","B","C"], rows 0 "A" (group), 1 "A", 2 "C" (group) give
     * selectorMap {0→0, 2→2} and catalogMap {0→"A", 2→"C"}.
     */
    public void initCatalogMap() {
        selectorMap = new HashMap<>();
        catalogMap = new HashMap<>();
        int size = list.size();
        if (size > 1) {
            for (int j = 0; j < size; j++) {
                Journal obj = list.get(j);
                if (obj.getShowGroup()!=null) {
                    if (obj!=null&&!selectorMap.containsKey(obj.getFirstLetter())) {
                        selectorMap.put(geteLetterIndex(obj.getFirstLetter()), j);
                        catalogMap.put(j, obj.getFirstLetter());
                    }
                }

            }
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * 添加数据
     */
    public void addItem(Journal obj) {
        // Appends without calling initCatalogMap, so section positions stay as last computed.
        list.add(obj);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_journal_list, null);
        }
        // The holder is read from the tag on every call; a freshly inflated row has no tag yet, so
        // its views are looked up once and cached.
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new DoctorListHolder();
            viewHolder.departmentName = convertView.findViewById(R.id.tv_name);
            viewHolder.groupName = convertView.findViewById(R.id.tv_group_name);
            viewHolder.divider = convertView.findViewById(R.id.divider_iv);
            convertView.setTag(viewHolder);
        }
        // Any exception while binding is swallowed, and the row is returned as bound so far.
        try {
            Journal journal = list.get(position);
            if(journal.getHideDriver()!=null){
                viewHolder.divider.setVisibility(View.GONE);
            }else{
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
            if(journal.getShowGroup()!=null){
                viewHolder.groupName.setVisibility(View.VISIBLE);
                viewHolder.groupName.setText(journal.getFirstLetter());
            }else{
                viewHolder.groupName.setVisibility(View.GONE);
            }
            viewHolder.departmentName.setText(journal.getName());
        } catch (Exception e) {}
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Section 0 always maps to row 0; other sections use selectorMap and give -1 when the letter
     * has no group, e.g. with the map above section 1 ("B") gives -1 and section 2 gives row 2.
     */
    @Override
    public int getPositionForSection(int arg0) {
        if (arg0 == 0) {
            return 0;
        } else if (selectorMap.containsKey(arg0)) {
            return selectorMap.get(arg0);
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class DoctorListHolder {
        TextView departmentName = null;
        View divider = null;
        TextView groupName = null;
    }

}
