/*
 * Draws one dashed horizontal line across the view's full width, at half its height, in a color
 * taken from resources. The paint and path are built once in the constructor and reused on every
 * draw.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.cyvonor.doctor.activity.R;

public class DashLineView extends View {

    private Paint mPaint;
    private Path mPath;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPaint.setColor(getResources().getColor(R.color.dash_line_color));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);

        // Dash pattern of 10 pixels drawn and 5 pixels skipped, starting at phase 0.
        mPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        mPath = new Path();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int y = getHeight() / 2;
        mPath.reset();
        mPath.moveTo(0, y);
        mPath.lineTo(getWidth(), y);
        canvas.drawPath(mPath, mPaint);
    }
}
