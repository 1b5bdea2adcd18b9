/*
 * Previews the image file named by the path extra and returns that path, with the state of the
 * original-size checkbox, when the send view is tapped. showImage reads the image bounds first,
 * picks a power-of-two sample size for the screen, decodes and scales the image, applies the EXIF
 * rotation and labels the checkbox with the file size. Sending goes through MyHandler, which lets
 * the reply wait while the file is still empty.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.tsz.afinal.annotation.view.ViewInject;

public class ImagePreviewActivity extends BaseActivity{
    @ViewInject(id = R.id.image, click = "click")
    private ImageView imageView;
    /**
     * Found by id in onCreate rather than injected; sendFile reads its checked state as isOri.
     */
    private CheckBox isOri;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView goBackIV;
    @ViewInject(id = R.id.tv_edit_bank, click = "click")
    private TextView sendTV;
    private String path;
    private MyHandler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        handler	 = new MyHandler(this);
        path = getIntent().getStringExtra("path");
        isOri = findViewById(R.id.isOri);
        showImage();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_edit_bank:
                File f = new File(path);
                // An existing non-empty file is returned at once; otherwise a loading dialog shows
                // and the result is sent two seconds later whether or not the file has filled.
                if (f.exists() && f.length()>0) {
                    handler.sendEmptyMessage(1);
                }else{
                    showLoadingDialog("图片处理中");
                    handler.sendEmptyMessageDelayed(1, 2*1000);
                }
                break;
        }
    }
    private void sendFile(){
        Intent intent = new Intent();
        intent.putExtra("path", path);
        intent.putExtra("isOri", isOri.isChecked());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showImage() {
        if (path.equals(""))
            return;
        File file = new File(path);
        if (!file.exists()) {
            finish();
            return;
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, op);
        // Finishes only when the file is empty and its bounds could not be read; a zero-length
        // file with readable bounds is still shown.
        if (file.length() == 0 && op.outWidth == 0) {
            finish();
            return;
        }
        long size = file.length();
        // For a zero-length file, the size shown on the checkbox is estimated from the pixel
        // dimensions instead.
        if (size == 0) {
            size = (op.outWidth * op.outHeight / 3);
        }
        int height = op.outHeight;
        int width = op.outWidth;
        int showHeight;
        int showWidth;
        // The longer side is fitted to the matching display side and the other follows the aspect
        // ratio. Example: a 4000x3000 image on a 1080-wide display gives 1080x810.
        if (width > height) {
            showWidth = this.getWindowManager().getDefaultDisplay().getWidth();
            showHeight = (showWidth * height) / width;
        } else {
            showHeight = this.getWindowManager().getDefaultDisplay().getHeight();
            showWidth = (width * showHeight) / height;
        }
        // Doubles the sample size while half the image, divided by it, still exceeds both targets.
        // Example: 4000x3000 to 1080x810 starts from 2000x1500; 1500>810 and 2000>1080 make s 2,
        // then 750<810 stops, so s is 2.
        int s = 1;
        if (height > showHeight || width > showWidth) {
            int SizeH = height / 2;
            int SizeW = width / 2;

            while ((SizeH / s) > showHeight && (SizeW / s) > showWidth) {
                s *= 2;
            }
        }
        isOri.setText(getString(R.string.chat_image_preview_ori) + "(" + getFileSize(size) + ")");
        float x;
        float y;
        try {
            op.inSampleSize = s;
            op.inJustDecodeBounds = false;
            // Scale factors from the sampled size to the target size; in the example both are
            // 1080/2000 = 810/1500 = 0.54.
            x = (float) showWidth / (width / s);
            y = (float) showHeight / (height / s);
            Matrix matrix = new Matrix();
            matrix.postScale(x, y);
            bitmap = BitmapFactory.decodeFile(path, op);
            ExifInterface exif = new ExifInterface(path);
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (ori) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            // The scale and EXIF rotation are applied in one step. A mirrored orientation is left
            // as decoded.
            Bitmap rotaBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(rotaBitmap);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.chat_image_preview_load_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Integer division truncates: 1536 bytes gives 1K and 5,000,000 bytes gives 4M.
     */
    private String getFileSize(long size) {
        StringBuilder sb = new StringBuilder();
        if (size < 1024) {
            sb.append(size).append("B");
        } else if (size < 1024 * 1024) {
            sb.append(size / 1024).append("K");
        } else {
            sb.append(size / 1024 / 1024).append("M");
        }
        return sb.toString();
    }

    /**
     * Weakly holds the activity so a delayed send does not keep it alive; the message is dropped
     * if the activity is gone.
     */
    static class MyHandler extends Handler {
        WeakReference<ImagePreviewActivity> mActivity;

        MyHandler(ImagePreviewActivity activity) {
            mActivity = new WeakReference<ImagePreviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ImagePreviewActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Message 1 serves both the immediate and the delayed send.
                    theActivity.hideLoadingDialog();
                    theActivity.sendFile();
                    break;
            }
        }
    }
}
