/*
 * Backs a ListView of MedicalRecord entries, showing each record's time and Markdown content, and
 * adds an expand button only to rows whose text runs past five lines. Whether a row needs the
 * button is found by measuring it after layout; the result is cached per position in needExpand.
 * The user's toggles are kept per position in expandState. A first bind shows the full text and
 * posts a measuring task; later binds reuse the cache. Both maps are keyed by adapter position
 * rather than by record.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.util.DisplayUtil;

import java.util.List;

public class DiagnosisRecordExpandAdapter extends BaseAdapter {
    private List<MedicalRecord>     dataList;
    private LayoutInflater inflater;
    private Context context;

    /**
     * User toggle per position; a missing key means collapsed.
     */
    private SparseBooleanArray expandState  = new SparseBooleanArray();
    /**
     * Measurement cache per position; a missing key means the row has not been measured yet.
     */
    private SparseBooleanArray needExpand   = new SparseBooleanArray();

    private SharedPreferences sharedata;
    private String doctorAccountNo;

    public DiagnosisRecordExpandAdapter(Context ctx, List<MedicalRecord> data) {
        this.context    = ctx;
        this.dataList   = data;

        sharedata       = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList == null ? null : dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_diagnosis_record, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.expandButton = (TextView) convertView.findViewById(R.id.expandButton);
            viewHolder.dateTV = convertView.findViewById(R.id.tv_time);
            viewHolder.textView = convertView.findViewById(R.id.tv_content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MedicalRecord medicalRecord = dataList.get(position);
        String content = medicalRecord.getContent();

        // Null content is shown as the placeholder "无".
        DisplayUtil.showByMarkwon(content==null?"无":content, viewHolder.textView, context);

        viewHolder.dateTV.setText(medicalRecord.getCreatedOn());

        int showBigFont = sharedata.getInt("show_big_font_"+doctorAccountNo, 0);
        // A value of 1 under "show_big_font_" plus the login name sets the content to 18pt and the
        // date to 16pt.
        if(showBigFont == 1) {
            //开启大字
            viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
            viewHolder.dateTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
        }

        // Stored so a measuring task posted earlier can tell whether this holder now shows another
        // row.
        viewHolder.position = position;

        // A measured position is laid out at once from the cache; an unmeasured one is measured
        // first.
        if (needExpand.indexOfKey(position) >= 0) {
            applyUIBasedOnNeed(viewHolder, needExpand.get(position), expandState.get(position, false));
        } else {
             // The full text is shown with the button hidden so the measured line count is the
             // text's real length.
             viewHolder.expandButton.setVisibility(View.GONE);
            viewHolder.textView.setMaxLines(Integer.MAX_VALUE);
            viewHolder.textView.setEllipsize(null);

            ViewHolder finalViewHolder = viewHolder;
            // 等布局完成后根据行数判断是否需要展开按钮
            viewHolder.textView.post(new Runnable() {
               @Override
                public void run() {
                   // The holder was reused for another position before the task ran, so this
                   // result would belong to the wrong row.
                   if (finalViewHolder.position != position) return;
                   // A zero width means layout has not happened yet; the task posts itself again
                   // until it has.
                   if (finalViewHolder.textView.getWidth() <= 0) {
                       finalViewHolder.textView.post(this);
                   } else {
                       int lineCount = finalViewHolder.textView.getLineCount();
                       // For example, 7 lines cache true and collapse to five with "展开", while 4
                       // lines cache false and hide the button.
                       boolean isNeedExpand = lineCount > 5;
                       needExpand.put(position, isNeedExpand);

                       boolean isExpanded = expandState.get(position, false);
                       applyUIBasedOnNeed(finalViewHolder, isNeedExpand, isExpanded);
                   }
               }
            });
        }

        ViewHolder finalViewHolderV1 = viewHolder;
        viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isExpandedState = !expandState.get(position, false);
                expandState.put(position, isExpandedState);

                boolean isNeedExpand = needExpand.get(position);
                applyUIBasedOnNeed(finalViewHolderV1, isNeedExpand, isExpandedState);
            }
        });

        // Flips the stored toggle and rebinds all rows; because the position is already measured,
        // the rebind applies the new state from the cache.
        viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isExpandedState = !expandState.get(position, false);
                expandState.put(position, isExpandedState);
                notifyDataSetChanged();
            }
        });
      return convertView;
    }

    /**
     * A row that needs the button shows it, with five ellipsized lines when collapsed or the full
     * text when expanded; a row that does not need it always shows the full text.
     */
    private void applyUIBasedOnNeed(ViewHolder viewHolder, boolean isNeedExpand, boolean isExpanded) {
        if (isNeedExpand) {
            viewHolder.expandButton.setVisibility(View.VISIBLE);
            viewHolder.expandButton.setText(isExpanded ? "收起" : "展开");
            if (isExpanded) {
                viewHolder.textView.setMaxLines(Integer.MAX_VALUE);
                viewHolder.textView.setEllipsize(null);
            } else {
                viewHolder.textView.setMaxLines(5);
                viewHolder.textView.setEllipsize(TextUtils.TruncateAt.END);
            }
        } else {
            viewHolder.expandButton.setVisibility(View.GONE);
            viewHolder.textView.setMaxLines(Integer.MAX_VALUE);
            viewHolder.textView.setEllipsize(null);
        }
    }

    static class ViewHolder {
        TextView textView, expandButton;
        TextView dateTV;
        boolean isMeasured = false;
        /**
         * Stays -1 until the first bind sets the real position.
         */
        int position       = -1;
        ViewTreeObserver.OnPreDrawListener preDrawListener;

    }
}
