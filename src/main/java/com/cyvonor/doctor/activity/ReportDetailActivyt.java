/*
 * Shows one patient report sent to the logged-in doctor and lets the doctor accept or reject it.
 * The report arrives as the serializable "reportLog" extra along with its list "position", and
 * initView fills the ViewInject-bound views. The attached picture comes from the in-memory
 * ImageCache, else from a file under picDir, else from the network on FixedThreadPool. Background
 * work and the confirm reply post to the shared handler, where what 1 shows a loaded picture, 2
 * returns the position with RESULT_OK and closes, and 3 toasts an error text. Accepting or
 * rejecting needs a dialog confirmation and then posts the report id, doctor account and status 1
 * or 2.
 */
package com.cyvonor.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.ReportToDoctorBean;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 病人报道明细页面
 */
public class ReportDetailActivyt extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private SharedPreferences sharedata;
    private String accountNo;
    /**
     * Screen width in pixels, read in onCreate and used to size the picture thumbnails.
     */
    private int width;
    @ViewInject(id = R.id.tv_report_name)
    private TextView fullNameTV;
    @ViewInject(id = R.id.tv_report_mobile)
    private TextView mobileTV;
    @ViewInject(id = R.id.tv_report_visitDate)
    private TextView tvReportVisitDate;
    @ViewInject(id = R.id.tv_report_diagnosis)
    private TextView memoTV;
    @ViewInject(id = R.id.et_report_content)
    private TextView tvReportContent;
    /**
     * The click attribute makes the ViewInject binding route taps on this view to click(View).
     */
    @ViewInject(click = "click", id = R.id.add_iv)
    private ImageView addIV;
    @ViewInject(click = "click", id = R.id.btn_confirm_report)
    private Button btnConfirm;
    @ViewInject(click = "click", id = R.id.btn_reject_report)
    private Button btnReject;
    /**
     * Copied from the report in initView and sent to the server when the doctor confirms the
     * dialog.
     */
    private int reportId;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    private String picDir;
    /**
     * 接收网络请求结果
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                // msg.obj is the relative picture path passed by loadPic, not a full URL.
                case 1:

                    String picStr = (String) msg.obj;
                    //只有请求回来的图片是相同的路径的时候才设置头像
                    if (TextUtils.equals(picStr, reportToDoctor.getPicUrl())) {
                        showPic(picStr, addIV);
                    }
                    break;
                case 2:
                    Intent intent = new Intent();
                    // position is -1 when the caller did not pass one.
                    intent.putExtra("position", position);
                    setResult(RESULT_OK, intent);
                    ReportDetailActivyt.this.finish();
                    break;
                case 3:
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        Toast.makeText(ReportDetailActivyt.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    private int position;
    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;
    private ReportToDoctorBean.Reports report;
    private ReportToDoctorBean.ReportToDoctor reportToDoctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        width = getResources().getDisplayMetrics().widthPixels;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // The save directory is created before picDir is resolved; each picture is stored at
        // picDir plus its relative URL.
        FileUtil.createSaveDir();
        picDir = MyApplication.getInstance().getFileFolder("/.anan");
        init();
    }

    /**
     * 初始化界面
     */
    private void init() {
        initData();
        initView();
    }

    private void initView() {
        // Without a "reportLog" extra every view keeps its layout default and reportToDoctor stays
        // null.
        if (report != null) {
            reportToDoctor = report.getReportToDoctor();
            reportId = reportToDoctor.getReportId();
            fullNameTV.setText(reportToDoctor.getFullName());
            mobileTV.setText(reportToDoctor.getMobile());
            tvReportVisitDate.setText(reportToDoctor.getVisitDate());
            memoTV.setText(reportToDoctor.getDiagnosis());
            tvReportContent.setText(reportToDoctor.getContent());
            String picUrl = reportToDoctor.getPicUrl();
            if (!TextUtils.isEmpty(picUrl)) {
                // The tag holds the local file path, which click later passes to the preview
                // screen.
                addIV.setTag(picDir + picUrl);
                showPic(picUrl, addIV);
            }
        }
    }

    /**
     * 控制显示头像图标
     *
     * @param accountIcon
     * @param accountIconImageView
     */
    public void showPic(String accountIcon, ImageView accountIconImageView) {
        if (accountIcon != null && !accountIcon.equals("")) {
            //如果内存中已经缓存了图标则读出，如果没有缓存图标，则新建一个线程去下载显示，并缓存
            if (ImageCache.getInstance().getBitmap("https://image.medapp.example" + accountIcon) != null) {
                accountIconImageView.setVisibility(View.VISIBLE);
                accountIconImageView.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.medapp.example" + accountIcon));
            } else {
                loadPic("https://image.medapp.example" + accountIcon, accountIcon, false);
            }
        } else {
            // A null or empty path hides the image view.
            accountIconImageView.setVisibility(View.GONE);
        }
    }

    /**
     * 根据路径，从网络或是本地加载图片
     *
     * @param picUrl         网络地址
     * @param relativeUrl    相对地址
     * @param isCircleBitmap 是否裁剪为圆形图片
     */
    public void loadPic(final String picUrl, final String relativeUrl, final boolean isCircleBitmap) {
        //本地路径但文件名相同
        final String localpath = picDir + relativeUrl;
        final File file = new File(localpath);
        //如果图片文件已经存在则不下载
        if (file.exists()) {  //如果该文件已经存在，则不下载
            Log.e("==getBitmapFromUrl==", "从本地获取图片");
            // A circular request decodes the whole file; otherwise the file is decoded for about
            // width / 5 and then cropped to a centred square no larger than width / 6, so with
            // width 1080 a decoded 300x240 bitmap becomes a 180x180 thumbnail.
            if (isCircleBitmap) {
                Bitmap bitmap = BitmapUtil.getBitmap(localpath);
                if (bitmap != null) {
                    //保存图片到缓存
                    ImageCache.getInstance().save(picUrl, bitmap);
                    //发送消息记录指定的图标已经下载好了
                    handler.obtainMessage(1, relativeUrl).sendToTarget();
                }
            } else {
                Bitmap bitmap = BitmapUtil.decodeWantedBitmap(localpath, width / 5, width / 5);
                if (bitmap != null) {
                    int length = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    length = length > width / 6 ? width / 6 : length;
                    Bitmap wantedBitmap = ThumbnailUtils.extractThumbnail(bitmap, length, length);
                    //保存图片到缓存
                    ImageCache.getInstance().save(picUrl, wantedBitmap);
                    //发送消息记录指定的图标已经下载好了
                    handler.obtainMessage(1, relativeUrl).sendToTarget();
                }
            }

        } else { //如果该文件不存在，则进行下载
            // Only the first request for a URL starts a download; repeat requests return at once
            // and rely on that thread's what-1 post.
            if (!ImageCache.getInstance().isDownloading(picUrl)) { // 如果此url没有在下载队列中，则放入下载队列，并启动下载线程
                ImageCache.getInstance().addDownloadingUrl(picUrl);
                Log.e("ImageCache.getInstance()添加下载url", picUrl);
                // The Thread is only used as a Runnable; the pool calls its run method.
                FixedThreadPool.getInstance().getFixedThreadPool().execute(new Thread() {
                    @Override
                    public void run() {
                        try {
                            InputStream is = new URL(picUrl).openStream();
                            Log.e("执行图片下载", picUrl);
                            Bitmap bitmap = null;
                            // The circular path reads the whole stream into a bitmap, clips it to
                            // a square of at most 7 * width / 65 (140 px when width is 1300),
                            // draws a circle and uses SRC_IN so only pixels inside it stay, and
                            // later saves that bitmap as PNG.
                            if (isCircleBitmap) {
                                Bitmap bitmap1_ = BitmapFactory.decodeStream(is);
                                is.close();
                                int length_ = Math.min(bitmap1_.getHeight(), bitmap1_.getWidth());
                                int side_ = length_ > 7 * width / 65 ? 7 * width / 65 : length_;
                                bitmap = Bitmap.createBitmap(side_, side_, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                final Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                canvas.drawCircle(side_ / 2, side_ / 2, side_ / 2, paint);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                Rect wantedRect_ = new Rect(0, 0, side_, side_);
                                canvas.drawBitmap(bitmap1_, new Rect(0, 0, length_, length_), wantedRect_, paint);
                                //保存图片到缓存
                                ImageCache.getInstance().save(picUrl, bitmap);
                            }
                            try {
                                //保存图片到本地
                                file.createNewFile();
                                FileOutputStream fos = new FileOutputStream(file);
                                // 把数据存入路径+文件名
                                if (!isCircleBitmap) {
                                    byte[] data = new byte[1024];
                                    int bytesRead = 0;
                                    while ((bytesRead = is.read(data, 0, 1024)) > 0) {
                                        fos.write(data, 0, bytesRead);
                                    }
                                    is.close();
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                }
                                fos.flush();
                                fos.close();
                                Log.e("图片下载线程" + picUrl, "完成");
                                //发送消息记录指定的图标已经下载好了
                                handler.obtainMessage(1, relativeUrl).sendToTarget();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException ex) {
                            //如果文件下载出问题，记录下载失败
                            file.delete();
                            ImageCache.getInstance().recordDownloadFailure(picUrl);
                            ex.printStackTrace();
                        }
                        super.run();
                    }
                });
            }
        }
    }

    private void initData() {
        report = (ReportToDoctorBean.Reports) getIntent().getSerializableExtra("reportLog");
        position = getIntent().getIntExtra("position", -1);
    }


    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.add_iv:
                // The tag is set only when the report had a picture, so tapping an empty image
                // opens nothing.
                String url = (String) addIV.getTag();
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(this, PicturePreviewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("isDemo", "N");
                    startActivity(intent);
                }
                break;
            case R.id.btn_confirm_report:
                dialogShow("您确认同意该患者的报道吗?", true);
                break;
            case R.id.btn_reject_report:
                dialogShow("您确认拒绝该患者的报道吗?", false);
                break;
        }
    }

    /**
     * 弹出确认框
     *
     * @param confirm 同意还是拒绝
     */
    private void dialogShow(String msg, boolean confirm) {
        // Cancel just dismisses; confirm sends the decision captured in the confirm flag for the
        // current reportId.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (confirm) {
                    confirmReport(reportId, true);
                } else {
                    confirmReport(reportId, false);
                }
            }
        });
        builder.show();
    }

    /**
     * 向服务器提交接口确认，拒绝信息
     *
     * @param reportId 记录id
     * @param confirm  确认还是拒绝
     */
    private void confirmReport(int reportId, boolean confirm) {
        // Without a network nothing is sent; the loading overlay is hidden and a toast is shown.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            Toast.makeText(this, "网络出现异常", Toast.LENGTH_SHORT).show();
            rlLoading.setVisibility(View.GONE);
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("reportId", "" + reportId);
        map.put("doctorAccountNo", accountNo);
        // Status 1 means accepted and 2 means rejected.
        map.put("reportStatus", confirm ? "1" : "2");
        WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
        // The reply goes to onSuccess or onFailure with this URL as requestUrl, which both of them
        // compare against.
        webRequestUtils.asynPost("https://m.medapp.example/gateway/confirmReportToDoctor.action", map, this);
    }

    @Override
    public void onSuccess(String requestUrl, String response) {
        // The callback is shared, so only replies from the confirm URL are handled. Only an ACK
        // reply returns the position and closes the screen; another shows its errorMsg.
        if (TextUtils.equals(requestUrl, "https://m.medapp.example/gateway/confirmReportToDoctor.action")) {
            rlLoading.setVisibility(View.GONE);
            Log.e("报到结果", response);
            // Gson returns null for an empty response, which falls to the error branch.
            ReportToDoctorBean result = new Gson().fromJson(response, ReportToDoctorBean.class);
            if (result != null && TextUtils.equals(result.getErrorCode(), "ACK")) {
                handler.sendEmptyMessage(2);
            } else {
                // A null errorMsg reaches case 3, which then shows no toast.
                handler.obtainMessage(3, result == null ? null : result.getErrorMsg()).sendToTarget();
            }
        }

    }

    @Override
    public void onFailure(String url) {
        // A failed confirm request only hides the loading overlay and leaves the screen open.
        if (TextUtils.equals(url, "https://m.medapp.example/gateway/confirmReportToDoctor.action")) {
            rlLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoading(long total, long current) {

    }
}
