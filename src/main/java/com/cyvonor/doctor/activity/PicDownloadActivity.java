/*
 * Shows one picture and lets the user save it to the phone's album. Glide loads the picture from a
 * server path passed in the "picUrl" extra. Clicks on the injected views go to click(), while the
 * interface method onClick is empty. Saving takes the bitmap currently shown in the image view. If
 * no bitmap drawable has been shown, nothing is saved and no toast appears.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qcloud.timchat.utils.SaveImageUtil;

import java.lang.ref.WeakReference;
import java.util.Date;

import net.tsz.afinal.annotation.view.ViewInject;

public class  PicDownloadActivity extends BaseActivity implements
        View.OnClickListener {

    private Context context;
    private SharedPreferences sharedata;
    private String accountNo;
    private ImageDownLoader mImageDownLoader;
    /**
     * The ViewInject click attribute routes taps on these views to click(View).
     */
    @ViewInject(click = "click",id = R.id.toback)
    private TitleImageView backIV;
    @ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;
    @ViewInject(click = "click",id = R.id.tv_mini_code)
    private TextView miniCodeTV;
    @ViewInject(click = "click",id = R.id.imageView49)
    private ImageView downloadIV;

    @ViewInject(id = R.id.imageView50)
    private ImageView picIV;
    private Bitmap bitmap;
    private String picUrl;
    private String name;


    private DialogSelect existDialog;
    private MyHandler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_download);
        context=this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        handler = new MyHandler(this);
        mImageDownLoader=new ImageDownLoader(context);
        picUrl = getIntent().getStringExtra("picUrl");
        name = getIntent().getStringExtra("name");
        refreshDoctorIcon();
    }
    @Override
    public void onClick(View v) {

    }
    public void click(View v) {
        switch (v.getId()){
            case R.id.toback:
                finish();
                break;
            case R.id.imageView49:
                savePicture();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        // A dialog that is still showing is dismissed before the activity is destroyed.
        if(existDialog!=null)
            existDialog.dismiss();

        super.onDestroy();
    }

    private void refreshDoctorIcon() {
        // picUrl is appended to the host exactly as given. A missing extra is concatenated as the
        // text "null".
        String url = "https://m.doctorapp.example" + picUrl;
        // Glide caches the download on disk. If loading fails, the nopic_default3x drawable is
        // shown instead.
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.nopic_default3x)
                .into(picIV);
    }
    private void savePicture(){
        // Builds a name from the current time in the DATE_TIME_EN format.
        String path = UtilDate.formatDateToString(new Date(), UtilDate.DATE_TIME_EN);
        // If the view is not showing a BitmapDrawable, the field keeps its previous value, which
        // starts as null.
        if (picIV.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) picIV.getDrawable()).getBitmap();
        }
        saveBitmap(bitmap, path);
    }
    //保存图片到相册
    public void saveBitmap(Bitmap bitmap, final String fileName) {
        //图片不存在  return
        if (bitmap == null) {
            return;
        }
        // Saving is handed to SaveImageUtil, and the toast follows the call without checking any
        // outcome.
        SaveImageUtil.saveBitmapToAlbum(context, bitmap);
        Toast.makeText(this, "图片已经保存到相册", Toast.LENGTH_LONG).show();
    }


    /**
     * Weakly references the activity and drops messages once it has been collected. Message 1
     * shows a success toast.
     */
    static class MyHandler extends Handler {
        WeakReference<PicDownloadActivity> mActivity;
        MyHandler(PicDownloadActivity activity) {
            mActivity = new WeakReference<PicDownloadActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final PicDownloadActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast
                            .LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
