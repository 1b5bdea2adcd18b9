/*
 * Shows a round picture loaded from a URL, a count and list of the ExpressInfo items passed in the
 * intent, and saves a capture of the mainLL layout to the photo album when the download icon is
 * tapped. The intent supplies picUrl, name and itemList, and onCreate reads them before any view
 * is filled. Saving first checks storage permission below Android 13, and requests it instead of
 * saving when it is missing. The capture comes from the layout's drawing cache, which savePicture
 * rebuilds at tap time and onDestroy releases.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.SheetNameAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qcloud.timchat.utils.SaveImageUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class SheetCodeDownloadActivity extends BaseActivity implements android.view.View.OnClickListener {
    @ViewInject(id= R.id.tv_title)
    private TextView pageTitleTV;

    @ViewInject(click = "click",id = R.id.toback)
    private TitleImageView backIV;

    @ViewInject(click = "click",id = R.id.imageView49)
    private ImageView downloadIV;

    @ViewInject(id = R.id.iv_mini_code)
    private ImageView picIV;

    @ViewInject(id = R.id.tv_package_name)
    private TextView packageNameTV;

    @ViewInject(id = R.id.tv_item_num)
    private TextView itemNumTV;

    @ViewInject(click = "click",id = R.id.tv_mini_code)
    private TextView miniCodeTV;

    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;

    private Bitmap bitmap;

    @ViewInject(id= R.id.lv_item)
    private ListView itemLV;

    private List<ExpressInfo> itemList = null;
    private SheetNameAdapter sheetNameAdapter;



    private Context context;
    private SharedPreferences sharedata;
    private String accountNo;
    private ImageDownLoader mImageDownLoader;
    private String picUrl;
    private String name;
    private MyHandler handler;
    private DialogSelect existDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sheet_code_download);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        picUrl = getIntent().getStringExtra("picUrl");
        name = getIntent().getStringExtra("name");
        itemList = (List<ExpressInfo>) getIntent().getSerializableExtra("itemList");
        // itemList must be supplied by the caller, because a missing extra leaves it null and
        // size() throws; with three items the label reads "(3)".
        itemNumTV.setText("("+ itemList.size() + ")");

        sheetNameAdapter = new SheetNameAdapter (context, itemList);
        itemLV.setAdapter(sheetNameAdapter);

        refreshDoctorIcon();

        // The cache is enabled here, but savePicture enables and rebuilds it again at tap time, so
        // the saved bitmap reflects the laid-out screen.
        mainLL.setDrawingCacheEnabled(true);
        mainLL.buildDrawingCache();
        mainLL.getDrawingCache();
    }



    /**
     * The switch has no cases, so every call does nothing; taps reach click through the
     * annotations instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.imageView49:
                savePicture();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }

        // destroyDrawingCache is wrapped so an exception here cannot stop super.onDestroy from
        // running.
        try {

            mainLL.destroyDrawingCache();
        } catch (Exception e) {

        }

        super.onDestroy();
    }





    /**
     * Glide first shows icon_doctor, then a quarter-size thumbnail, then the full image cropped to
     * a circle, and keeps both the source and the transformed result in its disk cache.
     */
    private void refreshDoctorIcon() {
        String uri = MyApplication.getInstance().parseAnanUrl(picUrl);
        Glide.with(context)
                .load(uri)
                .thumbnail(0.25f)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.icon_doctor)
                .into(picIV);
    }


    /**
     * Holds the activity weakly so queued messages do not keep it alive, and drops any message
     * that arrives after it has been collected.
     */
    static class MyHandler extends Handler {
        WeakReference<SheetCodeDownloadActivity> mActivity;

        MyHandler(SheetCodeDownloadActivity activity) {
            mActivity = new WeakReference<SheetCodeDownloadActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SheetCodeDownloadActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {


                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }


    private void savePicture(){
        // On API 33 and up the check is skipped and the capture runs at once; below that
        // WRITE_EXTERNAL_STORAGE must already be granted.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU||ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mainLL.setDrawingCacheEnabled(true);
            mainLL.buildDrawingCache();
            bitmap = mainLL.getDrawingCache();
            // The current time, formatted with DATE_TIME_EN, is passed as the picture name.
            String date = UtilDate.formatDateToString(new Date(), UtilDate.DATE_TIME_EN);
            saveBitmap(bitmap, date);

        } else {
            /**
             * 没有存储权限时申请权限
             */
            List<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Read and write are requested together under request code 100; this call saves
            // nothing, so the save has to be started again once permission is given.
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[permissions.size()]), 100);

        }
    }

    /**
     * A null bitmap, as when the drawing cache could not be built, returns without saving or
     * showing the toast.
     */
    public void saveBitmap(Bitmap bitmap, String bitName) {
        if (bitmap == null) return;
        SaveImageUtil.saveBitmapToAlbum(context, bitmap);



        Toast.makeText(this, "图片已经保存到相册", Toast.LENGTH_LONG).show();
    }

}
