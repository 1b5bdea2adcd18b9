/*
 * Backs a ListView of MedicalRecord entries, each showing its creation time and its content
 * rendered through DisplayUtil.showByMarkwon. A row can be collapsed to four ellipsized lines or
 * expanded in full. That state lives in the record's own expand flag, so it follows the record
 * when row views are recycled. The big-font setting is read from the "data" preferences on every
 * getView, under a key built from the login name the constructor caches.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.util.DisplayUtil;

import java.util.List;

public class DiagnosisRecordAdapter extends BaseAdapter {
    private List<MedicalRecord>     list;
    private LayoutInflater inflater;
    private Context context;
    private Handler handler;

    private SharedPreferences sharedata;
    private String doctorAccountNo;

    public DiagnosisRecordAdapter(Context ctx, List<MedicalRecord> data, Handler h) {
        this.list   = data;
        this.context= ctx;
        inflater    = LayoutInflater.from(ctx);
        handler     = h;

        // The login name is read only once, so a later change of account needs a new adapter.
        sharedata       = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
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
        // A position beyond the list returns null instead of throwing.
        if (list != null && list.size() > i) {
            return list.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder tempHolder;
        if (convertView == null) {
            // Inflated without a parent, so the list supplies the layout params when it adds the
            // row.
            convertView = inflater.inflate(R.layout.adapter_diagnosis_record, null);
            tempHolder = new ViewHolder();
            tempHolder.dateTV    = convertView.findViewById(R.id.tv_time);
            tempHolder.contentTV = convertView.findViewById(R.id.tv_content);
            tempHolder.expandTV  = convertView.findViewById(R.id.expandButton);
            convertView.setTag(tempHolder);
        } else {
            tempHolder = (ViewHolder) convertView.getTag();
        }

        final MedicalRecord record = list.get(position);
        String content = record.getContent();

        // Null content is shown as the placeholder "无" so the row is never blank.
        DisplayUtil.showByMarkwon(content==null?"无":content, tempHolder.contentTV, context);
        // Applying the record's stored state before wiring the listener makes a recycled row show
        // this record's state, not the previous one's.
        applyExpand(tempHolder, record.isExpand());

        final ViewHolder finalHolder = tempHolder;
        tempHolder.expandTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read from the record at click time, so repeated taps toggle
                // correctly even after rebinds.
                boolean isExpanded = record.isExpand();
                applyExpand(finalHolder, !isExpanded);
                // 设置展开状态的相反状态
                record.setExpand(!isExpanded);
            }
        });

        tempHolder.dateTV.setText(record.getCreatedOn());

        // A value of 1 under "show_big_font_" plus the login name sets the content to 18pt and the
        // date to 16pt; any other value leaves the layout's sizes.
        int showBigFont = sharedata.getInt("show_big_font_"+doctorAccountNo, 0);
        if(showBigFont == 1) {
            //开启大字
            tempHolder.contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
            tempHolder.dateTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
        }
        return convertView;
    }

    /** Shows the full text with "收起" when expanded, else four lines with "展开". */
    private void applyExpand(ViewHolder holder, boolean expanded) {
        if (expanded) {
            // 展开
            holder.contentTV.setMaxLines(Integer.MAX_VALUE);
            holder.contentTV.setEllipsize(null);
            holder.expandTV.setText("收起");
        } else {
            // 收起
            holder.contentTV.setMaxLines(4);
            holder.contentTV.setEllipsize(TextUtils.TruncateAt.END);
            holder.expandTV.setText("展开");
        }
    }

    static class ViewHolder {
        TextView dateTV;                // 时间
        TextView contentTV;             // 诊疗小结内容
        TextView expandTV;              // 点击一键展开
    }
}
