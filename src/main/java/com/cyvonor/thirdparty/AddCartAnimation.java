/*
 * Animates a copy of a source image flying along a curve onto a target image inside a
 * RelativeLayout. Positions are converted to the parent's coordinates, a ValueAnimator drives a
 * quadratic curve and a linear scale over 600 ms, and an end listener removes the copy.
 */
package com.cyvonor.thirdparty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 加入购物车动画：复制起点图标，沿抛物线(二次贝塞尔曲线)飞到购物车图标处，同时缩小到endScale，结束后移除
 */
public class AddCartAnimation {

	public static void AddToCart(ImageView startView, ImageView cartView, Context context, final RelativeLayout parent, final float endScale) {
		// With any view missing, nothing is added or animated.
		if (startView == null || cartView == null || parent == null) {
			return;
		}
		final ImageView flying = new ImageView(context);
		flying.setImageDrawable(startView.getDrawable());
		// The copy takes the source's current size, so an unlaid-out source gives a 0 by 0 copy.
		parent.addView(flying, new RelativeLayout.LayoutParams(startView.getWidth(), startView.getHeight()));

		int[] parentLoc = new int[2];
		int[] startLoc = new int[2];
		int[] endLoc = new int[2];
		parent.getLocationInWindow(parentLoc);
		startView.getLocationInWindow(startLoc);
		cartView.getLocationInWindow(endLoc);

		// Window positions minus the parent's window position give coordinates inside the parent,
		// which setX and setY use.
		final PointF start = new PointF(startLoc[0] - parentLoc[0], startLoc[1] - parentLoc[1]);
		// Example: parent at window (0,100), a 100×100 source at (50,800) and a 60×60 cart at
		// (300,100) give start (50,700), end (280,-20) centred on the cart, and control
		// (165,-220).
		final PointF end = new PointF(endLoc[0] - parentLoc[0] + cartView.getWidth() / 2f - startView.getWidth() / 2f,
				endLoc[1] - parentLoc[1] + cartView.getHeight() / 2f - startView.getHeight() / 2f);
		// 控制点在起点和终点中间的上方，形成抛物线
		final PointF control = new PointF((start.x + end.x) / 2f, Math.min(start.y, end.y) - 200);

		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(600);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				float u = 1 - t;
				// Quadratic curve u²·start + 2ut·control + t²·end: t=0 gives start, t=1 gives end.
				flying.setX(u * u * start.x + 2 * u * t * control.x + t * t * end.x);
				flying.setY(u * u * start.y + 2 * u * t * control.y + t * t * end.y);
				// Scale moves linearly from 1 to endScale; with endScale 0.5, t=0.5 gives 0.75.
				float scale = 1 + (endScale - 1) * t;
				flying.setScaleX(scale);
				flying.setScaleY(scale);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewGroup group = (ViewGroup) flying.getParent();
				if (group != null) {
					group.removeView(flying);
				}
			}
		});
		animator.start();
	}
}
