/*
 * Backs a ViewPager that shows one zoomable PhotoView for each image address in the given list.
 * instantiateItem builds each page on demand: it rewrites the address through
 * MyApplication.parseAnanUrl and has Glide load it with full disk caching. destroyItem removes the
 * page from the pager again.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvonor.application.MyApplication;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageFileUtil;
import com.cyvonor.util.UtilString;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class PicViewPagerAdapter extends PagerAdapter {

    /**
     * Held by reference, so getCount follows the size of the caller's list.
     */
    List<String> imgs;// 图片的地址信息集合
    List<View> views;
    Context mContext;
    ImageFileUtil fileUtils = null;
    Handler handler;
    private String cacheFolder;

    public PicViewPagerAdapter(Context mContext, List<String> list,
                               String folder,
                               Handler handler) {
        this.mContext = mContext;
        imgs = list;
        views = new ArrayList<View>();
        fileUtils = new ImageFileUtil(mContext);
        this.handler = handler;
        // A blank folder name falls back to "other" before it is stored.
        if (UtilString.isBlank(folder)) {
            folder = "other";
        }
        this.cacheFolder = folder;

        Log.e("下载图片", "cacheFolder3==" + folder);
    }

    @Override
    public int getCount() {
        return imgs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        // The PhotoView serves as both the page view and the key object, which is why
        // isViewFromObject compares them by identity.
        final PhotoView img = new PhotoView(container.getContext());
        try {
            final String url = imgs.get(position);
            String parseAnanUrl = MyApplication.getInstance().parseAnanUrl(url);
            Glide.with(mContext)
                    .load(parseAnanUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(img);
            img.enable();
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            // If a step in the try fails, the view is still returned, even when it was never added
            // to the container.
            e.printStackTrace();
        }
        return img;
    }

    private Bitmap getThumb(Bitmap bm) {
        // Scales the given bitmap against the full screen width and height through
        // BitmapUtil.getBitmap.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;// 获取分辨率高度
        int screenWidth = dm.widthPixels;// 获取分辨率宽度
        return BitmapUtil.getBitmap(bm, screenWidth, screenHeight);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
