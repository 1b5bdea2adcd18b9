/*
 * Shows a list of Patient records as rows with a name, an optional sex and age line, and a
 * circular avatar loaded through Glide. getView reuses a recycled row when one is given and keeps
 * its child views in a DoctorListHolder stored as the row's tag, so lookups by id happen once per
 * row view. The holder is also kept in the viewHolder field, which each getView call overwrites.
 * The list reference is shared with the caller: addItem and setList change the same data that
 * getCount and getView read.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class BlackListAdapter extends BaseAdapter implements
        View.OnClickListener {
    protected List<Patient> list;
    private LayoutInflater inflater;
    private Activity context;
    private DoctorListHolder viewHolder;
    private ImageDownLoader mImageDownLoader;
    private Handler handler;

    public BlackListAdapter(Activity context, List<Patient> list,
                            Handler handler) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.mImageDownLoader = new ImageDownLoader(context);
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addItem(Patient res) {
        list.add(res);
    }

    /**
     * With one view type, any recycled view fits the single adaptor_blacklist layout.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_blacklist, null);

        }

        // A recycled view already carries its holder, so the findViewById lookups below run only
        // for newly inflated rows.
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new DoctorListHolder();
            viewHolder.doctorIcon = (ImageView) convertView
                    .findViewById(R.id.chat_list_iv_icon);
            viewHolder.patientInfoTV = (TextView) convertView
                    .findViewById(R.id.tv_patient_info);
            viewHolder.otherInfoTV = (TextView) convertView
                    .findViewById(R.id.patientlist_tv_patient_info);

            viewHolder.divider = convertView.findViewById(R.id.divider_iv);

            convertView.setTag(viewHolder);
        }

        try {
            Patient _doc = list.get(position);
            if (_doc != null) {

                // The memo, when present, is appended in parentheses: name A with memo B shows as
                // A(B). A null name leaves the text view unchanged.
                String _name = _doc.getFullName();
                String _nickName = _doc.getMemo();
                if (_name != null) {
                    if (!TextUtils.isEmpty(_nickName)) {
                        _name = _name + "(" + _nickName + ")";
                    }

                    viewHolder.patientInfoTV.setText(_name);
                }

                // The sex and age line is shown only when guest is 0. The age comes from the
                // birthday parsed with the DATE_EN pattern and is added only when above 0, so sex
                // 女 with age 34 gives 女 | 34岁.
                if (_doc.getGuest() == 0) {
                    int _age = UtilDate.getAge(UtilDate.stringToDate(_doc.getBirthday(),
                            UtilDate.DATE_EN));

                    String _sex = _doc.getSex();
                    String _otherInfo = _sex;
                    if (_age > 0) {
                        _otherInfo = _otherInfo + " | " + _age + "岁";
                    }

                    viewHolder.otherInfoTV.setText(_otherInfo);
                    viewHolder.otherInfoTV.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.otherInfoTV.setVisibility(View.GONE);
                }

                String _pic = _doc.getPic();
                // Without a picture, a default avatar path is chosen by sex, with an empty sex
                // treated as 男, and the account number is appended as a query string so each
                // patient's default avatar has its own URL.
                if (TextUtils.isEmpty(_pic)) {
                    String _sex = _doc.getSex();
                    if (TextUtils.isEmpty(_sex)) {
                        _sex = "男";
                    }

                    if (_sex.equals("男")) {
                        _pic = "/media/account/icon_man.png";
                    } else if (_sex.equals("女")) {
                        _pic = "/media/account/icon_women.png";
                    }
                    _pic = _pic + "?" + _doc.getAccountNo();
                }

                // The path is resolved to a full URL by parseAnanUrl; icon_man shows while the
                // image loads.
                if (_pic != null && !_pic.equals("")) {
                    String optionUrl = MyApplication.getInstance().parseAnanUrl(_pic);
                    Glide.with(context)
                            .load(optionUrl).thumbnail(0.25f) //Loads the thumb bitmap if no full size image was retrieved
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.icon_man)
                            .into(viewHolder.doctorIcon);
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        Patient _patient = (Patient) v.getTag();

    }

    class MyCallBack implements AsyncProgressLoader.Callback {

        @Override
        public void loaded(Integer count, Integer progress, ProgressBar bar, TextView tv) {
            if (bar != null && tv != null) {
                bar.setProgress(progress);
                tv.setText(progress * 100 / 150 + "%");
            }

        }

    }

    public List<Patient> getList() {
        return list;
    }

    /**
     * Replaces the list reference only; as with any BaseAdapter, the list view redraws after
     * notifyDataSetChanged.
     */
    public void setList(List<Patient> list) {
        this.list = list;
    }

    class DoctorListGroupHolder {
        TextView departmentName = null;

    }

    class DoctorListHolder {
        ImageView doctorIcon = null;
        TextView otherInfoTV = null;
        TextView patientInfoTV = null;
        ImageView divider = null;

    }
}
