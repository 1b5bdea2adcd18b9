/*
 * Static helpers that convert between dp and pixels, build styled TextView, ImageView and layout
 * containers in code, wrap a list of tags into rows, read screen, status bar and navigation bar
 * sizes, reset font scale and density, place phone calls, normalize phone numbers and hash strings
 * with MD5. Nothing is instantiated. The only shared state is appScreenHeight, which nothing here
 * assigns and which getNavigationBarHeightV2 reads, so it must be set before that call. Many
 * methods cast the Context to Activity, which throws ClassCastException for any other Context
 * unless a surrounding catch absorbs it. Several size lookups use reflection and fall back to 0 or
 * -1 when it fails.
 */
package com.cyvonor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.view.MyFlowLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ScreenUtil {
    /**
     * Pixel height of the app area. It stays 0 until other code assigns it, and
     * getNavigationBarHeightV2 uses it to trim the navigation bar height.
     */
    public static int appScreenHeight;    // APP界面高度

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // 如果为空，则返回原dp
        if (context == null) return (int) dpValue;
        // 获取当前手机的像素密度（1个dp对应几个px，比如 2.0 等）
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer. For
        // example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28px. With a null context the
        // dp value is only truncated.
        return (int) (dpValue * scale + 0.5f); // 四舍五入取整
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        // 如果为空，则返回原px
        if (context == null) return (int) pxValue;
        // 获取当前手机的像素密度
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 28px at density 2.75 gives 10.18 + 0.5, truncated
        // to 10dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Gives the ListView a fixed height equal to all rows plus dividers, so its height covers
     * every row at once. The view must already have LayoutParams, because getLayoutParams is
     * written to without a null check.
     */
    public static void setListViewHeight(ListView mListView) {
        ListAdapter listAdapter = mListView.getAdapter();
        // 如果没有设置数据适配器，则ListView没有子项，返回
        if (listAdapter == null) return;

        int totalHeight = 0;
        // 循环累加列表项的高度
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // A null convertView asks the adapter for a new row view for each position. measure(0,
            // 0) passes MeasureSpec UNSPECIFIED on both axes, so each row reports its natural size
            // with no width limit.
            View listItem = listAdapter.getView(i, null, mListView);
            // 测量并主动调用子项的onMeasure方法进行尺寸测量
            listItem.measure(0, 0);
            // measureHeight为测量后的高度值
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // Adds one divider between each pair of rows, so n rows have n-1 dividers. For example, 3
        // rows of 100px with a 2px divider give 304px, and no rows give 0px.
        params.height = totalHeight + (mListView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度，listAdapter.getCount()-1为分隔符的个数
        mListView.setLayoutParams(params);
    }
    /**
     * Same calculation for PullToRefreshListView. The adapter and divider height come from its
     * inner ListView via getRefreshableView, while the computed height is applied to the outer
     * pull-to-refresh view itself.
     */
    public static void setListViewHeight(PullToRefreshListView mListView) {
        ListAdapter listAdapter = mListView.getRefreshableView().getAdapter();
        if (listAdapter == null) return;

        int totalHeight = 0;
        // 循环累加列表项的高度
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, mListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = totalHeight + (mListView.getRefreshableView().getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        mListView.setLayoutParams(params);
    }
    /**
     * Default chip: 12-point text, the orange style and wrap-content size.
     */
    public static TextView createTextView(Context context, String txt) {
        return createTextView(context, txt, 12, "orange");
    }
    /**
     * Width and height of 0 select the last branch below, so both sides wrap their content.
     */
    public static TextView createTextView(Context context, String txt, int textSize, String border) {
        return createTextView(context, txt, textSize, border, 0, 0);
    }
    /**
     * Builds a centered, styled chip whose width and height are in pixels: a positive value fixes
     * that side and 0 wraps it. Any other mix falls to the last branch and wraps both sides; for
     * example, width 200 with height -1 gives WRAP_CONTENT for both.
     */
    public static TextView createTextView(Context context, String txt, int textSize, String border, int width, int height) {
        LinearLayout.LayoutParams params = null;
        if (width > 0 && height > 0) {  //指定宽、高数值
            params = new LinearLayout.LayoutParams(width, height);
        } else if (width > 0 && height == 0) {  //指定宽数值、高度自动
            params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else if (width == 0 && height > 0) {  //宽度自动、指定高数值
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        } else {  //全部自动
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        TextView view = null;
        view = new TextView(context);
        view.setLayoutParams(params);
        // border selects a text color and background drawable from four names. Any other value
        // leaves the TextView defaults, and a null border throws NullPointerException.
        if (border.equals("orange")) {
            view.setTextColor(context.getResources().getColor(R.color.orange_light2));
            view.setBackground(context.getResources().getDrawable(R.drawable.button_orange_light_border_white_bg_corner20));
        } else if (border.equals("blue")) {
            view.setTextColor(context.getResources().getColor(R.color.green_default));
            view.setBackground(context.getResources().getDrawable(R.drawable.button_blue_light_border_white_bg_corner20));
        } else if (border.equals("gray")) {
            view.setTextColor(context.getResources().getColor(R.color.gray4));
            view.setBackground(context.getResources().getDrawable(R.drawable.button_gray_light_border_white_bg_corner20));
        } else if (border.equals("black")) {
            view.setTextColor(context.getResources().getColor(R.color.c7));
            view.setBackground(context.getResources().getDrawable(R.drawable.button_black_light_border_white_bg_corner20));
        }
        view.setGravity(Gravity.CENTER);
        view.setLineSpacing((float) 1.5, (float) 1.5);
        // The unit is typographic points (COMPLEX_UNIT_PT), not sp, so the default 12 means 12pt.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        // Margins and padding are raw pixels, not dp. Only a size of exactly 12 gets the small
        // set; every other size gets the large one. The margins are written into the params object
        // already passed to the view.
        if (textSize == 12) {
            params.setMargins(0, 0, 10, 10);
            view.setPadding(20, 8, 20, 8);
        } else {
            params.setMargins(0, 0, 30, 30);
            view.setPadding(35, 15, 35, 15);
        }
        view.setText(txt);
        return view;
    }

    /**
     * Full-width, wrap-height MyFlowLayout with a white background and dp margins of 12, 10, 25
     * and 0 (left, top, right, bottom). The two alignment rules only take effect inside a
     * RelativeLayout parent.
     */
    public static MyFlowLayout createMyFlowLayout(Context context) {
        MyFlowLayout flowLayout = new MyFlowLayout(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dip2px(context, 12), dip2px(context, 10), dip2px(context, 25), dip2px(context, 0));
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        flowLayout.setLayoutParams(p);
        flowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        return flowLayout;
    }
    /**
     * Same as createMyFlowLayout, but the caller gives the four margins in dp and dip2px converts
     * them.
     */
    public static MyFlowLayout createMyFlowLayoutV2(Context context, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        MyFlowLayout flowLayout = new MyFlowLayout(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(dip2px(context, leftMargin), dip2px(context, topMargin), dip2px(context, rightMargin), dip2px(context, bottomMargin));
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        flowLayout.setLayoutParams(p);
        flowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        return flowLayout;
    }

    /**
     * Wrap-width, match-height container with a 10px raw bottom margin. The FrameLayout and
     * RelativeLayout builders below do the same with their own params type.
     */
    public static LinearLayout createLinearLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(params);
        return layout;
    }
    public static FrameLayout createFrameLayout(Context context) {
        FrameLayout layout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(params);
        return layout;
    }
    public static RelativeLayout createRelativeLayout(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(params);
        return layout;
    }
    /**
     * Square image 60dp on each side.
     */
    public static ImageView createImageView(Context context, String url) {
        return createImageView(context, url, 60);
    }
    public static ImageView createImageView(Context context, String url, float size) {
        return createImageViewV2(context, url, size);
    }
    /**
     * Square ImageView, size dp on each side, with a right margin of 10 raw pixels but a bottom
     * margin of 10dp converted through dip2px.
     */
    public static ImageView initImageView(Context context, float size) {
        LinearLayout.LayoutParams params = null;
        ImageView view = null;
        view = new ImageView(context);
        int len = dip2px(context, size);
        int bottomMargin = dip2px(context, 10);
        params = new LinearLayout.LayoutParams(len, len);
        params.setMargins(0, 0, 10, bottomMargin);
        view.setLayoutParams(params);
        return view;
    }
    public static ImageView createImageViewV2(Context context, String url, float size) {
        ImageView view = initImageView(context, size);
        // Any url that contains "http" nowhere is first passed to
        // MyApplication.getInstance().parseAnanUrl. A null url throws NullPointerException here.
        String urlFull = (url.indexOf("http") < 0 ? MyApplication.getInstance().parseAnanUrl(url) : url);
        // Glide loads asynchronously, so the view is returned before the image arrives. Until then
        // it shows the icon_man placeholder, then a quarter-size thumbnail. DiskCacheStrategy.ALL
        // caches both the source and the transformed data on disk.
        Glide.with(context).load(urlFull).thumbnail(0.25f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_man).into(view);
        return view;
    }
    /**
     * Shows a ready bitmap scaled to fit and centered, using wrap-content params of the
     * RelativeLayout type.
     */
    public static ImageView createImageView(Context context, Bitmap bitmap) {
        RelativeLayout.LayoutParams params = null;
        ImageView view = null;
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); // 图片填充到imageview里面，中心对齐
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setImageBitmap(bitmap);
        return view;
    }
    /**
     * 将标签集合按行渲染显示到相应父容器
     *
     * @param ctx       上下文(用于获取设备物理信息、解析布局资源等操作)
     * @param viewGroup 父容器
     * @param datas     标签文本集
     * @param symbol    标签文本前缀
     * @return 视图集
     */
    public static List<TextView> drawTextViewToLinearLayout(Context ctx, ViewGroup viewGroup, List<String> datas, String symbol) {
        List<TextView> tvList = new ArrayList<TextView>();
        // Any exception, including a ClassCastException when ctx is not an Activity, is logged by
        // the catch below. The views built so far are then returned, and rows already added to
        // viewGroup stay there.
        try {
            // Measured sizes are 0 until viewGroup has gone through a measure pass, which is when
            // the fallbacks below take over.
            int frameWidth = viewGroup.getMeasuredWidth(); //框架宽度
            int frameHeight = viewGroup.getMeasuredHeight(); //框架高度
            if (frameWidth == 0) {  //未取到宽度时，取默认宽度
                WindowManager wm = ((Activity) ctx).getWindowManager();
                DisplayMetrics outMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(outMetrics);
                frameWidth = outMetrics.widthPixels - 60;  //默认宽度：屏幕宽度减60
            }
            if (frameHeight == 0) { //未取到高度时，默认高度
                frameHeight = 50;
            }

            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater(); //布局解析器
            Paint p = new Paint();  //文本绘画笔
            TextView tv = (TextView) inflater.inflate(R.layout.activity_text, null);  //文本框。解析布局文件中的指定文本框View
            // Each tag's width is estimated as its Paint-measured text width plus this left and
            // right compound padding. The Paint uses the template TextView's text size, so the
            // estimate matches the inflated tags.
            int px = tv.getCompoundPaddingLeft() + tv.getCompoundPaddingRight();  //文本框内边距(左右两边的内边距之和)
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  //文本框布局参数(宽和高都为自动)
            lp.setMargins(0, 0, 0, 0);
            p.setTextSize(tv.getTextSize());  //采用文本框默认的文本大小

            //初始化第一个创建的标签线性布局
            LinearLayout lLayout = new LinearLayout(ctx);
            // The first row is attached before any tag is placed, so an empty datas list still
            // adds one empty row to viewGroup.
            lLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lLayout.setOrientation(LinearLayout.HORIZONTAL);
            viewGroup.addView(lLayout);  //加入到主框架

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  //容器布局参数
            lp2.setMargins(0, 0, 0, 0);
            int lp2Height = 0;
            // top is 25dp in pixels. It is the fixed height of every row after the first (lpx) and
            // the step by which lp2Height grows for each row.
            int top = DisplayUtil.dip2px(ctx, 25);
            LinearLayout.LayoutParams lpx = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, top); //自定义布局参数
            int currentScreenWidth = frameWidth;  //当前剩余屏幕宽度
            if (symbol == null) {
                symbol = "";
            }
            // Example with frameWidth 300 and three tags each measuring 120. Tag 1 fits (300 >
            // 120, leaving 180) and tag 2 fits (180 > 120, leaving 60). Tag 3 fails 60 > 120, so
            // it starts a new row and the remainder becomes 300 - 120 = 180. The test is strict,
            // so a tag exactly as wide as the space left also wraps. A tag wider than the frame
            // gets a row of its own, and the negative remainder makes the next tag wrap too.
            for (int i = 0; i < datas.size(); i++) {
                String tag = symbol + datas.get(i);
                float measureWidth = p.measureText(tag) + px;

                tv = (TextView) inflater.inflate(R.layout.activity_text, null);  //再次解析布局文件，并赋值以创建新文本框
                tv.setText(tag);
                // The view tag holds the raw text without symbol, so callers can read the original
                // value back from each returned view.
                tv.setTag(datas.get(i));
                if (i == 0) {  //初始创建
                    // lp2Height starts at one row height and grows by one row per wrap; for
                    // example, with top = 70px, three rows give 210px.
                    lp2Height = (int) (top + 0.5f);  //累加子项视图高度，前提是子项高一样
                }
                if (currentScreenWidth > measureWidth) { //屏幕显示范围内
                    lLayout.addView(tv);  //绘制标签到指定容器内
                } else {
                    lLayout = new LinearLayout(ctx);  //另起行
                    lLayout.setLayoutParams(lpx);
                    lLayout.setOrientation(LinearLayout.HORIZONTAL);
                    lLayout.addView(tv);  //新容器内添加第一个标签
                    viewGroup.addView(lLayout);
                    lp2Height += (int) (top + 0.5f);  //累加子项视图高度，前提是子项高一样
                    currentScreenWidth = frameWidth;
                }
                //计算出当前屏幕剩余范围
                currentScreenWidth = (int) (currentScreenWidth - measureWidth + 0.5f);
                // Once the estimated rows reach the frame height, viewGroup gets MATCH_PARENT
                // width and WRAP_CONTENT height so it can grow with its rows. This replaces its
                // previous LayoutParams.
                if (lp2Height >= frameHeight) {  //子项视图累加高度大于等于框架高度，则重置框架高度(即每行的高度相加累加)
                    viewGroup.setLayoutParams(lp2);
                }
                // The returned list keeps the input order of datas, one TextView per entry.
                tvList.add(tv);
            }
        } catch (Exception ex) {
            Log.e("异常", "_draw: ", ex);
        }
        return tvList;
    }
    /**
     * 判断手机是否为多卡模式
     */
    public static boolean isMultiSim(Context context) {
        // True only on API 23 and above, with both CALL_PHONE and READ_PHONE_STATE granted and at
        // least two call-capable phone accounts. Every other case, including a null
        // TelecomManager, gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (manager != null
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && manager.getCallCapablePhoneAccounts().size() >= 2) {  //多卡模式
                return true;
            }
        }
        return false;
    }
    /**
     * 双卡拨打电话
     *
     * @param phone 当前所使用的手机号
     * @param num   要拨打的手机号
     */
    public static void call(Context context, String phone, String num) {
        // The account-choosing path runs only on API 23 and above, with a non-blank phone and both
        // permissions granted. Otherwise the plain ACTION_CALL at the end is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !UtilString.isBlank(phone)
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {   //双卡拨打电话，android 6.0 以上
                TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                if (manager != null) {
                    PhoneAccountHandle defHandle = null;
                    List<PhoneAccountHandle> handleList = manager.getCallCapablePhoneAccounts();
                    // Picks the first account whose line number contains phone as a substring,
                    // skipping accounts with a blank number. If none match, defHandle stays null
                    // and the call goes out with a null account extra.
                    for (PhoneAccountHandle handle : handleList) {
                        String number = manager.getLine1Number(handle);
                        if (UtilString.isBlank(number)) {
                            continue;
                        }
                        if (number.indexOf(phone) >= 0) {
                            defHandle = handle;
                            break;
                        }
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:" + num);
                    intent.setData(data);
                    // This key is the value of TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, which
                    // tells the call which phone account to use.
                    intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", defHandle);
                    context.startActivity(intent);
                    // Returning here skips the plain call. A null TelecomManager, or an exception
                    // anywhere in the try including from this startActivity, falls through to the
                    // plain call instead.
                    return;
                }
            } catch (Exception ex) {
                // 双卡电话拨打失败时，采用单卡拨打
            }
        }
        //单卡拨打电话
        Intent intent = new Intent();
        // This startActivity is outside any try, so its exceptions propagate to the caller.
        intent.setAction(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + num);
        intent.setData(data);
        context.startActivity(intent);
    }
    //填充手机号
    public static String formatPhoneNum(String pnum) {
        // Null becomes "". Example: "+86 138-0000-0000" loses "+86" but keeps its leading space,
        // so the "86" check does not match. Blanks and dashes are then removed, giving
        // "13800000000".
        if (pnum == null) return "";
        String p = "";
        if (pnum.startsWith("+86")) {
            p = pnum.substring(3);  //去掉 +86
        } else {
            p = pnum;
        }
        if (p.startsWith("86")) p = p.substring(2);   //去掉 86
        p = removeAllBlank(p); //去掉所有空格
        p = p.replaceAll(" ", "");  //去掉所有空格

        p = p.replaceAll("-", "");  //去掉所有横杠
        p = p.replaceAll("\\(", "");  //去掉所有左括号
        p = p.replaceAll("\\)", "");  //去掉所有右括号
        return p;
    }

    //去掉字符串中的所有空格，包括：全角、半角、換行、製表符
    public static String removeAllBlank(String str) {
        String after = "";
        // Null and "" both give "". Otherwise every ideographic space (U+3000) and every character
        // matched by \s, such as spaces, tabs and line breaks, is removed.
        if (str != null && !"".equals(str)) {
            // 所有有空格的地方都用这个可以除去
            after = str.replaceAll("[\u3000\\s]*", "");
        }
        return after;
    }
    /**
     * 修改状态栏背景色
     */
    public static void setStatusBar(Activity activity, int color) {
        // Does nothing below API 23. Otherwise the window draws its own status bar in color, and
        // isLightColor picks dark icons for light colors. setSystemUiVisibility replaces the whole
        // flag set on the decor view, so any visibility flags set earlier are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().setStatusBarColor(color);
            if (isLightColor(color)) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
    /**
     * 是否浅色, 即是否需要状态文字为深色
     */
    public static boolean isLightColor(@ColorInt int color) {
        // calculateLuminance returns relative luminance from 0 (black) to 1 (white). White gives
        // 1.0 and true, black gives 0.0 and false, and exactly 0.5 counts as light.
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }
    /**
     * 取底部虚拟导航栏高度
     */
    public static int getNavigationHeight(Context context, Activity activity) {
        // Treats the real display height (getRealMetrics, called by reflection) minus the
        // getHeight value minus the status bar as the navigation bar. For example, real 2340,
        // window 2160 and status bar 80 give 2340 - 2160 - 80 = 100. Equal heights return 0.
        int windowHeight = activity.getWindowManager().getDefaultDisplay().getHeight();  //获取普通模式窗口高度，不包含虚拟导航栏
        Log.d("无导航栏状态栏时窗口高度", String.valueOf(windowHeight));
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int heightDifference = 0;
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            // If the reflective call throws, heightDifference stays 0 and only the stack trace
            // records it.
            method.invoke(display, dm);
            heightDifference = dm.heightPixels;   //获取全屏模式窗口高度(包含虚拟导航栏)
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("有导航栏状态栏时窗口高度", String.valueOf(heightDifference));
        if (windowHeight == heightDifference){   //无虚拟导航栏
            return 0;
        }
        Log.d("栏状态栏高度", String.valueOf(getStatusBarHeight(context)));
        return heightDifference - windowHeight - getStatusBarHeight(context);    //去掉普通窗口高度和状态栏高度后的虚拟导航栏高度
    }
    /**
     * 取手机顶部状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        Resources res =context.getResources();
        // Reads the platform dimension "status_bar_height" from the android package as pixels.
        // getIdentifier returns 0 when the name is absent, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(statusBarHeightId);
    }
    /**
     * 将字体缩放和屏幕密度恢复为系统默认值
     */
    public static Resources disabledDisplayDpiChange(Resources baseResource) {
        // Writes fontScale = 1 into the Configuration from getConfiguration and pushes it back
        // with updateConfiguration. On API 23+ the update always runs; below that it runs only
        // when fontScale was not already 1. The same Resources object is returned.
        Configuration newConfig = baseResource.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (baseResource.getConfiguration().fontScale != 1) {//非默认值
                newConfig.fontScale = 1;
            }
            // On API 23+ the density is reset too, when the lookup finds it; else it stays.
            int densityDpi = getDefaultDisplayDensity();
            if (densityDpi > 0) {
                newConfig.densityDpi = densityDpi;
            }
            baseResource.updateConfiguration(newConfig, baseResource.getDisplayMetrics());
        } else {
            if (baseResource.getConfiguration().fontScale != 1) {//非默认值
                newConfig.fontScale = 1;
                baseResource.updateConfiguration(newConfig, baseResource.getDisplayMetrics());
            }
        }
        return baseResource;
    }
    /**
     *获取到手机初始的densityDpi，失败时返回-1
     */
    public static int getDefaultDisplayDensity() {
        try {
            // Calls the static WindowManagerGlobal.getWindowManagerService, so the receiver passed
            // to invoke is ignored, then asks the returned service for the initial density of the
            // default display. Any reflection or cast failure lands in the catch and returns -1,
            // which callers skip with their densityDpi > 0 check.
            Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
            Method method = clazz.getMethod("getWindowManagerService");
            method.setAccessible(true);
            Object iwm = method.invoke(clazz);
            Method getInitialDisplayDensity = iwm.getClass().getMethod("getInitialDisplayDensity", int.class);
            getInitialDisplayDensity.setAccessible(true);
            Object densityDpi = getInitialDisplayDensity.invoke(iwm, Display.DEFAULT_DISPLAY);
            return (Integer) densityDpi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     *获取屏幕真实高度(像素，包含虚拟导航栏)
     */
    public static int getDpi(Context context){
        // Returns the full display height in pixels from getRealMetrics, called by reflection, or
        // 0 if that call fails. context must be an Activity.
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int dpi = 0;
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics",DisplayMetrics.class);
            method.invoke(display, dm);
            dpi = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dpi;
    }
    /**
     *判断虚拟按键栏是否存在
     */
    public static boolean isNavigationBarExist(Context context){
        Activity activity = (Activity) context;
        ViewGroup vp = (ViewGroup) activity.getWindow().getDecorView();
        if (vp != null) {
            // Checks only direct children of the decor view for one whose id's resource entry name
            // is "navigationBarBackground". Children without an id are skipped.
            for (int i = 0; i < vp.getChildCount(); i++) {
                vp.getChildAt(i).getContext().getPackageName();
                if (vp.getChildAt(i).getId() != View.NO_ID && "navigationBarBackground".equals(activity.getResources().getResourceEntryName(vp.getChildAt(i).getId()))) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     *取底部虚拟导航栏高度
     */
    public static int getNavigationBarHeightV2(Context context) {
        int navigationHeight = 0;
        final DisplayMetrics dm = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);// 带有虚拟键的屏幕高度
        int mSrceenHeight = dm.heightPixels;
        // Starts from the platform "navigation_bar_height" dimension, only when
        // isNavigationBarExist is true. It then subtracts any overshoot of appScreenHeight +
        // status bar + bar over the real height. Example: real 2340, appScreenHeight 2130, status
        // 80 and bar 144 total 2354, an overshoot of 14, so 130 is returned. With appScreenHeight
        // still 0 the total stays below 2340 and the raw 144 is returned.
        if (ScreenUtil.isNavigationBarExist(context)) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) navigationHeight = resources.getDimensionPixelSize(resourceId);
            if (navigationHeight > 0) {//去除非导航栏高度（mSrceenHeight 得到的是包括状态栏高度和导航栏高度的总高度， 所以需要从总高度中去掉状态栏高度、应用屏幕高度， 留下两者之间存在的高度为虚拟导航栏高度。）
                int mTotalHight = appScreenHeight + getStatusBarHeight(context) + navigationHeight;
                int mOtherHight = mTotalHight - mSrceenHeight;
                if(mOtherHight > 0){//不相等
                    navigationHeight -= mOtherHight;
                }
            }
        }
        return navigationHeight;
    }
    /**
     * 取底部虚拟导航栏高度
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Returns the platform navigation bar dimension whether or not a bar is shown. A missing
        // identifier makes getDimensionPixelSize throw.
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }
    /**
     * 取手机屏幕高度
     */
    public static int getDisplayHeight(Context context) {
        WindowManager windowManager = ((Activity)context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the size available to the app. It can be smaller than the full size
        // that getRealScreenHeight reads with getRealSize.
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }
    /**
     * 取手机屏幕宽度
     */
    public static int getDisplayWidth(Context context) {
        WindowManager windowManager = ((Activity)context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }
    /**
     * 取手机屏幕高度
     */
    public static int getRealScreenHeight(Context context) {
        int width = 0;
        int height = 0;
        WindowManager manager = ((Activity)context).getWindowManager();
        // Where getRealSize is missing, the NoSuchMethodError is caught and 0 is returned. Width
        // is read only for the log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point point = new Point();
            try {
                manager.getDefaultDisplay().getRealSize(point);
                width = point.x;
                height = point.y;
            } catch (NoSuchMethodError e) {
                Log.i("error", "it can't work");
            }
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        Log.e("---height", height + "");
        Log.e("---weight", width + "");
        return height;
    }
    public static void setDefaultDisplay(Context context){
        // Runs only above API 23, strictly, unlike the >= check in disabledDisplayDpiChange. It
        // writes the initial density when the lookup succeeds, calls updateConfiguration either
        // way and leaves fontScale alone.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            Configuration newConfig = context.getResources().getConfiguration();
            int densityDpi = ScreenUtil.getDefaultDisplayDensity();
            if (densityDpi > 0) {
                newConfig.densityDpi = densityDpi;
            }
            context.getResources().updateConfiguration(newConfig, context.getResources().getDisplayMetrics());
        }
    }
    /**
     * MD5加密
     */
    public static String getMD5(String key){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes("UTF-8"));
            byte[] words = digest.digest();
            StringBuffer buffer = new StringBuffer();
            // Each digest byte is masked with 0xFF to get 0 to 255 and written as two lowercase
            // hex digits, padding single digits with "0" (0x0A becomes "0a"). The 16-byte MD5
            // digest therefore yields 32 characters.
            for (int i = 0; i < words.length; i++) {
                if(Integer.toHexString(0xFF & words[i]).length() == 1){
                    buffer.append("0").append(Integer.toHexString(0xFF & words[i]));
                }else{
                    buffer.append(Integer.toHexString(0xFF & words[i]));
                }
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException impossible) {
            return "";
        }
    }
}
