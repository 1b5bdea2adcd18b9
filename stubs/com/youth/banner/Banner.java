// Stand-in for the Banner library (com.youth.banner, 1.x API): pages of images (loaded through Glide) with a
// "n/N" indicator unless style 0; optional auto-play; a tap on a page reports its position.
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

public class Banner extends FrameLayout {
    public interface OnBannerClickListener {
        void OnBannerClick(View view, int position);
    }

    private static final long AUTO_PLAY_DELAY_MS = 3000;

    private final ViewPager pager;
    private final TextView indicator;
    private Object[] images = new Object[0];
    private int bannerStyle = 1;
    private int indicatorGravity;
    private String subFolder;
    private boolean autoPlay;
    private OnBannerClickListener clickListener;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (autoPlay && images.length > 1) {
                // After the last page this jumps straight back to the first page, whereas the
                // library's banner keeps scrolling forward in an endless loop.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % images.length);
                postDelayed(this, AUTO_PLAY_DELAY_MS);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        addView(indicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
    }

    public void setBannerStyle(int style) {
        bannerStyle = style;
        showIndicator();
    }

    /** Kept only; the indicator sits at the bottom centre. */
    public void setIndicatorGravity(int gravity) {
        indicatorGravity = gravity;
    }

    /** Kept only; the stand-in caches no downloaded images. */
    public void setSubFolder(String folder) {
        subFolder = folder;
    }

    public void isAutoPlay(boolean play) {
        autoPlay = play;
        removeCallbacks(nextPage);
        if (play) {
            postDelayed(nextPage, AUTO_PLAY_DELAY_MS);
        }
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        clickListener = listener;
    }

    public void setImages(Object[] imageUrls) {
        images = imageUrls == null ? new Object[0] : imageUrls;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(getContext());
                page.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(getContext()).load(images[position]).into(page);
                page.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.OnBannerClick(v, position);
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        showIndicator();
    }

    private void showIndicator() {
        indicator.setVisibility(bannerStyle == 0 || images.length == 0 ? GONE : VISIBLE);
        indicator.setText((pager.getCurrentItem() + 1) + "/" + images.length);
    }
}
