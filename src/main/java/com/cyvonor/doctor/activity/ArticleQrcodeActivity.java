/*
 * Shows a title and a QR code image built from the "title" and "shareUrl" intent extras. onCreate
 * reads the extras and calls initView, which fills the name label and calls createQrcode to draw
 * the code into the card image. MyHandler can repeat initView (message 2) or show an error toast
 * (message 3) on the main thread.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.QrcodeUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.StatusBarUtil;

import java.lang.ref.WeakReference;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 二维码
 */
public class ArticleQrcodeActivity extends BaseActivity {
    private Context context;
    private SharedPreferences sharedata;
    private MyHandler handler;
    private String doctorAccountNo;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;

    @ViewInject(id = R.id.tv_doctor_name)
    private TextView tvDoctorName;
    @ViewInject(id = R.id.img_business_card)
    private ImageView ivBusinessCard;

    private Bitmap bmp;

    private String title;
    private String shareUrl;
    private String picUrl;
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so BaseActivity sees it while it sets up the window; the
        // translucent status bar is then applied here.
        initTopStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this);  // 沉浸式状态栏

        setContentView(R.layout.activity_article_qrcode);

        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        // Both extras may be absent; a null title is shown as empty text.
        title = getIntent().getStringExtra("title");
        shareUrl = getIntent().getStringExtra("shareUrl");

        initView();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void initView() {

        // Also called again by message 2, which rebuilds the QR code from the current shareUrl.
        tvDoctorName.setText(title == null ? "" : title);

        createQrcode();
    }

    private void createQrcode() {
        try {
            String url = shareUrl;

            // 160 dp is converted to pixels, so the code keeps the same physical size on every
            // screen density, for example 480 px at density 3.0.
            int width = ScreenUtil.dip2px(context, 160);
            int height = ScreenUtil.dip2px(context, 160);

            // Encodes shareUrl as UTF-8 in black on white; the other two string arguments are
            // passed through to QrcodeUtils as given.
            Bitmap qrcode = QrcodeUtils.createQRCodeBitmap(url, width, height, "UTF-8", "H",
                    "1", Color.BLACK, Color.WHITE);
            // A null result leaves the image view unchanged, and any exception is only logged, so
            // the screen still opens without a code.
            if (qrcode != null) {
                ivBusinessCard.setImageBitmap(qrcode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * handler
     */
    static class MyHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity alive; they are dropped
         * once it is collected.
         */
        WeakReference<ArticleQrcodeActivity> mActivity;

        MyHandler(ArticleQrcodeActivity activity) {
            mActivity = new WeakReference<ArticleQrcodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArticleQrcodeActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 3:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    activity.initView();
                    break;
            }

        }

    }

}
