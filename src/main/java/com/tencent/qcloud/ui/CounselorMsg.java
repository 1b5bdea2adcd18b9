/*
 * Shows a counselor card with a title, a specialty line and a horizontal row of work tags read
 * from a JSON array. Each array element yields one TextView from its "tagName", with the first
 * occurrence of its "highLight" text drawn in blue. "|" separator views go between the tags. The
 * static createWorkTagTextView builds each tag view and can be reused elsewhere.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顾问message
 */
public class CounselorMsg extends RelativeLayout {

  private static final String TAG = "CounselorMsg";
  private Context context;

  private TextView titleTV,specTV;
  private LinearLayout workTagLL;

  public CounselorMsg(Context context, String title, String spec, JSONArray worksTag) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.view_counselor_msg, this);
    this.context = context;
    this.titleTV = findViewById(R.id.tv_title);
    this.specTV = (TextView)findViewById(R.id.tv_spec);
    this.workTagLL = findViewById(R.id.ll_work_tags);
    // A blank title leaves whatever text the layout gives tv_title.
    if(!UtilString.isBlank(title)) this.titleTV.setText(title);

    // A blank spec is replaced with an empty string, so the layout's default spec text is always
    // overwritten.
    this.specTV.setText(UtilString.isBlank(spec)?"":spec);

    // A null or empty array adds no tag views.
    if(worksTag != null && worksTag.length() >0){
      try {
        for (int i=0;i<worksTag.length();i++){
          JSONObject jobj = worksTag.getJSONObject(i);
          this.workTagLL.addView(createWorkTagTextView(context,
                  JsonUtil.getJsonStr(jobj,"tagName"),
                  JsonUtil.getJsonStr(jobj,"highLight"),14));
          // Separators go only between tags: 3 tags give tag | tag | tag, which is 5 child views.
          if(i < worksTag.length() -1){
            TextView spaceView = new TextView(context);
            spaceView.setText("|");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
              // setMargins takes pixels, so each separator gets 10 px on its left and right.
              params.setMargins(10, 0, 10, 0);
            spaceView.setLayoutParams(params);
            this.workTagLL.addView(spaceView);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Builds one centered tag view. textSize is in points (COMPLEX_UNIT_PT), and the constructor
   * passes 14.
   */
  public static TextView createWorkTagTextView(Context context,String text, String
          highLight, int textSize) {
    LinearLayout.LayoutParams
            mLayoutParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    TextView titleTV = new TextView(context);
    titleTV.setLayoutParams(mLayoutParams);
    titleTV.setTextColor(context.getResources().getColor(
            R.color.c7));
    titleTV.setGravity(Gravity.CENTER);
    titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);

    if(!Util.isEmpty(highLight)){
      SpannableString ss = new SpannableString(text);
      // Only the first occurrence is coloured. For example, text "Pediatrics, Cardiology" with
      // highLight "Cardiology" gives findx 12, so the span covers 12 to 22.
      int findx = text.indexOf(highLight);
      // If highLight is not found, the text is still set as a SpannableString with no colour span.
      if(findx>=0){
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#3789E8"));
        ss.setSpan(colorSpan,findx,findx+highLight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      titleTV.setText(ss);
    }else{
      titleTV.setText(text);
    }
    return titleTV;
  }
}
