// Stand-in for the Balloon library: a PopupWindow with the given layout on a coloured, rounded background and an
// arrow above it at the given fraction of its width; showAlignBottom puts the arrow under the anchor's centre.
package com.skydoves.balloon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;

public class Balloon {
    private final PopupWindow popup;
    private final View contentView;
    private final float arrowPosition;

    private Balloon(Builder b) {
        float density = b.context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(b.context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout arrowRow = new LinearLayout(b.context);
        arrowRow.addView(new Space(b.context), new LinearLayout.LayoutParams(0, 1, b.arrowPosition));
        ImageView arrow = new ImageView(b.context);
        arrow.setImageDrawable(b.arrowDrawable);
        int arrowPx = (int) (b.arrowSize * density);
        arrowRow.addView(arrow, new LinearLayout.LayoutParams(arrowPx * 2, arrowPx));
        arrowRow.addView(new Space(b.context), new LinearLayout.LayoutParams(0, 1, 1f - b.arrowPosition));
        root.addView(arrowRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        contentView = LayoutInflater.from(b.context).inflate(b.layoutId, root, false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.backgroundColor);
        background.setCornerRadius(5 * density);
        contentView.setBackground(background);
        root.addView(contentView);

        int height = b.height == Integer.MIN_VALUE ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (b.height * density);
        popup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, height, b.dismissWhenTouchOutside);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(b.dismissWhenTouchOutside);
        arrowPosition = b.arrowPosition;
    }

    public View getContentView() {
        return contentView;
    }

    public void showAlignBottom(View anchor) {
        View root = popup.getContentView();
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xoff = anchor.getWidth() / 2 - (int) (root.getMeasuredWidth() * arrowPosition);
        popup.showAsDropDown(anchor, xoff, 0);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int layoutId;
        private Drawable arrowDrawable;
        private int arrowSize = 12;
        private ArrowOrientation arrowOrientation = ArrowOrientation.TOP;
        private float arrowPosition = 0.5f;
        private int height = Integer.MIN_VALUE;
        private int backgroundColor = Color.BLACK;
        private boolean dismissWhenTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setArrowDrawable(Drawable drawable) {
            this.arrowDrawable = drawable;
            return this;
        }

        /** In dp. */
        public Builder setArrowSize(int size) {
            this.arrowSize = size;
            return this;
        }

        /**
         * The orientation is stored but never read: the arrow row is always built above the
         * content, whereas the Balloon library draws the arrow on the side this value names.
         */
        public Builder setArrowOrientation(ArrowOrientation orientation) {
            this.arrowOrientation = orientation;
            return this;
        }

        public Builder setArrowPosition(float position) {
            this.arrowPosition = position;
            return this;
        }

        /** In dp; Integer.MIN_VALUE wraps the content. */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setDismissWhenTouchOutside(boolean dismiss) {
            this.dismissWhenTouchOutside = dismiss;
            return this;
        }

        public Balloon build() {
            return new Balloon(this);
        }
    }
}
