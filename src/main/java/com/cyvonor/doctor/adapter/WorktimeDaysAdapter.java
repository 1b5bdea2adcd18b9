/*
 * Lays out a calendar grid of seven cells per row, one cell per WeektimeBean. Each cell shows an
 * optional weekday header, a short day label taken from the bean's title, and a work-time box
 * whose background reflects the selected flag. Margins of one dp are set from the cell's row and
 * column so that adjacent cells leave thin gaps. The row math assumes the list is filled in rows
 * of seven.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;

import java.util.List;

public class WorktimeDaysAdapter extends BaseAdapter {
    private List<WeektimeBean> mData;
    private Context context;

    static class ViewHolder {
        TextView weekdayTV;
        TextView dateTV;
        TextView worktimeTV;
        RelativeLayout dateRL;
        RelativeLayout weekdayRL;
        RelativeLayout worktimeRL;
        LinearLayout containerLL;
    }
    // 构造方法，完成相关的初始化设置
    public WorktimeDaysAdapter(Context context, List<WeektimeBean> data) {
        mData = data;
        this.context = context;

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WeektimeBean getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int currentPosition, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        View view = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(viewGroup.getContext(), R.layout.adapter_worktime_grid_item_v3, null);
            viewHolder.weekdayTV = view.findViewById(R.id.tv_weekdays);
            viewHolder.weekdayRL = view.findViewById(R.id.rl_weekdays);
            viewHolder.dateTV = view.findViewById(R.id.tv_date);
            viewHolder.dateRL = view.findViewById(R.id.rl_date);

            viewHolder.worktimeTV = view.findViewById(R.id.tv_worktime);
            viewHolder.worktimeRL = view.findViewById(R.id.rl_worktime);
            viewHolder.containerLL = view.findViewById(R.id.ll_container);

            //设置ViewHolder
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The title is read as a date string of at least 10 characters. The substring at 514 takes
        // characters 5 to 10, so a shorter title throws.
        WeektimeBean weektimeBean = mData.get(currentPosition);
        String workTimeType = weektimeBean.getWorkTimeType();
        String week = weektimeBean.getWeek();
        String title = weektimeBean.getTitle();
        String selected = weektimeBean.getSelected();

        // A blank week string hides the weekday header. This lets the header show only on the
        // cells that carry a week value, such as the first row.
        if (UtilString.isBlank(week)) {
            viewHolder.weekdayRL.setVisibility(View.GONE);
        } else {
            viewHolder.weekdayRL.setVisibility(View.VISIBLE);
            viewHolder.weekdayTV.setText(week);
        }

        String dates = "";
        // Given "2020-03-01", mmdd is "03-01". A first of the month shows the month too: the dash
        // becomes a dot, giving "03.01", and then "01" is replaced with "1", giving "03.1" (or
        // "1.1" for 01-01).
        String mmdd = title.substring(5, 10);
        if (mmdd.endsWith("01")) {
            dates = mmdd.replace("-", ".").replace("01", "1");
        }
        else {
            // On other days only the day part is kept, and a leading zero is dropped: "03-09"
            // gives "09" and then "9", while "03-10" stays "10".
            dates = mmdd.substring(3, 5);
            if (dates.startsWith("0") ) {
                dates = dates.replace("0", "");
            }
        }

        viewHolder.dateTV.setText(dates);
        // A null selected is treated as empty, so it falls through to the white background.
        if (selected == null) {
            selected = "";
        }

        // "Y" gives a blue box and "N" gives a gray box with its text cleared. Anything else gives
        // a white box with its text cleared.
        if (selected.equals("Y")) {
            viewHolder.worktimeRL.setBackground(context.getResources().getDrawable(R.drawable.button_blue_bg_corner5));
        }
        else if (selected.equals("N")) {
            viewHolder.worktimeTV.setText("");
            viewHolder.worktimeRL.setBackground(context.getResources().getDrawable(R.drawable.button_gray_bg_corner5));

        }
        else {
            viewHolder.worktimeTV.setText("");

            viewHolder.worktimeRL.setBackground(context.getResources().getDrawable(R.drawable.white_bg_corner3));
        }

        ViewGroup.LayoutParams linearParams = viewHolder.containerLL.getLayoutParams();
//        dp转px
        int adPx = ScreenUtil.dip2px(context, 1);

        // 每行7个：0-6,7-13,14-20,21-27
        int RowCount = getCount()/7 -1;
        // For example, position 15 is row 2 and column 1, and with 28 items RowCount is 3.
        int row = currentPosition/7;
        int right = currentPosition%7;

        // The left column gets side margins on both sides, and the first row also gets a top
        // margin. Position 0 gets (adPx, adPx, adPx, 0), and position 7 gets (adPx, 0, adPx, 0).
        if (right == 0) {
            if (row == 0) {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(adPx, adPx, adPx, 0);
            }
            else if (row == RowCount) {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(adPx, 0, adPx, 0);
            }
            else {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(adPx, 0, adPx, 0);
            }
        }
        else if (right == 6) {
            // The right column gets no side margins, so only the first row gets a top margin.
            // Position 6 gets (0, adPx, 0, 0).
            if (row == 0) {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(0, adPx, 0, 0);
            }
            else if (row == RowCount) {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(0, 0, 0, 0);
            }
            else {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(0, 0, 0, 0);
            }
        }
        else {
            // Middle columns get only a right margin, plus a top margin in the first row. Position
            // 15 gets (0, 0, adPx, 0).
            if (row == 0) {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(0, adPx, adPx, 0);
            }
            else if (row == RowCount) {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(0, 0, adPx, 0);
            }
            else {
                ((ViewGroup.MarginLayoutParams)linearParams).setMargins(0, 0, adPx, 0);
            }
        }
        viewHolder.containerLL.setLayoutParams(linearParams);


        selected.equals("Y");

        return view;
    }

}
