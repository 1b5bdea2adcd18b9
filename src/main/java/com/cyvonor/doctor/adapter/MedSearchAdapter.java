/*
 * Shows medication search results, each with its title and med type name, coloring the first match
 * of the current search keywords inside the title. resetKeywords stores the keywords that later
 * getView calls use, so rows already on screen change only after the list view refreshes. Like
 * MedGuideAdapter, every getView call inflates a new row, and a null list counts as zero rows.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.MedGuide;

import java.util.List;

public class MedSearchAdapter extends BaseAdapter {

    private List<MedGuide> list;
    private Context context;
    private LayoutInflater inflater;
    private String articleType;
    private String accountNo;
    private String keywords;
    private Bitmap defaultBitmap;

    public MedSearchAdapter(Context context, String accountNo, List<MedGuide> list) {
        super();
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        this.accountNo = accountNo;
    }
    /**
     * Only stores the text; nothing here refreshes the list, so visible rows change on the next
     * redraw.
     */
    public void resetKeywords(String keywords){
        this.keywords = keywords;
    }


    private class ViewHolder {
        TextView titleTV,
                medTypeTV;
    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.adaptor_med_search, null);
        holder.titleTV = convertView.findViewById(R.id.tv_title);
        // The med type name is shown in the view with id tv_author.
        holder.medTypeTV = (TextView) convertView.findViewById(R.id.tv_author);
        convertView.setTag(holder);

        try {
            MedGuide obj = list.get(position);
            if (obj != null) {
                String title = obj.getTitle();

                // A null title becomes "" so indexOf and the span builder never get null.
                title = (title == null ? "" : title);
                holder.titleTV.setTextColor(context.getResources().getColor(R.color.custom_font_color));
                holder.medTypeTV.setText(obj.getMedTypeName());
                SpannableStringBuilder sb = new SpannableStringBuilder(title);
                // Null or empty keywords leave the whole title in its normal color.
                if(keywords!= null && keywords.length()>0) {
                    
                    // Only the first case-sensitive match is colored, e.g. title "Aspirin and
                    // aspirin" with keywords "aspirin" gives foundPos 12 and endPos 19, so only
                    // the lowercase word is highlighted.
                    int foundPos = title.indexOf(keywords);
                    if(foundPos >=0){
                        int endPos =foundPos + keywords.length();
                        ForegroundColorSpan colorNumberSpan = new ForegroundColorSpan(Color.parseColor("#ED683B"));
                        sb.setSpan(colorNumberSpan, foundPos, endPos, 33);
                    }
                }  
                holder.titleTV.setText(sb);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==ArticleAdapter==", "出错了");
        }
        return convertView;
    }
}
