/*
 * Binds Doctor records to invitation rows: name, title, department and hospital in separate views,
 * an optional reward label, and a circular avatar. getView reuses recycled rows and their cached
 * holders, then fills each row from list.get(position), first turning a relative picture path into
 * a full URL with a fixed host prefix. The reward label and the avatar are reset on every bind, so
 * a recycled row does not keep the previous doctor's reward or photo. The caller owns the list,
 * and setList replaces the reference without notifying the ListView.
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

public class DoctorInviteAdapter extends BaseAdapter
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

    public DoctorInviteAdapter(Context context, List<Doctor> list)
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
            convertView = inflater.inflate(R.layout.adaptor_doctor_invite, null);
        }
        // A recycled row carries its holder in the tag; only a new row runs the lookups below.
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null)
        {
            viewHolder = new DoctorListHolder();
            viewHolder.doctorIcon = convertView.findViewById(R.id.chat_list_iv_icon);
            viewHolder.doctorName = convertView.findViewById(R.id.tv_doctor_name);
            viewHolder.departmentName = convertView.findViewById(R.id.tv_dept_name);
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
            viewHolder.departmentName.setText(doctor.getDepartmentName());
            viewHolder.hospitalNameTV.setText(doctor.getHospitalName());

            String pic = doctor.getPic();
            // Any path without the substring "http" anywhere is treated as relative and the fixed
            // host is put in front of it, so "/a/b.png" becomes the host followed by "/a/b.png",
            // while a full URL is left as it is.
            if (pic != null && pic.indexOf("http") < 0)
            {
                pic = "https://img.clinic-app.example" + pic;
            }

            // The label shows only when the show flag equals 1 and the price is above zero. The
            // null checks come first because both values are boxed and comparing them unboxes.
            if (doctor.getShowRewardPrice() != null && doctor.getShowRewardPrice() == 1
                    && doctor.getInviteRewardPrice() != null && doctor.getInviteRewardPrice() > 0.0)
            {
                // intValue truncates, so a price of 12.8 is shown as 12.
                viewHolder.invitePriceTV.setText("各得奖励"+doctor.getInviteRewardPrice().intValue() + "元");
                viewHolder.invitePriceTV.setVisibility(View.VISIBLE);
            }
            else
            {
                // Clearing the text and hiding the label keeps a recycled row from showing an
                // earlier doctor's reward.
                viewHolder.invitePriceTV.setText("");
                viewHolder.invitePriceTV.setVisibility(View.GONE);
            }
            // With no picture, any pending load is cleared and the default icon is shown.
            if (pic != null && !pic.equals(""))
            {
                // Glide loads a quarter-size thumbnail first, crops to a circle, caches source and
                // result on disk, and shows the default icon while loading.
                String url = MyApplication.getInstance().parseAnanUrl(pic);
                Glide.with(context)
                        .load(url)
                        .thumbnail(0.25f)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.icon_doctor)
                        .into(viewHolder.doctorIcon);
            }
            else
            {
                // Clearing cancels any request still aimed at this recycled view before the
                // default icon is set, so a late load cannot replace it. An empty path has already
                // been given the host prefix above, so only a null picture arrives here.
                Glide.with(context).clear(viewHolder.doctorIcon);
                viewHolder.doctorIcon.setImageResource(R.drawable.icon_doctor);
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
     * Replaces the reference only; the caller must notify the ListView.
     */
    public void setList(List<Doctor> list)
    {
        this.list = list;
    }

}
