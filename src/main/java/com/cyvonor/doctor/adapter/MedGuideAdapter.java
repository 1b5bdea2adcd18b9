/*
 * Shows medication guide entries with title, published year, author and read count, hiding the
 * parts that have no value. Each getView call inflates and binds a fresh row, so convertView is
 * never reused and the ViewHolder set as its tag is not read back. A null list counts as zero
 * rows, and a null entry leaves its row with the layout's default content.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.MedGuide;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;

import java.util.List;

public class MedGuideAdapter extends BaseAdapter {

    private List<MedGuide> list;
    private Context context;
    private LayoutInflater inflater;
    private String articleType;
    private String accountNo;

    private Bitmap defaultBitmap;

    /**
     * The list is kept by reference, so changes to it show after the list view is refreshed.
     */
    public MedGuideAdapter(Context context, String accountNo, List<MedGuide> list) {
        super();
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        this.accountNo = accountNo;
    }


    private class ViewHolder {
        TextView titleTV, createdonTV,
                sourceTV, authorTV, readNumTV;
        RelativeLayout publishRL;
        ImageView picTV;
    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * getItem always returns null and getItemId always 0, so entries have to be taken from the
     * list passed in.
     */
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
        convertView = inflater.inflate(R.layout.adaptor_med_guide, null);
        holder.titleTV = convertView.findViewById(R.id.tv_title);
        holder.createdonTV = (TextView) convertView.findViewById(R.id.tv_time);
        holder.readNumTV = (TextView) convertView.findViewById(R.id.tv_readnum);
        holder.authorTV = (TextView) convertView.findViewById(R.id.tv_author);
        holder.publishRL = convertView.findViewById(R.id.rl_publish);
        convertView.setTag(holder);

        try {
            MedGuide obj = list.get(position);
            if (obj != null) {
                String title = obj.getTitle();

                title = (title == null ? "" : title);
                holder.titleTV.setTextColor(context.getResources().getColor(R.color.custom_font_color));
                String publishedYear = obj.getPublishedYear();
                // A null year becomes "", and the year label is set only when the year is
                // non-blank; otherwise the view keeps the layout's default text.
                if (publishedYear == null) {
                    publishedYear = "";
                }
                if (UtilString.isNotBlank(publishedYear)) {
                    holder.createdonTV.setText("年份：" + publishedYear);
                }

                String author = obj.getAuthor();
                if (author == null) {
                    author = "";
                }
                // The author label is always set, then hidden with GONE when blank, e.g. a null
                // author gives the bare label text in a hidden view.
                holder.authorTV.setText("作者：" + author);
                if (UtilString.isBlank(author)) {
                    holder.authorTV.setVisibility(View.GONE);
                } else {
                    holder.authorTV.setVisibility(View.VISIBLE);
                }
                Long readNum = obj.getReadNum();
                // A null read count is treated as 0 and handed to NumberUtils.getNum as a string,
                // e.g. "1200" for 1200L.
                if (readNum == null) {
                    readNum = 0L;
                }
                holder.readNumTV.setText("" + NumberUtils.getNum("" + readNum));
                holder.titleTV.setText(title);
                
                // The publish row is hidden only when the year is blank and the read count is 0; a
                // blank year with 5 reads keeps it visible.
                if(UtilString.isBlank(publishedYear)&&readNum== 0L){
                    holder.publishRL.setVisibility(View.GONE);
                }else{
                    holder.publishRL.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==ArticleAdapter==", "出错了");
        }
        return convertView;
    }
}
