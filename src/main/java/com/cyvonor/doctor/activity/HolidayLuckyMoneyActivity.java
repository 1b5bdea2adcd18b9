/*
 * Shows a title and price passed in the launching Intent, with the doctor's name and round avatar
 * from a doctor profile cached as JSON in SharedPreferences. If that profile is absent or cannot
 * be parsed, the name and avatar are left as laid out and only the Intent values appear. A detail
 * link opens BalanceActivity unless the caller passes hideBalance set to 1.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import net.tsz.afinal.annotation.view.ViewInject;

public class HolidayLuckyMoneyActivity extends BaseActivity {
    @ViewInject(id = R.id.iv_doctor)
    private MyRoundImageView2 headerImg;

    @ViewInject(id = R.id.tv_doctor_name)
    private TextView tvDoctorName;

    @ViewInject(id = R.id.tv_title)
    private TextView titleTV;

    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;

    @ViewInject(id = R.id.tv_content)
    private TextView contentTV;

    @ViewInject(id = R.id.ll_description)
    private LinearLayout descriptionLL;


    private Doctor doctor;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private ImageDownLoader mImageDownLoader;
    private String headerPic;
    private String title;
    private String price;


    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;//返回

    @ViewInject(click = "click", id = R.id.ll_view_detail)
    private LinearLayout viewDetailLL;


    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        StatusBarUtil. setTranslucentStatus(this);
        setContentView(R.layout.activity_holiday_lucky_money);
        context = this;
        mImageDownLoader = new ImageDownLoader(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // The profile is cached under "doctor" followed by the login name, so each account reads
        // its own copy.
        String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorJson.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Gson can return null or throw here, and either way initView is skipped, because it
            // dereferences doctor.
            if (doctor != null) {
                initView();
            }
        }


        String title=getIntent().getStringExtra("title");
        String price=getIntent().getStringExtra("price");
        String content=getIntent().getStringExtra("content");
        // Defaults to 0, so the detail link stays visible unless the caller explicitly passes 1.
        int hideBalance=getIntent().getIntExtra("hideBalance",0);

        titleTV.setText(title);
        priceTV.setText(price);

        if(hideBalance==1){
            viewDetailLL.setVisibility(View.GONE);
        }



    }

    /**
     * Bound through the click attribute of the injected back and detail views.
     */
    public void click(View view) {


        switch (view.getId()) {
            case R.id.toback: {
                finish();
            }
            break;
            case R.id.ll_view_detail: {
                Intent intent = new Intent();
                intent.setClass(context, BalanceActivity.class);
                startActivity(intent);
            }
            break;


        }

    }

    private void initView() {
        //医生名字和头像
        tvDoctorName.setText(doctor.getName());

        //加载医生头像
        if (doctor.getPic() != null&&!TextUtils.isEmpty(doctor.getPic())) {
            // The stored picture path is converted to a full URL by the application before
            // loading.
            String pic = MyApplication.getInstance().parseAnanUrl(doctor.getPic());


            //利用Glide加载图片
            RequestOptions requestOptions = new RequestOptions()
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_doctor);


            //加载远程图片
            Glide.with(context)
                    .load(pic)
                    .thumbnail(0.25f)
                    .apply(requestOptions)
                    .into(headerImg);


        }

    }


}
