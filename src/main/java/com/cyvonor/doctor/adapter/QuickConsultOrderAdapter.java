/*
 * Turns quick-consult orders into list rows, using one of two row layouts picked by the showType
 * given at construction. Each row's view lookups are cached in a holder stored as the view's tag,
 * so recycled rows skip them. With an empty showType a row shows the date, a status line, a type
 * badge, the department and, if enabled, bigger fonts. With any other showType it shows only the
 * patient info, the complaint and a differently labelled badge. The big-font flag is read for each
 * row from the "data" preferences, under a key built from the login name read once in the
 * constructor.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Order;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;

import java.util.Date;
import java.util.List;

public class QuickConsultOrderAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Order> mList;
    private ViewHolder viewHolder;
    private Handler handler;
    private Context context;
    private String showType;//展示页面类型

    private SharedPreferences sharedata;
    /**
     * Login name is read once, defaulting to an empty string, so the big-font key stays fixed for
     * this adapter's lifetime.
     */
    private String doctorAccountNo;
    public QuickConsultOrderAdapter(Context context, List<Order> list, String showType, Handler handler) {
        inflater = LayoutInflater.from(context);
        mList = list;
        this.handler = handler;
        this.context = context;
        this.showType = showType;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
    }

    /**
     * One view type is enough: the layout depends only on showType, which is fixed per adapter, so
     * every recycled view already has the right layout.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        if (mList != null) {
            return mList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Order getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (showType != null && showType.equals("appIndex")) {
                convertView = inflater.inflate(R.layout.adapter_quick_consult_order_app_index, null);
            } else {
                convertView = inflater.inflate(R.layout.adapter_quick_consult_order, null);
            }
        }

        // A newly inflated view has no tag, so a null here triggers the one-time lookups. The
        // holder field is overwritten on every call and is only valid within this call.
        viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.statusTV = convertView.findViewById(R.id.tv_status);
            viewHolder.dateTV = convertView.findViewById(R.id.tv_date);
            viewHolder.patientInfoTv = convertView.findViewById(R.id.tv_patient_info);
            viewHolder.chiefTV = convertView.findViewById(R.id.tv_chiefComplain);
            viewHolder.detailTV = convertView.findViewById(R.id.tv_order_type);
            viewHolder.deptNameTV = convertView.findViewById(R.id.tv_dept_name);
            convertView.setTag(viewHolder);
        }
        // The flag is read on every bind, and only the value 1 enables bigger fonts; a missing key
        // gives 0.
        int showBigFont = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);


        Order quickConsult = mList.get(position);
        if (quickConsult != null) {
            String fullName = quickConsult.getFullName() == null ? "" : quickConsult.getFullName();
            // Orders without a doctor id show a masked name made of the first character plus "**".
            // For example "Zhang" becomes "Z**", "A" becomes "A**" and an empty name becomes "**".
            if(UtilString.isBlank(quickConsult.getDoctorId())){
                if(fullName.length() > 1){
                    fullName = fullName.substring(0, 1);
                }
                fullName = fullName + "**";
            }
            // Parts are joined by single spaces, and a null sex or marriage leaves an empty slot,
            // giving for example "Z** 男 30岁 " with a trailing space.
            String patientInfo = fullName;
            patientInfo += " " + (quickConsult.getSex() != null ? quickConsult.getSex() : "");
            patientInfo += " " + quickConsult.getAgeInfo();
            patientInfo += " " + (quickConsult.getMarriage() != null ? quickConsult.getMarriage() : "");

            String chiefComplain = quickConsult.getChiefComplain() != null ? quickConsult.getChiefComplain() : "";
            viewHolder.patientInfoTv.setText(patientInfo);
            viewHolder.chiefTV.setText(chiefComplain);
            if (showType.equals("")) {
                viewHolder.dateTV.setText(UtilDate.getDateDisplayV2(quickConsult.getOrderDate()));
                if (UtilString.isNotBlank(quickConsult.getDoctorId())) {
                    // The status name shows in green only for a paid order whose avail is not 0;
                    // every other status, and avail == 0 whatever the status, shows it in gray.
                    // The status is read only when avail is not 0, and a null status then throws.
                    boolean paid = !(quickConsult.getAvail() != null && quickConsult.getAvail() == 0)
                            && quickConsult.getStatus().equals("paid");
                    viewHolder.statusTV.setText(quickConsult.getStatusName());
                    viewHolder.statusTV.setTextColor(context.getResources().getColor(paid ? R.color.green_default : R.color.gray4));
                } else {
                    // The end time is parsed with the SOMEDATEANDTIME_EN pattern and measured
                    // against now. A result of 0 or less shows "已过期" in gray, while for example 12
                    // shows "还剩12分钟结束" in green.
                    Date endDate = UtilDate.stringToDate(quickConsult.getQuickConsultEndDate(), UtilDate.SOMEDATEANDTIME_EN);
                    int minutes = UtilDate.minuteMinusV2(new Date(), endDate);
                    if (minutes <= 0) {
                        viewHolder.statusTV.setText("已过期");
                        viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.gray4));
                    } else {
                        viewHolder.statusTV.setText("还剩" + minutes + "分钟结束");
                        viewHolder.statusTV.setTextColor(context.getResources().getColor(R.color.green_default));
                    }
                }


                // Visibility is reset first because a recycled row may have had its badge hidden
                // by an earlier order of an unknown type.
                viewHolder.detailTV.setVisibility(View.VISIBLE);
                // Type "1" gets the blue "图文" badge, "2" gets the orange "电话" badge, and any other
                // value hides the badge.
                if (quickConsult.getQuickConsultType().equals("1")) {
                    viewHolder.detailTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_without_left_bottom_corner15));
                    viewHolder.detailTV.setText("图文");
                } else if (quickConsult.getQuickConsultType().equals("2")) {
                    viewHolder.detailTV.setBackground(context.getResources().getDrawable(R.drawable.bg_orange_without_left_bottom_corner50));
                    viewHolder.detailTV.setText("电话");
                } else {
                    viewHolder.detailTV.setVisibility(View.GONE);
                }

                // Blank names are written as an empty string so a recycled row does not keep the
                // previous order's department.
                if(UtilString.isNotBlank(quickConsult.getDeptName())){
                    viewHolder.deptNameTV.setText(quickConsult.getDeptName());
                }else{
                    viewHolder.deptNameTV.setText("");
                }

                // The whole order is kept on the badge view so code holding that view can get back
                // to it.
                viewHolder.detailTV.setTag(quickConsult);
                // Sizes are in points, with the complaint two points larger than the other fields.
                if(showBigFont == 1) {
                    viewHolder.patientInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    viewHolder.chiefTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                    viewHolder.dateTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    viewHolder.statusTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    viewHolder.deptNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                }
            } else {
                // In this layout only the badge is set: the labels become "极速图文" and "极速电话", with
                // the colours the other way round from the branch above, and the date, status and
                // department keep their layout text.
                viewHolder.detailTV.setVisibility(View.VISIBLE);
                if(quickConsult.getQuickConsultType().equals("1")){
                    viewHolder.detailTV.setBackground(context.getResources().getDrawable(R.drawable.bg_orange_without_left_bottom_corner50));
                    viewHolder.detailTV.setText("极速图文");
                }else if (quickConsult.getQuickConsultType().equals("2")) {
                    viewHolder.detailTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_without_left_bottom_corner15));
                    viewHolder.detailTV.setText("极速电话");
                } else {
                    viewHolder.detailTV.setVisibility(View.GONE);
                }
            }


        }
        return convertView;
    }

    public class ViewHolder {
        TextView dateTV = null;
        TextView statusTV = null;
        TextView patientInfoTv = null;
        TextView chiefTV = null;
        TextView submitTV = null;
        TextView detailTV = null;
        TextView deptNameTV = null;
    }

}
