/*
 * Adapts a list of ActualPatient records to rows showing the name with an optional memo, a
 * "current" marker, a summary of sex, age and marriage, the relation name, and an avatar chosen by
 * sex. getView reuses the view passed in and caches its child views in a DoctorListHolder stored
 * as the view tag. Each field is set or cleared on every bind, so recycled rows do not carry data
 * from earlier rows. The list is shared with the caller through the constructor, addItem and
 * setList, none of which notify the adapter.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class ActualPatientListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity context;
    protected List<ActualPatient> list;
    private Handler handler;
    private DoctorListHolder viewHolder;
    private ImageDownLoader mImageDownLoader;

    public ActualPatientListAdapter(Activity context,
                                    List<ActualPatient> list,Handler handler) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        mImageDownLoader = new ImageDownLoader(context);
        this.list = list;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    public void addItem(ActualPatient item) {
        this.list.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_actual_patient_list, null);
        }
        // When convertView was reused, its tag already holds the holder from the earlier
        // inflation, so the findViewById lookups run only once per view.
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new DoctorListHolder();
            viewHolder.doctorIcon = convertView.findViewById(R.id.chat_list_iv_icon);
            viewHolder.patientInfoTV = convertView.findViewById(R.id.tv_patient_info);

            viewHolder.otherInfoTV = convertView.findViewById(R.id.tv_other_info);
            viewHolder.relationTV = convertView.findViewById(R.id.tv_relation);
            viewHolder.currentTV = convertView.findViewById(R.id.tv_current);
            convertView.setTag(viewHolder);
        }

        try {
            ActualPatient actualPatient = list.get(position);

            if (actualPatient != null) {
                if (actualPatient.getFullName() != null) {
                    String fullName = actualPatient.getFullName();
                    // A non-empty memo is appended in parentheses; for example, name "Ann" with
                    // memo "mother" shows as "Ann(mother)".
                    if(!TextUtils.isEmpty(actualPatient.getMemo())){
                        fullName = actualPatient.getFullName() + "(" + actualPatient.getMemo() + ")";
                    }

                    viewHolder.patientInfoTV.setText(fullName);
                } else {
                    // The text is cleared rather than left alone, because a reused row would
                    // otherwise still show the previous patient's name.
                    viewHolder.patientInfoTV.setText("");
                }

                // A null selected value counts as not selected; only exactly 1 shows the marker.
                if(actualPatient.getSelected() != null && actualPatient.getSelected() == 1){
                    viewHolder.currentTV.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.currentTV.setVisibility(View.GONE);
                }

                String otherInfo = "";
                String sex = "";
                String ageInfo = "";
                String marriage = "";
                if(UtilString.isNotBlank(actualPatient.getSex())){
                    sex = actualPatient.getSex();
                }
                ageInfo = actualPatient.getAgeInfo();
                // Parts are joined with " | ". For example, sex "F", age "30" and marriage
                // "married" give "F | 30 | married". A blank sex with age "30" gives " | 30",
                // since the separator is added whenever an age is present.
                if(UtilString.isNotBlank(ageInfo)){
                    otherInfo = sex + " | " + ageInfo;
                }else{
                    otherInfo = sex;
                }

                if(UtilString.isNotBlank(actualPatient.getMarriage())){
                    marriage = actualPatient.getMarriage();
                    otherInfo = otherInfo + " | " + marriage;
                }

                viewHolder.otherInfoTV.setText(otherInfo);

                if(actualPatient.getRelationName() != null){
                    viewHolder.relationTV.setText(actualPatient.getRelationName());
                }else{
                    viewHolder.relationTV.setText("");
                }

                // isEmpty("") is always true, so the avatar block runs for every row.
                if(TextUtils.isEmpty("")){
                    String iconUrl = "";
                    String sexImage = actualPatient.getSex();
                    if(TextUtils.isEmpty(sexImage)){
                        // A missing sex falls back to the male avatar. A value other than the two
                        // handled here leaves iconUrl empty, so no load starts and the ImageView
                        // keeps its current image.
                        sexImage = "男";
                    }
                    if (sexImage.equals("男")) {
                        iconUrl = "/media/account/icon_man.png";
                    } else if (sexImage.equals("女")) {
                        iconUrl = "/media/account/icon_women.png";
                    }
                    if(!iconUrl.equals("")){
                        // The relative media path is turned into a loadable URL by MyApplication's
                        // parseAnanUrl before it is handed to Glide.
                        iconUrl = MyApplication.getInstance().parseAnanUrl(iconUrl);
                        // Glide first shows a quarter-size thumbnail, crops the image to a circle,
                        // caches both the source and the result on disk, and shows icon_man while
                        // loading.
                        Glide.with(context)
                                .load(iconUrl)
                                .thumbnail(0.25f)
                                .circleCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.icon_man).into(viewHolder.doctorIcon);
                    }
                }

            }
        } catch (Exception e) {
            // Any failure while binding is only printed; the row is still returned, possibly only
            // partly filled in.
            e.printStackTrace();
        }

        return convertView;
    }

    public List<ActualPatient> getList() {
        return list;
    }

    /**
     * Swaps the list reference without notifying; call notifyDataSetChanged afterwards for the
     * change to be drawn.
     */
    public void setList(List<ActualPatient> list) {
        this.list = list;
    }

    class DoctorListHolder {
        ImageView doctorIcon = null;
        TextView otherInfoTV = null;
        TextView patientInfoTV = null;
        TextView relationTV = null;
        TextView currentTV = null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A single row layout is used, so every position reports view type 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
