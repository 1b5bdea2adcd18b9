/*
 * Shows the chat images passed in through the intent as a swipeable pager, with a page counter in
 * the title and a per-image date as the subtitle. The doctor can delete the visible image,
 * download it again, save it to the gallery, or open the patient's picture list. The delete
 * request and the file lookup for saving run on their own threads and report back through
 * MyHandler message codes, and the handler then updates the screen. The list imgUrls backs every
 * adapter built here, and picUrl carries the image being deleted from delPic to
 * afterDeleteImgSuccess.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyViewPager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**聊天图片多图预览界面
 */
public class PictureMultiPreviewActivity extends BaseActivity {
    /**
     * Not injected like the fields below; it is assigned with findViewById in onCreate.
     */
    MyViewPager viewPager;
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.tv_subtitle)
    private TextView subTitleTV;
    @ViewInject(click = "click", id = R.id.tv_del)
    private TextView delTV;
    @ViewInject(click = "click", id = R.id.rl_refresh)
    private RelativeLayout reloadPicRL;
    @ViewInject(click = "click", id = R.id.rl_download)
    private RelativeLayout downloadRL;
    @ViewInject(click = "click", id = R.id.rl_gallary)
    private RelativeLayout gallaryRL;

    /**
     * Created in onCreate, so its messages are handled on the thread that created the activity.
     * Worker threads and the adapter post results to it.
     */
    private PictureMultiPreviewActivity.MyHandler handler;
    /**
     * Backs each PicViewPagerAdapter created here. onCreate replaces it with the intent list, and
     * after that it is only cleared and refilled in place, so an adapter built over it sees the
     * edits.
     */
    private List<String> imgUrls = new ArrayList<String>();
    /**
     * Used only as a substring to find the page to open first, so a partial path can match a full
     * URL.
     */
    private String currentUrl;
    private PicViewPagerAdapter picAdapter;
    private SharedPreferences sharedata;//声明共享文件
    private Context ctx;
    private String toAccountNo;
    private String fromAccountNo;
    private Doctor doctor;  //医生对象
    private String publishDate;
    /**
     * Matched to imgUrls by index and gives the subtitle date for each page.
     */
    private List<String> picDates=new ArrayList<>();

    private String cacheFolder = "";    //好友的聊天图片缓存目录
    private ImageDownLoader mImageDownLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_multi_preview);
        ctx = this;
        mImageDownLoader = new ImageDownLoader(ctx);

        handler = new PictureMultiPreviewActivity.MyHandler(this);
        // toAccountNo is the logged-in account, or an empty string when none is stored. That value
        // also forms the key of the cached doctor JSON below.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        toAccountNo = sharedata.getString("loginname", "");

        String doctorJsonStr = sharedata.getString("doctor" + toAccountNo,
                "");
        if (!doctorJsonStr.equals("")) {
            Gson gson = new Gson();
            // On malformed JSON, doctor stays null, and the check below then hides the delete
            // button.
            try {
                doctor = gson.fromJson(doctorJsonStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // The patient account. When it is blank, both the delete button and the gallery entry are
        // hidden.
        fromAccountNo = getIntent().getStringExtra("patientAccountNo");
        currentUrl = getIntent().getStringExtra("currentUrl");
        // Replaced with an empty string so the jump-to-image check below can skip it with isBlank.
        if (currentUrl == null) {
            currentUrl = "";
        }
        ImageView backImg = findViewById(R.id.toback);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = findViewById(R.id.vp_pics);
        cacheFolder = getIntent().getStringExtra("cacheFolder");
        if (UtilString.isBlank(cacheFolder)) {
            cacheFolder = "";
        }
        // 仅允许删除聊天记录的医生显示删除按钮
        if (doctor == null || doctor.getDeleteRecord() == null
                || doctor.getDeleteRecord().intValue() != 1) {
            delTV.setVisibility(View.GONE);
        }

        if (UtilString.isBlank(fromAccountNo)) {
            delTV.setVisibility(View.GONE);
        }

        // Returns null when the extra is absent, hence the empty list that follows.
        imgUrls = getIntent().getStringArrayListExtra("imgUrls");
        if (imgUrls == null) {
            imgUrls = new ArrayList<String>();
        }
        // With a single image no counter is shown, e.g. one image gives the plain title and three
        // give (1/3).
        if (imgUrls != null && imgUrls.size() > 1) {
            titleTV.setText("图片预览(1/" + imgUrls.size() + ")");
        } else {
            titleTV.setText("图片预览");
        }

        publishDate=getIntent().getStringExtra("publishDate");
        initSubTitle(publishDate);

        picDates=getIntent().getStringArrayListExtra("picDates");
        if (picDates == null) {
            picDates = new ArrayList<String>();
        }

        if (UtilString.isBlank(fromAccountNo)) {
            gallaryRL.setVisibility(View.GONE);
        } else {
            gallaryRL.setVisibility(View.VISIBLE);
        }

        // The handler is passed to the adapter so its pages can post messages, such as code 9999,
        // back to this activity.
        picAdapter = new PicViewPagerAdapter(ctx, imgUrls, cacheFolder,
                handler);
        viewPager.setAdapter(picAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The position is zero-based, so the second page of five shows (2/5).
                if (imgUrls != null && imgUrls.size() > 0) {
                    titleTV.setText("图片预览(" + (position + 1) + "/" + imgUrls.size()
                            + ")");
                } else {
                    titleTV.setText("图片预览");
                }
                // If picDates is shorter than imgUrls, the exception is swallowed and the previous
                // page's date stays in the subtitle.
                try{
                    publishDate=picDates.get(position);
                }catch (Exception e){

                }

                initSubTitle(publishDate);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens the pager on the first image whose URL contains currentUrl, e.g. "abc.jpg" found
        // at index 3 of 6 gives (4/6). Index 0 is excluded because the pager already starts there.
        if (imgUrls != null && imgUrls.size() > 0
                && !UtilString.isBlank(currentUrl)) {
            for (int i = 0; i < imgUrls.size(); i++) {
                String currentUrlStr = imgUrls.get(i);
                if (currentUrlStr.indexOf(currentUrl) >= 0 && i > 0) {
                    viewPager.setCurrentItem(i);
                    titleTV.setText("图片预览(" + (i + 1) + "/" + imgUrls.size()
                            + ")");
                    picAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * A blank date hides the subtitle view entirely instead of showing empty text.
     */
    private void initSubTitle(String publishDate){
        if(UtilString.isNotBlank(publishDate)){
            subTitleTV.setText(publishDate);
            subTitleTV.setVisibility(View.VISIBLE);
        }else{
            subTitleTV.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity in
     * memory. After the activity is gone, each message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PictureMultiPreviewActivity> mActivity;

        MyHandler(PictureMultiPreviewActivity activity) {
            mActivity = new WeakReference<PictureMultiPreviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PictureMultiPreviewActivity activity = mActivity.get();
            if (activity != null) {
                // The loading dialog is closed for every message code before dispatch, including
                // codes that open no dialog.
                activity.hideLoadingDialog();
            }
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1: // 聊天图片列表获取成功
                    activity.afterLoadImgSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 2: // 请求失败
                    activity.showDownloadError(msg.getData().getString(
                            "errorMsg"));
                    break;
                case 3: // 图片重新下载完成
                    activity.refreshViewPager();
                    break;
                case 10: // 删除请求返回
                    activity.afterDeleteImgSuccess(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                // Redraws the pages from the current list without building a new adapter.
                case 9999:
                    activity.refreshPicAdapter();
                    break;
                case 30: // 为保存而下载的图片已完成
                    activity.savePicToAlbum();
                    break;
                case 31: // 已取得图片本地路径
                    activity.afterGetPicLocalPath(msg.getData().getString(
                            "filePath"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the handler after savePicToAlbum's thread. If Glide's file is missing or cannot be
     * decoded, it falls back to the image downloader's cache or to a fresh download.
     */
    private void afterGetPicLocalPath(String path) {
        try {
            if (UtilString.isNotBlank(path)) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    SystemUtils.saveImageToGallery(ctx, bitmap);
                } else {
                    downloadAndSavePic();
                }
            } else {
                downloadAndSavePic();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "download" action only reads the downloader's cache file. A cache miss starts a forced
     * download, and its completion sends code 30, which runs savePicToAlbum again.
     */
    private void downloadAndSavePic() {
        try {
            Bitmap bitmap = getBitmapByUrl("download");
            if (bitmap == null) {
                getBitmapByUrl("refreshForDownload");
            } else {
                SystemUtils.saveImageToGallery(ctx, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshPicAdapter() {
        picAdapter.notifyDataSetChanged();
    }

    /**
     * setAdapter resets the pager to page 0, so the current page is saved first and restored
     * afterwards. The new adapter loads the pages again from the refreshed cache.
     */
    private void refreshViewPager() {
        hideLoadingDialog();
        int currentItem = viewPager.getCurrentItem();
        picAdapter = new PicViewPagerAdapter(ctx, imgUrls, cacheFolder,
                handler);
        viewPager.setAdapter(picAdapter);
        viewPager.setCurrentItem(currentItem);
        picAdapter.notifyDataSetChanged();
        // 添加广播 刷新
        Intent intent = new Intent();
        intent.setAction("action.chatpic.refresh");
        // Tells other screens listening for this action that a chat picture was downloaded again.
        sendBroadcast(intent);
    }

    // 删除聊天图片
    private class delImgChatRecorsThread extends Thread {
        @Override
        public void run() {
            super.run();
            String errorMsg = "";
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", toAccountNo);
                params.put("patientAccountNo", fromAccountNo);
                params.put("picUrl", picUrl);
                String resultJsonStr = WebRequestUtils
                        .getInstance(PictureMultiPreviewActivity.this.getApplicationContext())
                        .synPost(
                                "https://m.clinic.example/gateway/delDoctorPatientChatPic.action",
                                params);
                if (resultJsonStr != null) {
                    Message message = handler.obtainMessage(10);
                    Bundle bundle = message.getData();
                    bundle.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                    return;
                } else {
                    errorMsg = "更新失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            Message message = handler
                    .obtainMessage(2);
            Bundle bundle = message.getData();
            bundle.putString("errorMsg", errorMsg);
            handler.sendMessage(message);
        }
    }

    // 获取聊天图片
    private class getImgChatRecorsThread extends Thread {
        @Override
        public void run() {
            super.run();
            String errorMsg = "";
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", fromAccountNo);
                params.put("toAccountNo", toAccountNo);
                String resultJsonStr = WebRequestUtils
                        .getInstance(PictureMultiPreviewActivity.this.getApplicationContext())
                        .synPost(
                                "https://m.clinic.example/gateway/getImgChatRecords.action",
                                params);
                if (resultJsonStr != null) {
                    Message message = handler.obtainMessage(1);
                    Bundle bundle = message.getData();
                    bundle.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                    return;
                } else {
                    errorMsg = "更新失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            Message message = handler
                    .obtainMessage(2);
            Bundle bundle = message.getData();
            bundle.putString("errorMsg", errorMsg);
            handler.sendMessage(message);
        }
    }

    /**
     * Set by delPic to the URL of the visible page. It is read by the delete thread and by
     * afterDeleteImgSuccess, which clears it after an ACK.
     */
    private String picUrl;

    /**
     * On "ACK", it keeps every URL except picUrl and picks the page to show. Deleting one of the
     * last two images moves to old size minus 2. Any other index stays in place and so shows the
     * next image. For example, with 5 images, deleting index 4 or 3 shows (4/4), and deleting
     * index 1 shows (2/4).
     */
    private void afterDeleteImgSuccess(String resultJsonStr) {
        String errorMsg = "";
        List<String> imgUrls2 = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            // A missing errorCode or errorMsg key throws, which turns the toast into the generic
            // delete failure text.
            String errorCode = json.getString("errorCode");
            errorMsg = json.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                int needAddPosition = -1;
                for (int i = 0; i < imgUrls.size(); i++) {
                    String item = imgUrls.get(i);
                    if (!item.equals(picUrl)) {
                        imgUrls2.add(item);
                    } else {
                        try {
                            if (i >= imgUrls.size() - 2) {
                                needAddPosition = imgUrls.size() - 2;
                                if (needAddPosition < 0) {
                                    needAddPosition = 0;
                                }
                            } else {
                                needAddPosition = i;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                picUrl = "";
                // Refilled in place rather than replaced, so other code that holds imgUrls keeps
                // the same list object.
                imgUrls.clear();
                imgUrls.addAll(imgUrls2);
                picAdapter = new PicViewPagerAdapter(ctx, imgUrls, cacheFolder,
                        handler);
                viewPager.setAdapter(picAdapter);
                if (needAddPosition >= 0) {
                    viewPager.setCurrentItem(needAddPosition);
                    titleTV.setText("图片预览(" + (needAddPosition + 1) + "/"
                            + imgUrls.size() + ")");
                } else {
                    if (imgUrls.size() > 0) {
                        titleTV.setText("图片预览(1/" + imgUrls.size() + ")");
                    } else {
                        titleTV.setText("图片预览");
                    }
                }
                picAdapter.notifyDataSetChanged();

                // 添加广播 刷新
                Intent intent = new Intent();
                // Lets the chat screen reload its records after the deletion.
                intent.setAction("action.refresh.chat.records");
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "删除失败，请稍后重试";
        }
        // The toast always appears and shows the server's errorMsg, whether the delete succeeded
        // or failed.
        showDownloadError(errorMsg);
    }

    /**
     * Clears the list before parsing, so a bad reply or a non-ACK code leaves the pager empty and
     * the title becomes the plain one. The start page is the first picture whose smallUrl is
     * contained in currentUrl.
     */
    private void afterLoadImgSuccess(String resultJsonStr) {
        imgUrls.clear();
        int currentPosition = -1;
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (errorCode.equals("ACK")) {
                JSONArray picArray = json.getJSONArray("pics");
                if (picArray != null && picArray.length() > 0) {
                    for (int i = 0; i < picArray.length(); i++) {
                        JSONObject picObj = picArray.getJSONObject(i);
                        String picUrl = picObj.getString("originalPicUrl");
                        if (!UtilString.isBlank(picUrl)) {
                            imgUrls.add(picUrl);
                            if (currentPosition == -1
                                    && !UtilString.isBlank(currentUrl)) {
                                String smallUrl = picObj.getString("smallUrl");
                                if (currentUrl.indexOf(smallUrl) >= 0) {
                                    currentPosition = i;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Setting the same adapter again makes the pager drop its pages and rebuild them from the
        // refilled list.
        viewPager.setAdapter(picAdapter);
        if (currentPosition >= 0) {
            viewPager.setCurrentItem(currentPosition);
            titleTV.setText("图片预览(" + (currentPosition + 1) + "/"
                    + imgUrls.size() + ")");
        } else {
            if (imgUrls.size() > 0) {
                titleTV.setText("图片预览(1/" + imgUrls.size() + ")");
            } else {
                titleTV.setText("图片预览");
            }
        }
        picAdapter.notifyDataSetChanged();
    }

    /**
     * Used for every toast here, including network errors and delete results.
     */
    private void showDownloadError(String errorMsg) {
        Toast.makeText(PictureMultiPreviewActivity.this, errorMsg, Toast.LENGTH_SHORT)
                .show();
    }

    private int degree = 0;

    /**
     * Bound by the click attribute of the ViewInject annotations. Exceptions from delete and
     * refresh are only logged, for example when the list is empty and there is no current item.
     */
    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.tv_del:
                try {
                    delPic();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rl_refresh:
                try {
                    getBitmapByUrl("refresh");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rl_gallary:
                intent = new Intent();
                intent.setClass(ctx,
                        DoctorPatientPicturesActivity.class);
                intent.putExtra("patientAccountNo", fromAccountNo);
                ctx.startActivity(intent);
                break;
            case R.id.rl_download:
                // Saving starts with a Glide file lookup. The downloader cache and a fresh
                // download are only tried if that gives no usable file.
                savePicToAlbum();
                break;
            default:
                break;
        }
    }

    /**
     * Blocks a new thread on Glide's future for an original-size file, with DATA caching so the
     * source bytes are stored on disk. It always sends code 31. The path is empty when the fetch
     * fails or the list has no current item.
     */
    private void savePicToAlbum() {
        new Thread(() -> {
            String filePath = "";
            try {
                int currentItem = viewPager.getCurrentItem();
                String url = imgUrls.get(currentItem);
                // The stored URL is first resolved by the application object before Glide loads
                // it.
                url = MyApplication.getInstance().parseAnanUrl(url);
                RequestOptions options = new RequestOptions()
                        .override(Target.SIZE_ORIGINAL)
                        .diskCacheStrategy(DiskCacheStrategy.DATA); //设置缓存
                File file = Glide.with(ctx)
                        .asFile()
                        .load(url)
                        .apply(options)
                        .submit()
                        .get();
                if (file != null && file.exists()) {
                    filePath = file.getAbsolutePath();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            Message message = handler.obtainMessage(31);
            Bundle bundle = message.getData();
            bundle.putString("filePath", filePath);
            handler.sendMessage(message);
        }).start();
    }
    /**
     * The URL is captured before the thread starts, so the request targets the page shown at the
     * time of the tap. An empty list throws here, and click catches it.
     */
    private void delPic() {
        int currentItem = viewPager.getCurrentItem();
        picUrl = imgUrls.get(currentItem);
        showLoadingDialog();
        new delImgChatRecorsThread().start();
    }

    /**
     * Gets the visible image as a bitmap. The result depends on the action: "refresh" and
     * "refreshForDownload" delete the cached file, start a new download and return null, while any
     * other action returns the cached or local bitmap, or null.
     */
    private Bitmap getBitmapByUrl(String action) {
        Bitmap bitmap = null;

        int currentItem = viewPager.getCurrentItem();
        String itemUrl = imgUrls.get(currentItem);
        boolean isLocal = false;
        // A path is treated as local only when it contains "storage" and the file exists.
        // Otherwise it is handled as a server path.
        if (itemUrl != null && itemUrl.indexOf("storage") >= 0) {
            try {
                File file = new File(itemUrl);
                if (file.exists()) {
                    isLocal = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isLocal) {
            bitmap = BitmapFactory.decodeFile(itemUrl);
        } else {
            // 非本地文件，补全地址后从缓存读取或重新下载
            if (itemUrl.indexOf("http") < 0) {
                // Relative paths are prefixed with the image host so that the cache name and the
                // download use a full URL.
                itemUrl = "https://image.clinic.example" + itemUrl;
            }
            // The cache file name keeps only word characters, e.g. a path ending "/img/a-1.jpg"
            // contributes "imga1jpg".
            String filename = itemUrl.replaceAll("[^\\w]", "");
            if (action.equals("refresh")
                    || action.equals("refreshForDownload")) {
                showLoadingDialog("图片下载中");
                ImageDownLoader.getInstance(ctx).removeBitmapCacheFromFile(
                        filename, cacheFolder);
                ImageDownLoader.getInstance(ctx).addDownloadingUrl(itemUrl);
                ImageDownLoader.getInstance(ctx).downloadImage(itemUrl,
                        cacheFolder, null,
                        new ImageDownLoader.onImageLoaderListener() {
                            @Override
                            public void onImageLoader(Bitmap bitmap, String url) {
                                // The forced save path goes to code 30 to retry saving, and a
                                // plain refresh goes to code 3 to rebuild the pager.
                                if (action.equals("refreshForDownload")) {
                                    handler.sendEmptyMessage(30);
                                } else {
                                    handler.sendEmptyMessage(3);
                                }
                            }
                        });
            } else {
                bitmap = ImageDownLoader.getInstance(ctx)
                        .getBitmapFromFile(filename, cacheFolder);
            }
        }

        return bitmap;
    }
}
