/*
 * Binds Doctor records to rows of the invitation index layout, showing name, title, hospital
 * followed by department in one view, an optional reward label and a circular avatar. getView
 * reuses recycled rows and their cached holders and fills each row from list.get(position). A
 * relative picture path is resolved against a fixed host prefix before it goes through
 * parseAnanUrl and Glide. The avatar is reset to the default icon before every load and the reward
 * label is cleared when hidden, so recycled rows carry nothing over. The caller owns the list, and
 * setList swaps the reference without notifying the ListView.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class DoctorInviteIndexAdapter extends BaseAdapter
{

    protected List<Doctor> list;
    private LayoutInflater inflater;
    private ImageDownLoader mImageDownLoader;

    /**
     * Reassigned on each getView call to the holder of the row being bound.
     */
    private DoctorListHolder viewHolder;

    private Context context;
    private Handler handler;

    public DoctorInviteIndexAdapter(Context context, List<Doctor> list)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        mImageDownLoader = new ImageDownLoader(context);
        this.list = list;
        this.handler = handler;
    }

    public int getCount()
    {
        // A null list yields zero rows.
        if (list != null)
        {
            return list.size();
        }
        return 0;
    }

    public Object getItem(int position)
    {
        return list.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    // ==============================ViewHolder==================================================================
    class DoctorListHolder
    {
        ImageView doctorIcon = null;
        TextView doctorName = null;
        TextView departmentName = null;
        ImageView divider = null;
        TextView professionalTV = null;    //职称
        TextView invitePriceTV = null;    //邀请奖励金额
        TextView hospitalNameTV = null;    //医院名称
    }

    public int getItemViewType(int position)
    {
        return 1;
    }

    public int getViewTypeCount()
    {
        return 1;
    }

    // ===============================================用户记录==========================================================
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.adaptor_doctor_invite_index, null);
        }
        // A recycled row carries its holder in the tag; only a new row runs the lookups below.
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null)
        {
            viewHolder = new DoctorListHolder();
            viewHolder.doctorIcon = convertView.findViewById(R.id.chat_list_iv_icon);
            viewHolder.doctorName = convertView.findViewById(R.id.tv_doctor_name);
            viewHolder.hospitalNameTV = convertView.findViewById(R.id.tv_hospital_info);
            viewHolder.divider = convertView.findViewById(R.id.divider_iv);
            viewHolder.professionalTV = convertView.findViewById(R.id.tv_professional);
            viewHolder.invitePriceTV = convertView.findViewById(R.id.tv_invite_price);
            convertView.setTag(viewHolder);
        }
        // Binding errors are printed and swallowed, returning the row as far as it was filled.
        try
        {
            Doctor doctor = list.get(position);
            // A null entry is returned without binding.
            if (doctor == null)
                return convertView;

            viewHolder.doctorName.setText(doctor.getName());
            viewHolder.professionalTV.setText(doctor.getProfessional() != null ? doctor.getProfessional() : "");
            // Hospital comes first, then one space, then the department, the reverse of the order
            // used in the friend list rows.
            viewHolder.hospitalNameTV.setText(doctor.getHospitalName()+" "+doctor.getDepartmentName());

            String pic = doctor.getPic();
            // A path containing no "http" substring anywhere gets the fixed host put in front of
            // it; a full URL is left unchanged.
            if (pic != null && pic.indexOf("http") < 0)
            {
                pic = "https://img.clinic-app.example" + pic;
            }

            // The null checks guard the unboxing of both values. The label shows only for a flag
            // of 1 and a price above zero.
            if (doctor.getShowRewardPrice() != null && doctor.getShowRewardPrice() == 1
                    && doctor.getInviteRewardPrice() != null && doctor.getInviteRewardPrice() > 0.0)
            {
                // intValue truncates, so 12.8 is shown as 12.
                viewHolder.invitePriceTV.setText("邀请奖励"+doctor.getInviteRewardPrice().intValue() + "元");
                viewHolder.invitePriceTV.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hiding and clearing keeps a recycled row from showing another doctor's reward.
                viewHolder.invitePriceTV.setText("");
                viewHolder.invitePriceTV.setVisibility(View.GONE);
            }

            // Any pending load is cleared and the default icon set before loading, so a row with no
            // picture never keeps the previous avatar.
            Glide.with(context).clear(viewHolder.doctorIcon);
            viewHolder.doctorIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_doctor));
            if (pic != null && !pic.equals(""))
            {
                // Glide loads a quarter-size thumbnail first, crops to a circle and caches source
                // and result on disk.
                String url = MyApplication.getInstance().parseAnanUrl(pic);
                Glide.with(context)
                        .load(url)
                        .thumbnail(0.25f)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.icon_doctor)
                        .into(viewHolder.doctorIcon);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return convertView;
    }

    public List<Doctor> getList()
    {
        return list;
    }

    /**
     * Replaces the reference only; the ListView is not notified here.
     */
    public void setList(List<Doctor> list)
    {
        this.list = list;
    }

}
