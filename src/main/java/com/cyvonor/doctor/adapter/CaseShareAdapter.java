/*
 * Binds CaseShare posts to rows of a single layout: favorite, like and featured state, a title,
 * shortened content, hashtag labels, like and comment counts, doctor name and hospital, the first
 * picture and the doctor avatar. getView reuses recycled rows and keeps their child views in a
 * DoctorListHolder set as the row tag, also held in the viewHolder field between calls. User
 * actions are not handled here but forwarded to the Handler given at construction as Messages
 * whose what code names the action, 21 to 25, carrying the case id or tag text in the message
 * data. clickAvail and selfCase are fixed per adapter and apply to every row.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.CaseShare;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class CaseShareAdapter extends BaseAdapter implements
        View.OnClickListener {
    protected List<CaseShare> list;
    private LayoutInflater inflater;
    private Activity context;
    private DoctorListHolder viewHolder;
    private Handler handler;
    private boolean clickAvail = true;//是否可点击
    private boolean selfCase = false;//是否是自己的病历 （如是，就不显示医生信息）


    public CaseShareAdapter(Activity context, List<CaseShare> list, boolean selfCase, Handler handler, boolean clickAvail) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.handler = handler;
        this.clickAvail = clickAvail;
        this.selfCase = selfCase;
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

    public void addItem(CaseShare res) {
        list.add(res);
    }

    /**
     * With one view type, any recycled view fits the single adapter_case_share_list layout.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_case_share_list,
                    null);

        }

        // A recycled row already carries its holder, so the lookups run only when a row view is
        // first inflated.
        viewHolder = (DoctorListHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new DoctorListHolder();
            viewHolder.casePicIV = convertView.findViewById(R.id.iv_case_pic);
            viewHolder.doctorNameTV = convertView.findViewById(R.id.tv_doctor_name);
            viewHolder.otherInfoTV = (TextView) convertView
                    .findViewById(R.id.tv_hospital_info);
            viewHolder.titleTV = convertView.findViewById(R.id.tv_title);
            viewHolder.contentTV = convertView.findViewById(R.id.tv_content);
            viewHolder.likeNumTV = convertView.findViewById(R.id.tv_like_num);
            viewHolder.commentNumTV = convertView.findViewById(R.id.tv_comment_num);
            viewHolder.favoriteIV = convertView.findViewById(R.id.iv_favorite);
            viewHolder.shareIV = convertView.findViewById(R.id.iv_share);
            viewHolder.doctorIcon = convertView.findViewById(R.id.iv_doctor);
            viewHolder.picsRL = convertView.findViewById(R.id.rl_pics);
            viewHolder.shareRL = convertView.findViewById(R.id.rl_share);
            viewHolder.likeRL = convertView.findViewById(R.id.rl_like_num);
            viewHolder.favoriteRL = convertView.findViewById(R.id.rl_favorite);
            viewHolder.goodTV = convertView.findViewById(R.id.tv_case_good);
            viewHolder.mainLL = convertView.findViewById(R.id.rl_case_main);
            viewHolder.tagsLL = convertView.findViewById(R.id.ll_tags);
            viewHolder.likeIV = convertView.findViewById(R.id.iv_like);
            viewHolder.picNumTV = convertView.findViewById(R.id.tv_pic_num);
            viewHolder.picNumRL = convertView.findViewById(R.id.rl_more);
            viewHolder.doctorInfoLL = convertView.findViewById(R.id.rl_doctor_info);

            convertView.setTag(viewHolder);
        }

        try {
            CaseShare _caseShare = list.get(position);
            if (_caseShare != null) {
                // Both the favorite and like icons are reset on every bind, so a recycled row
                // never keeps the previous case's state; null or any value other than 1 selects
                // the unmarked icon.
                Integer _favorited = _caseShare.getFavorited();
                if (_favorited != null && _favorited == 1) {
                    viewHolder.favoriteIV.setImageDrawable(context
                            .getResources().getDrawable(
                                    R.drawable.icon_article_stared3x));
                } else {
                    viewHolder.favoriteIV.setImageDrawable(context
                            .getResources().getDrawable(
                                    R.drawable.icon_favorite_white3x));
                }

               Integer  _followed = _caseShare.getFollowed();
                if (_followed != null && _followed == 1) {
                    viewHolder.likeIV.setImageDrawable(context
                            .getResources().getDrawable(
                                    R.drawable.icon_case_liked3x));
                } else {
                    viewHolder.likeIV.setImageDrawable(context
                            .getResources().getDrawable(
                                    R.drawable.icon_article_heart_3x));
                }


                // The featured label shows only when good equals 1; null counts as not featured.
                if (_caseShare.getGood()!=null && _caseShare.getGood()==1) {
                    viewHolder.goodTV.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.goodTV.setVisibility(View.GONE);
                }


                // A blank title hides the title view rather than leaving an empty gap.
                if (UtilString.isBlank(_caseShare.getTitle())) {
                    viewHolder.titleTV.setVisibility(View.GONE);
                } else {
                    viewHolder.titleTV.setVisibility(View.VISIBLE);
                    viewHolder.titleTV.setText(_caseShare.getTitle());
                }

                // Content longer than 70 characters is cut to 70 plus an ellipsis, so a
                // 100-character text shows as 73 characters. A null content throws here and the
                // catch below stops binding the row.
                String _content = _caseShare.getContent();
                if (_content.length() > 70) {
                    _content = _content.substring(0, 70) + "...";
                }

                viewHolder.contentTV.setText(_content);

                if(_caseShare.getTags()!=null && _caseShare.getTags().size()>0){

                    viewHolder.tagsLL.setVisibility(View.VISIBLE);
                    // Existing labels are removed first because a recycled row still holds those
                    // drawn for an earlier case.
                    viewHolder.tagsLL.removeAllViews();
                    List<TextView> _labels = ScreenUtil.drawTextViewToLinearLayout(context,viewHolder.tagsLL,_caseShare.getTags(),"#");
                    if(_labels!=null && _labels.size()>0)
                    {

                        for (TextView _tag:_labels) {
                            // Each label's click sends what 25 with the label's own tag, cast to
                            // String, under searchTag, so the handler can search by that tag.
                            _tag.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Message msg = handler.obtainMessage(25);
                                    msg.getData().putString("searchTag",(String) v.getTag());
                                    handler.sendMessage(msg);

                                }
                            });

                        }
                    }



                }else{
                    viewHolder.tagsLL.setVisibility(View.GONE);
                }


                // Counts follow a fixed prefix and two spaces: likeNum 12 gives 赞  12.
                viewHolder.likeNumTV.setText("赞" + "  " + _caseShare.getLikeNum());
                viewHolder.commentNumTV.setText("讨论" + "  " + _caseShare.getCommentNum());

                // The doctor name, and the hospital and department joined by one space, come from
                // the nested doctor object.
                String _doctorName =
                        _caseShare.getDoctor().getName();

                viewHolder.doctorNameTV.setText(_doctorName);

                viewHolder.otherInfoTV.setText( _caseShare.getDoctor().getHospitalName() + " " +  _caseShare.getDoctor().getDepartmentName());

                // Only cases of type pic show the picture block. picNumTV gets the number of
                // pictures, the more badge appears only for two or more, and the first picture is
                // loaded as the preview; an empty picture list throws at get(0) and ends binding
                // through the catch below.
                if(_caseShare.getCaseType().equals("pic"))
                {
                    viewHolder.picsRL.setVisibility(View.VISIBLE);
                    viewHolder.picNumTV.setText(_caseShare.getPics().size() + "");
                    if(_caseShare.getPics().size()>1) {
                        viewHolder.picNumRL.setVisibility(View.VISIBLE);
                    } else{
                        viewHolder.picNumRL.setVisibility(View.GONE);
                    }

                    String _pic = _caseShare.getPics().get(0);
                    String optionUrl = MyApplication.getInstance().parseAnanUrl(_pic);


                    Glide.with(context)
                            .load(optionUrl).thumbnail(0.4f) //Loads the thumb bitmap if no full size image was retrieved
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.nopic_default3x)
                            .into(viewHolder.casePicIV);


                }else{
                    viewHolder.picsRL.setVisibility(View.GONE);
                }


                // A doctor without a picture gets the default doctor icon path before it is
                // resolved to a URL and cropped to a circle.
                String _pic = _caseShare.getDoctor().getPic();

                if (TextUtils.isEmpty(_pic)) {
                        _pic = "/media/account/icon_doctor.png";

                }

                String optionUrl = MyApplication.getInstance().parseAnanUrl(_pic);
                Glide.with(context)
                        .load(optionUrl).thumbnail(0.25f) //Loads the thumb bitmap if no full size image was retrieved
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.icon_doctor)
                        .into(viewHolder.doctorIcon);


                if(this.selfCase)
                {
                    viewHolder.doctorInfoLL.setVisibility(View.GONE);
                }else if(this.selfCase)
                {
                    viewHolder.doctorInfoLL.setVisibility(View.VISIBLE);
                }

                // Listeners are attached only when clickAvail is true; since it is fixed per
                // adapter, rows of a non-clickable adapter never get them. The case id is stored
                // as a String tag on each target and read back at click time, so a recycled row
                // sends the id from its latest bind, e.g. caseId 58 is sent as 58.
                if(clickAvail) {
                    viewHolder.likeRL.setTag("" + _caseShare.getCaseId());
                    viewHolder.likeRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Like taps send what 21 with the case id under caseId; the favorite,
                            // share and main-area taps below use 22, 23 and 24 with the same key.
                            Message msg = handler.obtainMessage(21);
                            msg.getData().putString("caseId",(String) v.getTag());
                            handler.sendMessage(msg);
                        }
                    });

                    viewHolder.favoriteRL.setTag("" + _caseShare.getCaseId());
                    viewHolder.favoriteRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Message msg = handler.obtainMessage(22);
                            msg.getData().putString("caseId",(String) v.getTag());
                            handler.sendMessage(msg);
                        }
                    });

                    viewHolder.shareRL.setTag("" + _caseShare.getCaseId());
                    viewHolder.shareRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Message msg = handler.obtainMessage(23);
                            msg.getData().putString("caseId",(String) v.getTag());
                            handler.sendMessage(msg);
                        }
                    });

                    viewHolder.mainLL.setTag(_caseShare.getCaseId() + "");
                    viewHolder.mainLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Message msg = handler.obtainMessage(24);
                            msg.getData().putString("caseId",(String) v.getTag());
                            handler.sendMessage(msg);
                        }
                    });

                }
            }

        } catch (Exception ex) {
            // Any failure while binding, such as a missing doctor, is only printed; the row is
            // returned partly filled.
            ex.printStackTrace();
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        CaseShare _doctor = (CaseShare) v.getTag();

    }


    public List<CaseShare> getList() {
        return list;
    }

    /**
     * Replaces the list reference only; the list view redraws after notifyDataSetChanged.
     */
    public void setList(List<CaseShare> list) {
        this.list = list;
    }

    /**
     * Child views of one case row, looked up once and reused while the row view is recycled.
     */
    class DoctorListHolder {
        ImageView casePicIV = null;
        ImageView doctorIcon = null;
        TextView doctorNameTV = null;
        TextView otherInfoTV = null;
        TextView titleTV = null;
        TextView contentTV = null;
        TextView likeNumTV = null;
        TextView commentNumTV = null;
        ImageView favoriteIV = null;
        ImageView shareIV = null;
        ImageView likeIV = null;
        RelativeLayout picsRL = null;
        RelativeLayout shareRL = null;
        RelativeLayout likeRL = null;
        RelativeLayout favoriteRL = null;
        LinearLayout mainLL = null;
        RelativeLayout doctorInfoLL = null;
        TextView goodTV = null;
        LinearLayout tagsLL = null;
        TextView picNumTV = null;
        RelativeLayout picNumRL = null;




    }
}
