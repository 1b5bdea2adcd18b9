/*
 * Binds a list of MedicalRecord entries to list rows in one of two layouts, chosen by whether
 * fromPage is blank. A non-blank fromPage gives a detailed row with chief complaint, treatment,
 * patient info and up to four picture thumbnails; a blank one gives a compact row with a call
 * button. getView inflates each row once, caches its views in a ViewHolder, and fills text fields
 * with placeholders for blank values. Clicks are passed to the supplied Handler as messages
 * carrying the row position. A big-font flag, kept in the "data" SharedPreferences under the
 * logged-in account, is read on each bind.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyGridView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ClinicRecordAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<MedicalRecord> list;

    private String fromPage;
    private SharedPreferences sharedata;
    private String doctorAccountNo;

    private Handler handler;

    private boolean showCallBtn = true;

    /**
     * Scratch list shared by every getView call; it is cleared and refilled for each detailed row,
     * so it only ever holds the pictures of the row bound most recently.
     */
    private ArrayList<String> picList = new ArrayList<>();

    public ClinicRecordAdapter(Context context, List<MedicalRecord> list, String fromPage, boolean showCallBtn, Handler handler) {
        this.list = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fromPage = fromPage;
        this.handler = handler;
        this.showCallBtn = showCallBtn;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Read once at construction, so the account used to key the big-font flag stays fixed for
        // this adapter's lifetime.
        doctorAccountNo = sharedata.getString("loginname", "");
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list view asks for no views.
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or the position is at or past its end.
        if (list != null && list.size() > position) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        ViewHolder holder = null;
        // Holder fields whose view is absent from the chosen layout stay null, and the null checks
        // further down rely on that to tell the two layouts apart.
        if (rowView == null) {

            holder = new ViewHolder();
            // fromPage is fixed per adapter, so a recycled row always carries the same layout this
            // branch would pick again.
            if(!UtilString.isBlank(fromPage)){
                rowView = inflater.inflate(R.layout.adapter_clinic_record, null);

                holder.treatmentTV = rowView.findViewById(R.id.treatment_tv);
                holder.diagnosisTV = rowView.findViewById(R.id.diagnosis_tv);
                holder.dateTV = rowView.findViewById(R.id.date_tv);
                holder.chiefTV = rowView.findViewById(R.id.tv_chief);

                holder.contentTV = rowView.findViewById(R.id.content_tv);
                holder.prescriptionTV = rowView.findViewById(R.id.prescription_tv);

                holder.patientInfoTV = rowView.findViewById(R.id.tv_patient_info);
                holder.picsTV = rowView.findViewById(R.id.tv_pics);
                holder.picsRL = rowView.findViewById(R.id.rl_pic);

                holder.editRecordTV = rowView.findViewById(R.id.tv_edit_record);
                holder.viewPreDetailTV = rowView.findViewById(R.id.tv_pre_detail);
                holder.prescriptionLL = rowView.findViewById(R.id.ll_prescription);
            }else{
                rowView = inflater.inflate(R.layout.adapter_clinic_record_for_call, null);
                holder.diagnosisTV = rowView.findViewById(R.id.diagnosis_tv);
                holder.dateTV = rowView.findViewById(R.id.date_tv);
                holder.prescriptionTV = rowView.findViewById(R.id.prescription_tv);
                holder.contentTV = rowView.findViewById(R.id.content_tv);
                holder.contentLabelTV = rowView.findViewById(R.id.tv_lab_content);
                holder.callTV = rowView.findViewById(R.id.tv_call);
                holder.drugTypeTV = rowView.findViewById(R.id.tv_drug_type);
                holder.preHintTV = rowView.findViewById(R.id.prescription_hint);
            }
            // Storing the holder on the row lets recycled rows skip the findViewById lookups.
            rowView.setTag(holder);
        } else {

            holder = (ViewHolder) rowView.getTag();
        }
        // Reads the list without a bounds check, so this relies on position being below getCount.
        final MedicalRecord record = list.get(position);

        // Only the detailed layout has this view. Its click sends message 4 when the record has
        // drug items and message 3 otherwise, each with the row index under "pos".
        if (holder.editRecordTV != null){
            holder.editRecordTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(record != null && !UtilString.isBlank(record.getDrugItemDesc())) {
                        Message msg = handler.obtainMessage(4);
                        msg.getData().putInt("pos", position);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage(3);
                        msg.getData().putInt("pos", position);
                        handler.sendMessage(msg);
                    }
                }
            });
        }

        //查看处方
        if(holder.viewPreDetailTV != null){
            // Always sends message 4 with the row index under "pos", whatever the record holds.
            holder.viewPreDetailTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = handler.obtainMessage(4);
                    msg.getData().putInt("pos", position);
                    handler.sendMessage(msg);
                }
            });
        }

        // Only the compact layout has this view. Its visibility follows showCallBtn, and a click
        // sends message 5 with "pos".
        if(holder.callTV != null){
            if(showCallBtn){
                holder.callTV.setVisibility(View.VISIBLE);
            }else{
                holder.callTV.setVisibility(View.GONE);
            }

            holder.callTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putInt("pos", position);
                    handler.sendMessage(msg);
                }
            });
        }

        // A blank complaint shows "待完善" in gray9. Longer text is cut to 18 characters plus "...",
        // so a 20-character complaint shows 21 characters, in c7.
        String chief = record.getChiefComplain();
        boolean isBlank = UtilString.isBlank(chief);
        if(isBlank){
            if(holder.chiefTV != null) {
                holder.chiefTV.setTextColor(context.getResources().getColor(R.color.gray9));
            }
            chief = "待完善";
        }else{
            if(chief.length() > 18) {
                chief = chief.substring(0, 18) + "...";
            }
            if(holder.chiefTV != null) {
                holder.chiefTV.setTextColor(context.getResources().getColor(R.color.c7));
            }
        }
        String treatment = record.getTreatment();
        boolean isBlankTr = UtilString.isBlank(treatment);
        // A blank treatment becomes "" here rather than a placeholder, so the drug summary below
        // can still replace it before the final placeholder check.
        if(isBlankTr){
            treatment = "";
        }else {
            if (treatment.length() > 18) {
                treatment = treatment.substring(0, 18) + "...";
            }
        }

        // Sex and age are appended only when non-blank, each after two spaces, giving for example
        // name + "  " + sex + "  " + age.
        String patientInfo = record.getFullName();
        if(!UtilString.isBlank(record.getSex())){
            patientInfo = patientInfo + "  " + record.getSex();
        }
        if(!UtilString.isBlank(record.getAgeInfo())){
            patientInfo = patientInfo + "  " + record.getAgeInfo();
        }

        // The date and content views exist in both layouts, so they are set without null checks.
        holder.dateTV.setText(record.getCreatedOn());
        String drugTypeName = record.getDrugTypeName();
        if(UtilString.isBlank(drugTypeName)){
            drugTypeName = "--";
        }
        // Shows the drug type name, or "--" when blank. The compact branch later overwrites this
        // view with the diagnosis.
        holder.contentTV.setText(drugTypeName);
        //综合药方
        String drugItemDesc = record.getDrugItemDesc();
        if(drugItemDesc == null) drugItemDesc = "";
        String prescription = "";
        if (!UtilString.isBlank(drugItemDesc)) {
            // Items are split on "、". showCount ends up 1 on both branches, so only the first item
            // is listed and the total follows; "A、B、C" becomes "A等3种药". The summary replaces both
            // the prescription text and the treatment text.
            String[] realSorts =  drugItemDesc.split("、");
            int showCount = 1;
            if (realSorts != null && realSorts.length > 0) {
                int surSize = realSorts.length;
                String temp = "";
                if (surSize <= 1) {
                    showCount = 1;
                } else {
                    showCount = 1;
                }
                for (int i = 0; i < showCount; i++) {
                    if (temp.equals("")) {
                        temp = realSorts[i];
                    } else {
                        temp = temp + "、" + realSorts[i];
                    }
                }
                temp = temp + "等" + surSize + "种药";
                prescription = temp;
                treatment = temp;
            }
            // The edit button reads "查看处方" when drug items exist and "完善病历" otherwise, matching
            // the message 4 / message 3 choice made on click.
            if(holder.editRecordTV != null){
                holder.editRecordTV.setText("查看处方");
            }
        }else{
            if(holder.editRecordTV != null){
                holder.editRecordTV.setText("完善病历");

            }
        }
        // Checked after the drug summary, so "待完善" appears only when there is neither a treatment
        // nor any drug item.
        if(UtilString.isBlank(treatment)){
            if(holder.treatmentTV != null) {
                holder.treatmentTV.setTextColor(context.getResources().getColor(R.color.gray9));
            }
            treatment = "待完善";
        }else{
            if(holder.treatmentTV != null) {
                holder.treatmentTV.setTextColor(context.getResources().getColor(R.color.c7));
            }
        }
        // Left empty when the record has no drug items.
        holder.prescriptionTV.setText(prescription);


        // A value of 1 switches the listed views to fixed point sizes; any other value leaves the
        // layout's sizes.
        int isShowBigFont = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
        if(!UtilString.isBlank(fromPage)) {
            holder.diagnosisTV.setText("诊断：" + record.getDiagnosis());
            String diagnosis = record.getDiagnosis();
            // A blank diagnosis shows "--" in the detailed layout.
            if(UtilString.isBlank(diagnosis)){
                diagnosis = "--";
            }
            holder.diagnosisTV.setText(diagnosis);
            holder.chiefTV.setText(chief);
            holder.treatmentTV.setText(treatment);
            holder.patientInfoTV.setText(patientInfo);


            // Clearing first keeps the previous row's pictures out; pic1 to pic9 are collected in
            // order and blank slots are skipped.
            picList.clear();
            initPicList(picList, record.getPic1());
            initPicList(picList, record.getPic2());
            initPicList(picList, record.getPic3());
            initPicList(picList, record.getPic4());
            initPicList(picList, record.getPic5());
            initPicList(picList, record.getPic6());
            initPicList(picList, record.getPic7());
            initPicList(picList, record.getPic8());
            initPicList(picList, record.getPic9());

            // The count text reports every picture, but at most four thumbnails are added.
            // removeAllViews drops thumbnails left from the row's previous binding.
            if (picList.size() > 0) {
                holder.picsTV.setText("共" + picList.size() + "张图片");
                holder.picsRL.setVisibility(View.VISIBLE);
                holder.picsRL.removeAllViews();
                int limitCount = 0;
                for (String str : picList) {
                    if(limitCount>=4) break;
                    ImageView imageView = ScreenUtil.initImageView(context, 60);
                    holder.picsRL.addView(imageView);
                    // Each stored path is turned into a URL by the application before Glide loads
                    // it. A 0.3 thumbnail shows first, and both source and result are cached on
                    // disk.
                    String picUrl = MyApplication.getInstance().parseAnanUrl(str);
                    Glide.with(context).load(picUrl).thumbnail(0.3f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                    limitCount = limitCount + 1;
                }
                // The position is read back from the tag at click time, and message 112 carries it
                // under "position" rather than "pos".
                holder.picsRL.setTag(position);
                holder.picsRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (int) view.getTag();
                        Message msg = handler.obtainMessage(112);
                        msg.getData().putInt("position", pos);
                        handler.sendMessage(msg);
                    }
                });
            } else {
                // With no pictures, the thumbnail strip is hidden and the count text shows "待上传"
                // instead.
                holder.picsRL.setVisibility(View.GONE);
                holder.picsTV.setVisibility(View.VISIBLE);
                holder.picsTV.setText("待上传");
            }
            if (isShowBigFont == 1) {
                holder.treatmentTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.diagnosisTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.dateTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.chiefTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.prescriptionTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.patientInfoTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                holder.picsTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.editRecordTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.viewPreDetailTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
            }
        }else{
            // In the compact layout this view holds name, sex and age joined by single spaces,
            // without the blank filtering used for patientInfo.
            holder.diagnosisTV.setText(record.getFullName() + " " + record.getSex() + " " + record.getAgeInfo());
            holder.contentLabelTV.setText("诊断：");
            String diagnosis = record.getDiagnosis();
            // A null diagnosis shows as empty here, where the detailed layout shows "--".
            if(diagnosis == null){
                diagnosis = "";
            }
            holder.contentTV.setText(diagnosis);
            holder.drugTypeTV.setText(drugTypeName);
            if (isShowBigFont == 1) {
                holder.diagnosisTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                holder.contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.contentLabelTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.dateTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.prescriptionTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.preHintTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
            }
        }
        return rowView;
    }

    /**
     * Adds pic only when it is not blank, so the list count equals the number of filled picture
     * slots.
     */
    private void initPicList(List<String> picList, String pic){
        if (UtilString.isBlank(pic)){
            return;
        }
        picList.add(pic);
    }

    /**
     * Caches the row's child views; a field stays null when the inflated layout lacks that view.
     */
    static class ViewHolder {

        TextView treatmentTV;//治疗方案


        TextView diagnosisTV;//诊断
        TextView dateTV;//日期
        TextView chiefTV;//主诉
        TextView patientInfoTV;
        TextView contentTV;
        TextView statusTV;
        TextView drugTypeTV;
        TextView prescriptionTV;
        TextView statusTipsTV;
        TextView editRecordTV;
        TextView viewPreDetailTV;
        TextView callTV;

        LinearLayout prescriptionLL;
        TextView picsTV;
        LinearLayout picsRL;

        MyGridView gridView1;

        TextView contentLabelTV;
        TextView preHintTV;
    }
}
