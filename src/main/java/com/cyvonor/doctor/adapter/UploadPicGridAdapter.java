/*
 * A grid adapter for picking and uploading images. Each entry is a string: "" hides the cell,
 * "add" shows the add button, and any other value is a picture path loaded by Glide, with a delete
 * icon. styleVal chooses one of three layouts, and only style 0 wires up the picture and add
 * clicks. Those clicks first check permissions and post 301 if one is missing. Otherwise "add"
 * opens a multi-photo picker capped at maxSelectNum, whose result is posted as 10001 with
 * "selectedPics", and a picture posts 8 with "currentPath". Delete posts 6 with "delPic", and the
 * owner updates the list.
 */
package com.cyvonor.doctor.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.cyvonor.doctor.activity.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadPicGridAdapter extends BaseAdapter {
    private List<String> mData;
    private Context context;
    private Handler handler;
    private int screenWidth;
    private int styleVal;
    private int maxSelectNum;

    @Override
    public int getCount() {
        // mData must not be null; its size is the number of cells, including any "add" and ""
        // entries.
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across changes to the list.
        return position;
    }

    public UploadPicGridAdapter(Context context, Handler handler, List<String> data, int screenWidth, int styleVal, int maxSelectNum) {
        mData = data;
        this.context = context;
        this.handler = handler;
        this.screenWidth = screenWidth;
        this.styleVal = styleVal;
        this.maxSelectNum = maxSelectNum;
    }

    @Override
    public View getView(final int currentPosition, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View curView = convertView;
        // The path is captured as final so the click listeners below act on the entry bound at
        // this moment.
        final String currentPath = mData.get(currentPosition);
        if (convertView == null) {
            holder = new ViewHolder();
            // styleVal 0 and 3 have their own layouts, and every other value uses the v2 layout. A
            // recycled view keeps the layout it was first inflated with.
            if (this.styleVal == 0) {
                curView = View.inflate(parent.getContext(), R.layout.adapter_upload_pic_item, null);
            } else if (this.styleVal == 3) {
                curView = View.inflate(parent.getContext(), R.layout.adapter_upload_pic_item_v3, null);
            } else {
                curView = View.inflate(parent.getContext(), R.layout.adapter_upload_pic_item_v2, null);
            }
            holder.rlUploadPic = curView.findViewById(R.id.rl_upload_pic);
            holder.ivUploadPic = curView.findViewById(R.id.iv_icon);
            holder.ivUploadOpt = curView.findViewById(R.id.iv_upload);
            holder.ivDel = curView.findViewById(R.id.iv_del);
            curView.setTag(holder);
        } else {
            holder = (ViewHolder) curView.getTag();
        }

        String path = mData.get(currentPosition);

        // An empty entry hides the whole picture container and the delete icon, leaving a blank
        // slot.
        if (path.equals("")) {
            holder.rlUploadPic.setVisibility(View.GONE);
            holder.ivDel.setVisibility(View.GONE);
        } else if (path.equals("add")) {
            holder.rlUploadPic.setVisibility(View.VISIBLE);
            holder.ivDel.setVisibility(View.GONE);
            holder.ivUploadPic.setVisibility(View.GONE);
            holder.ivUploadOpt.setVisibility(View.VISIBLE);
        } else {
            holder.rlUploadPic.setVisibility(View.VISIBLE);
            holder.ivDel.setVisibility(View.VISIBLE);
            holder.ivUploadPic.setVisibility(View.VISIBLE);
            holder.ivUploadOpt.setVisibility(View.GONE);
            // The picture is loaded from the path with a quarter-size preview first, and caching
            // covers both the source and the resized result.
            Glide.with(context).load(currentPath).thumbnail(0.25f).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivUploadPic);
        }
        if (this.styleVal == 0) {
            holder.ivUploadPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(currentPath, currentPosition + "");
                    // On Android 13 (TIRAMISU) and above only CAMERA is checked. Below that,
                    // camera, read storage and write storage must all be granted. Otherwise
                    // message 301 is sent and nothing else happens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            handler.sendEmptyMessage(301);
                            return;
                        }
                    } else {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            handler.sendEmptyMessage(301);
                            return;
                        }
                    }

                    // "add" opens the picker. A real path asks the owner to show it through
                    // message 8. An empty entry does nothing.
                    if (currentPath.equals("add")) {
                        PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(context);
                        pictureSelectorUtils.showMultiplePhotoPicker(maxSelectNum, new MeOnResultCallbackListener());
                    } else if (!currentPath.equals("")) {
                        Message message = handler.obtainMessage(8);
                        message.getData().putString("currentPath", currentPath);
                        handler.sendMessage(message);
                    }
                }
            });

            holder.ivUploadOpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(currentPath, currentPosition + "");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            handler.sendEmptyMessage(301);
                            return;
                        }
                    } else {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            handler.sendEmptyMessage(301);
                            return;
                        }
                    }

                    // The upload button reacts only to "add", with the same permission gate as the
                    // picture.
                    if (currentPath.equals("add")) {
                        PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(context);
                        pictureSelectorUtils.showMultiplePhotoPicker(maxSelectNum, new MeOnResultCallbackListener());
                    }
                }
            });
        }

        holder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(currentPath, currentPosition + "del");
                // Delete is ignored for the "" and "add" entries, so only real picture paths are
                // reported.
                if (!currentPath.equals("") && !currentPath.equals("add")) {
                    Message message = handler.obtainMessage(6);
                    message.getData().putString("delPic", currentPath);
                    handler.sendMessage(message);
                }
            }
        });

        return curView;
    }

    static class ViewHolder {
        ImageView ivUploadPic;
        ImageView ivUploadOpt;
        ImageView ivDel;
        RelativeLayout rlUploadPic;
    }

    /**
     * Picks a power-of-two sample size, then decodes the file at that size. Returns null if
     * decoding fails or throws.
     */
    public Bitmap createBitmap(String picfileName) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options op1 = new BitmapFactory.Options();
            int widthFactor = 1;
            // The first pass reads only the image bounds, without allocating pixels.
            op1.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picfileName, op1);
            int w1 = op1.outWidth;
            int h1 = op1.outHeight;
            while (true) {
                // The factor doubles while both scaled sides stay above a third of the screen
                // width. For screenWidth 1080 the limit is 360. A 4000x3000 image goes 1, 2, 4, 8,
                // then stops at 16, because 4000/16 = 250 is not above 360, so it decodes at about
                // 250x187.
                if (w1/widthFactor > screenWidth/3 && h1/widthFactor > screenWidth/3) {
                    widthFactor *= 2;
                } else {
                    break;
                }
            }

            BitmapFactory.Options op2 = new BitmapFactory.Options();
            //设置缩放的比例
            op2.inSampleSize = widthFactor;
            //开始压缩图片，注意此时已经把options.inJustDecodeBounds 设回false了
            op2.inJustDecodeBounds = false;
            op2.outWidth = 0;
            op2.outHeight = 0;
            bitmap = BitmapFactory.decodeFile(picfileName, op2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Turns the picker's result into a list of real file paths and hands it to the owner's
     * Handler.
     */
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(java.util.ArrayList<LocalMedia> result) {
            ArrayList<String> localMediaList = new ArrayList<String>();
            for (LocalMedia localMedia : result) {
                localMediaList.add(localMedia.getRealPath());
            }

            // Message 10001 carries the chosen paths under "selectedPics". An empty pick sends an
            // empty list.
            Message message = handler.obtainMessage(10001);
            message.getData().putStringArrayList("selectedPics", localMediaList);
            handler.sendMessage(message);
        }
        @Override
        public void onCancel() {

        }
    }
}
