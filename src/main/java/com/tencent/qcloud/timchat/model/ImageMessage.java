/*
 * Wraps an IM image message and renders it in a chat bubble. Rendering prefers an image URL stored
 * under "imageUrl" in the message's cloud custom data JSON, loaded through parseAnanUrl. Without
 * one, it falls back to the SDK image element, using the local file if it exists and otherwise the
 * first image's URL. The bubble holds a RelativeLayout tagged with the stripped server URL, so the
 * chat page can find it and refresh it. Tapping the image downloads the first image to the cache,
 * unless it is already there, and opens ImageViewActivity.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.ImageViewActivity;
import com.cyvonor.util.UtilString;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.FileUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * 图片消息
 */
public class ImageMessage extends Message {

    public ImageMessage(V2TIMMessage message) {
        this.message = message;
    }

    /**
     * @param path  图片路径
     * @param isOri 是否发送原图（本地消息总是原图）
     */
    public ImageMessage(String path, boolean isOri) {
        message = V2TIMManager.getMessageManager().createImageMessage(path);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler handler) {
        clearView(viewHolder);
        String imageUrl = getServerUrl();
        // 以服务器图片地址（去掉非字母数字）作为tag，聊天页按tag找到图片区域再刷新
        RelativeLayout imageRL = new RelativeLayout(context);
        // Example: "img/1-2.png" becomes "img12png", with underscores kept because \w includes
        // them; an empty URL gives an empty tag.
        imageRL.setTag(imageUrl.replaceAll("[^\\w]", ""));
        getBubbleView(viewHolder).addView(imageRL);
        if (UtilString.isNotBlank(imageUrl)) {
            showServerImgUrl(imageUrl, imageRL, context);
        } else {
            showSDKImgUrl(message.getImageElem(), imageRL, context);
        }
        showStatus(viewHolder);
    }

    /**
     * Returns the imageUrl string from the custom JSON, or an empty string when the data is blank,
     * cannot be parsed or lacks the key; parse errors are logged, not thrown.
     */
    private String getServerUrl() {
        String cloudCustomData = message.getCloudCustomData();
        if (UtilString.isNotBlank(cloudCustomData)) {
            try {
                JSONObject jo = new JSONObject(cloudCustomData);
                if (jo.has("imageUrl")) {
                    return jo.getString("imageUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private ImageView imageViewIn(RelativeLayout imageRL, final Context context) {
        // Reuses an ImageView already in first position, so loading into the same container again
        // replaces the picture instead of stacking another view.
        if (imageRL.getChildCount() > 0 && imageRL.getChildAt(0) instanceof ImageView) {
            return (ImageView) imageRL.getChildAt(0);
        }
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // Caps both sides at 400 pixels, and adjustViewBounds keeps the aspect ratio when the
        // image is scaled down.
        imageView.setMaxWidth(400);
        imageView.setMaxHeight(400);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this message, so the full-screen view always shows this
                // message's first image.
                navToImageView(context);
            }
        });
        imageRL.addView(imageView);
        return imageView;
    }

    /**
     * 点击图片全屏查看：原图先存到缓存目录（ImageViewActivity 按文件名读缓存目录）
     */
    private void navToImageView(final Context context) {
        V2TIMImageElem imageElem = message.getImageElem();
        // Tapping does nothing when the message has no image element or an empty image list.
        if (imageElem == null || imageElem.getImageList().size() == 0) {
            return;
        }
        V2TIMImageElem.V2TIMImage image = imageElem.getImageList().get(0);
        final Intent intent = new Intent(context, ImageViewActivity.class);
        // Only the UUID is passed as the file name, and it matches the cache file name used for
        // the download below.
        intent.putExtra("filename", image.getUUID());
        final String path = FileUtil.getCacheFilePath(image.getUUID());
        // An earlier download is reused without fetching again.
        if (new File(path).exists()) {
            context.startActivity(intent);
            return;
        }
        image.downloadImage(path, new V2TIMDownloadCallback() {
            @Override
            public void onProgress(V2TIMElem.V2ProgressInfo progressInfo) {
            }

            @Override
            public void onSuccess() {
                // The activity starts only after the download finishes, so the file is in place
                // when it opens; a failure only shows a toast.
                context.startActivity(intent);
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(MyApplication.getContext(), "图片下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示服务器上的图片
     */
    public void showServerImgUrl(String imageUrl, RelativeLayout imageRL, Context context) {
        if (imageRL == null || UtilString.isBlank(imageUrl)) {
            return;
        }
        // Server paths go through parseAnanUrl and are trimmed before Glide loads them.
        String url = MyApplication.getInstance().parseAnanUrl(imageUrl).trim();
        Glide.with(context).load(url).into(imageViewIn(imageRL, context));
    }

    /**
     * 显示IM消息里的图片（本地文件优先）
     */
    public void showSDKImgUrl(V2TIMImageElem imageElem, RelativeLayout imageRL, Context context) {
        if (imageRL == null || imageElem == null) {
            return;
        }
        String path = imageElem.getPath();
        // A local file at the element's path is preferred; otherwise the first image-list entry
        // loads from its URL, and an empty list leaves the container blank.
        if (path != null && new File(path).exists()) {
            Glide.with(context).load(path).into(imageViewIn(imageRL, context));
        } else if (imageElem.getImageList().size() > 0) {
            Glide.with(context).load(imageElem.getImageList().get(0).getUrl()).into(imageViewIn(imageRL, context));
        }
    }

    @Override
    public String getSummary() {
        return "[图片]";
    }

    /**
     * 保存原图到缓存目录
     */
    @Override
    public void save() {
        V2TIMImageElem imageElem = message.getImageElem();
        if (imageElem == null || imageElem.getImageList().size() == 0) {
            return;
        }
        V2TIMImageElem.V2TIMImage image = imageElem.getImageList().get(0);
        // Saved with a ".jpg" suffix, unlike the viewer's cache file, which uses the bare UUID, so
        // the two downloads land at different paths.
        final String path = FileUtil.getCacheFilePath(image.getUUID() + ".jpg");
        image.downloadImage(path, new V2TIMDownloadCallback() {
            @Override
            public void onProgress(V2TIMElem.V2ProgressInfo progressInfo) {
            }

            @Override
            public void onSuccess() {
                Toast.makeText(MyApplication.getContext(), "图片已保存：" + path, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(MyApplication.getContext(), "保存失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
