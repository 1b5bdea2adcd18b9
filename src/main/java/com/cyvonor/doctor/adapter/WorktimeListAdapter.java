/*
 * Shows one DoctorWorktime per row: a hospital name, a nested GridView of the weekly schedule, and
 * action areas whose visibility follows flags on the item. getView inflates a new row on every
 * call and wires the edit area to WorkTimeAddActivity and the orders area to AppointmentActivity.
 * It then builds the grid data in initGridView: 24 cells in three rows of eight, with captions in
 * row 0 and in column 0. genWorktime marks the morning and afternoon cells from the item's
 * WorktimeDetail entries. The list given to the constructor is used directly and changed in place
 * by addItem and removeAll.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.AppointmentActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.WorkTimeAddActivity;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.model.WorktimeDetail;
import com.cyvonor.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorktimeListAdapter extends BaseAdapter {
    private Context context;
    private List<DoctorWorktime> list=null;
    /**
     * These scratch fields are overwritten by every getView call. The click listeners capture the
     * local dwt instead, because when a tap arrives these fields point at whichever row was bound
     * last.
     */
    private DoctorWorktime worktime=null;
    private WorktimeHolder viewHolder=null;
    private LayoutInflater inflater=null;

    public WorktimeListAdapter(Context context,List<DoctorWorktime> list){
        this.context=context;
        inflater=LayoutInflater.from(context);
        this.list=list;
    }
    @Override
    public int getCount() {
        // A null list counts as empty here only. getItem, addItem, removeAll and getView all use
        // the list without a null check.
        if(list!=null){
            return list.size();
        }else{
            return 0;
        }
    }
    /**
     * Neither removeAll nor addItem notifies the view, so notifyDataSetChanged must follow for the
     * list to redraw.
     */
    public void removeAll(){
        list.clear();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addItem(DoctorWorktime order){
        list.add(order);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Any exception is printed and swallowed. The view reached so far is then returned; this
        // is convertView if the failure came before inflation.
        try{
            worktime=list.get(position);
            viewHolder=new WorktimeHolder();
            // A new row is inflated on every call and convertView is not reused, so no state
            // carries over between rows.
            view = inflater.inflate(R.layout.adaptor_worktime_list, null);
            // A final local copy is needed for the anonymous listeners, and it keeps each listener
            // tied to this row's item.
            final DoctorWorktime dwt=worktime;
            viewHolder.gridView=view.findViewById(R.id.gv_worktime);
            viewHolder.nameTV=view.findViewById(R.id.tv_hospital_name);
            viewHolder.llWorktimeEdit=view.findViewById(R.id.ll_worktime_edit);
            viewHolder.llWorktimeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.setClass(context, WorkTimeAddActivity.class);
                    // The whole DoctorWorktime travels as the "worktime" extra, so the edit screen
                    // receives this row's schedule.
                    intent.putExtra("worktime",dwt);
                    context.startActivity(intent);
                }
            });
            viewHolder.llAppointment=view.findViewById(R.id.rl_appointment);

            viewHolder.overtimeClinicRL=view.findViewById(R.id.rl_overtime_clinic);
            viewHolder.viewOrderRL=view.findViewById(R.id.rl_view_order);
            viewHolder.viewOrderRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    intent.setClass(context,AppointmentActivity.class);
                    // The hospital id is sent as a String under "hospitalId".
                    intent.putExtra("hospitalId",dwt.getHospitalId()+"");
                    context.startActivity(intent);
                }
            });
            view.setTag(position);
            if(worktime!=null){
                WorktimeGridAdapter worktimeGridAdapter =initGridView(worktime);
                viewHolder.gridView.setAdapter(worktimeGridAdapter);
                worktimeGridAdapter.notifyDataSetChanged();
                viewHolder.nameTV.setText(worktime.getHospitalName());
                // The Integer flags are null-checked before they are compared with 1. INVISIBLE
                // keeps the area's space, while the overtime area below uses GONE and frees it.
                if(worktime.getEditWorktime()!=null && worktime.getEditWorktime()==1){
                    viewHolder.llWorktimeEdit.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.llWorktimeEdit.setVisibility(View.INVISIBLE);
                }
                if(worktime.getShowPatientOrders()!=null && worktime.getShowPatientOrders()==1){
                    viewHolder.viewOrderRL.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.viewOrderRL.setVisibility(View.INVISIBLE);
                }
                // The overtime area shows only for the exact string "additional".
                if (UtilString.isNotBlank(worktime.getCooperate()) && worktime.getCooperate().equals("additional")){
                    viewHolder.overtimeClinicRL.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.overtimeClinicRL.setVisibility(View.GONE);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return view;
    }
    class WorktimeHolder{
        GridView gridView=null;
        TextView nameTV=null;
        LinearLayout llWorktimeEdit=null;
        RelativeLayout llAppointment=null;
        RelativeLayout overtimeClinicRL=null;
        RelativeLayout viewOrderRL=null;

    }

    /**
     * 初始化排班表时间格式,并将woktime为空的日期补齐
     */
    private WorktimeGridAdapter initGridView(DoctorWorktime worktime){
        List<WeektimeBean> worktimeList=new ArrayList<WeektimeBean>();
        String weekDate="";
        // Index 0 is the corner caption, 1 to 7 are the weekday captions from Monday to Sunday,
        // and 8 and 16 start the morning and afternoon rows. All other cells get empty beans that
        // genWorktime may fill.
        for(int i=0;i<24;i++){
            if(i==0){
                worktimeList.add(new WeektimeBean("ampm", "排班"));
            }else if(i>=1 && i<=7){
                switch(i){
                    case 1:
                        weekDate="一";
                        break;
                    case 2:
                        weekDate="二";
                        break;
                    case 3:
                        weekDate="三";
                        break;
                    case 4:
                        weekDate="四";
                        break;
                    case 5:
                        weekDate="五";
                        break;
                    case 6:
                        weekDate="六";
                        break;
                    case 7:
                        weekDate="日";
                        break;
                }
                worktimeList.add(new WeektimeBean("week", "周" + weekDate));
            }else if(i==8){
                worktimeList.add(new WeektimeBean("ampm", "上午"));
            }else if(i==16){
                worktimeList.add(new WeektimeBean("ampm", "下午"));
            } else if (i==24)   {
                worktimeList.add(new WeektimeBean("ampm", "晚上"));
            } else{
                worktimeList.add(new WeektimeBean("", ""));
            }
        }
        List<WorktimeDetail> worktimeDetailList=worktime.getWorktimes();
        Map<String, WorktimeDetail> worktimeDetailMap =new HashMap<String,WorktimeDetail>();
        for(WorktimeDetail detail: worktimeDetailList){
            // Week 1 maps to column 7 (the Sunday caption) and 2 to 7 map to columns 1 to 6, so
            // week 2 lands under Monday.
            Integer week=detail.getWeek()-1;
            if(week<=0){
                week=7;
            }
            // The key is "column_ampm", for example "1_2" for the Monday afternoon. A later entry
            // with the same key replaces the earlier one.
            worktimeDetailMap.put(week+"_"+detail.getAmpm(), detail);
        }
        for(int a=1;a<=7;a++){
            genWorktime(a,worktimeList, worktimeDetailMap);
        }
        return new WorktimeGridAdapter(context, worktimeList);
    }

    private void genWorktime(int week,List<WeektimeBean> worktimeList,Map<String,WorktimeDetail> worktimeDetailMap) {
        // Only periods 1 and 2 are filled, because the grid has rows only for morning and
        // afternoon.
        for(int ampm=1;ampm<=2;ampm++){
            WorktimeDetail worktimeDetail=worktimeDetailMap.get(week+"_"+ampm);
            // ampm*8+week picks row ampm and column week: Monday morning is 8+1=9, and Sunday
            // afternoon is 16+7=23, the last cell.
            WeektimeBean weektimeBean=worktimeList.get(ampm*8+week);
            if (weektimeBean!=null &&worktimeDetail!=null){
                // An export value of 1 marks the cell "expert", and any other value marks it
                // "normal". Cells with no matching detail keep the type they were built with.
                if (worktimeDetail.getExport()==1){
                    weektimeBean.setWorkTimeType("expert");
                }else {
                    weektimeBean.setWorkTimeType("normal");
                }
            }
        }
    }
}
