/*
 * Backs a list of AI chat sessions, showing each session's title. Each item is drawn with one of
 * two layouts, chosen by whether its showType is blank. A fresh view is inflated on every getView
 * call, so recycled views are never reused. The list reference is shared with the caller, and
 * addItem changes it in place.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.AIChatSession;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AISessionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity context;
    protected List<AIChatSession> list;

    private ViewHolder viewHolder;

    public AISessionAdapter(Activity context,
                            List<AIChatSession> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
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
     * Appends to the shared list without notifying; the caller must call notifyDataSetChanged for
     * the new row to appear.
     */
    public void addItem(AIChatSession item) {
        this.list.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout is chosen per item: blank showType gives the plain session row, anything else
        // gives the title row.
        AIChatSession item = list.get(position);
        // 两种布局，每次都重新创建
        if(StringUtils.isBlank(item.getShowType())){
            convertView = inflater.inflate(R.layout.adaptor_ai_session, null);
        }else{
            convertView = inflater.inflate(R.layout.adaptor_ai_session_title, null);
        }
        // convertView has just been replaced by a new inflation, so the tag lookup only finds a
        // holder if the layout itself supplies one. In practice a new holder is built for each
        // row.
        viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            // Both layouts are looked up by the same tv_title id; if one lacks it, titleTV is null
            // and the setText failure is caught and printed below.
            viewHolder.titleTV = convertView.findViewById(R.id.tv_title);

            convertView.setTag(viewHolder);
        }

        if (item != null) {
            try {
                viewHolder.titleTV.setText(item.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return convertView;
    }

    class ViewHolder {
        TextView titleTV = null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * A single view type is reported even though two layouts exist; this holds because getView
     * ignores convertView and never reuses a view.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
