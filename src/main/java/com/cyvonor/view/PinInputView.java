/*
 * Vertical panel built entirely in code: a title bar with a close icon, a tips line, six digit
 * boxes and a 3-column number pad. Key taps append a digit to, or remove the last digit from, a
 * StringBuilder, and refreshBoxes then redraws every box as filled or empty, so the boxes always
 * mirror the buffer. Filling the sixth digit fires OnPasswordInputFinish, and removing the last
 * remaining digit fires OnPasswordClearFinish. Callers read the digits with getStrPassword, reset
 * them with clearValue or showError, and attach their own handler to the close icon through
 * getCancelImageView.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.animation.CycleInterpolator;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 6位数字密码输入框：标题栏(关闭按钮、标题)、提示文字、6个密码格和数字键盘；
 * 输满6位回调OnPasswordInputFinish，删到空时回调OnPasswordClearFinish
 */
public class PinInputView extends LinearLayout {

	private static final int PIN_LENGTH = 6;

	public interface OnPasswordInputFinish {
		void inputFinish();
	}

	public interface OnPasswordClearFinish {
		void clearFinish();
	}

	/**
	 * Digits entered so far. It never grows past PIN_LENGTH, because inputDigit refuses further
	 * digits.
	 */
	private final StringBuilder password = new StringBuilder();
	/**
	 * One box per digit position; box i shows a dot exactly when i is less than the password
	 * length.
	 */
	private final TextView[] boxes = new TextView[PIN_LENGTH];
	private ImageView cancelIV;
	private TextView titleTV;
	private TextView tipsTV;
	private LinearLayout boxLL;
	private GridLayout keyboard;
	/**
	 * Both listeners are optional; null means no callback is made.
	 */
	private OnPasswordInputFinish onPasswordInputFinish;
	private OnPasswordClearFinish onPasswordClearFinish;

	public PinInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Converts dp to pixels and truncates the result, e.g. 44 dp at density 3 gives 132.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Builds the children in display order: title bar, tips, boxes, keyboard. It runs once from
	 * the constructor, so every field used by the public setters is non-null after construction.
	 */
	private void init(Context context) {
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		RelativeLayout titleRL = new RelativeLayout(context);
		cancelIV = new ImageView(context);
		cancelIV.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		RelativeLayout.LayoutParams cancelLP = new RelativeLayout.LayoutParams(dp(44), dp(44));
		cancelLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cancelLP.addRule(RelativeLayout.CENTER_VERTICAL);
		titleRL.addView(cancelIV, cancelLP);
		titleTV = new TextView(context);
		titleTV.setText("请输入密码");
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleTV.setTextColor(Color.parseColor("#333333"));
		RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleRL.addView(titleTV, titleLP);
		addView(titleRL, new LayoutParams(LayoutParams.MATCH_PARENT, dp(50)));

		tipsTV = new TextView(context);
		tipsTV.setGravity(Gravity.CENTER);
		tipsTV.setPadding(0, dp(12), 0, dp(12));
		addView(tipsTV, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The tips line starts in the non-error colour.
		setTipsColorTV(false);

		boxLL = new LinearLayout(context);
		boxLL.setOrientation(HORIZONTAL);
		boxLL.setGravity(Gravity.CENTER_HORIZONTAL);
		GradientDrawable border = new GradientDrawable();
		border.setStroke(dp(1), Color.parseColor("#CCCCCC"));
		for (int i = 0; i < PIN_LENGTH; i++) {
			boxes[i] = new TextView(context);
			boxes[i].setGravity(Gravity.CENTER);
			boxes[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			boxes[i].setTextColor(Color.BLACK);
			boxes[i].setBackground(border.getConstantState().newDrawable());
			boxLL.addView(boxes[i], new LayoutParams(dp(44), dp(44)));
		}
		addView(boxLL, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		keyboard = new GridLayout(context);
		keyboard.setColumnCount(3);
		keyboard.setPadding(0, dp(16), 0, 0);
		// Twelve labels fill 4 rows of 3. The empty string is a blank cell that cannot be clicked,
		// and the one multi-character label is the delete key.
		String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "删除"};
		// Each key is a third of the screen width, not of this view's width, e.g. 1080 gives 360
		// pixels.
		int keyWidth = getResources().getDisplayMetrics().widthPixels / 3;
		for (final String key : keys) {
			TextView keyTV = new TextView(context);
			keyTV.setText(key);
			keyTV.setGravity(Gravity.CENTER);
			// Labels of length 1 are digits and get the larger text size.
			keyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.length() == 1 ? 22 : 15);
			keyTV.setTextColor(Color.parseColor("#333333"));
			keyTV.setBackgroundColor(key.length() == 0 ? Color.parseColor("#D1D5DB") : Color.WHITE);
			// The blank cell gets no click listener, so tapping it does nothing.
			if (key.length() > 0) {
				keyTV.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Length 1 means a digit key; the only longer label with a listener is
						// delete.
						if (key.length() == 1) {
							inputDigit(key);
						} else {
							deleteDigit();
						}
					}
				});
			}
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = keyWidth;
			lp.height = dp(54);
			keyboard.addView(keyTV, lp);
		}
		addView(keyboard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void inputDigit(String digit) {
		// Taps after the sixth digit are ignored, so inputFinish fires only on the step from five
		// digits to six.
		if (password.length() >= PIN_LENGTH) {
			return;
		}
		password.append(digit);
		refreshBoxes();
		// The boxes are refreshed before the callback, so the listener sees all six filled and can
		// read getStrPassword.
		if (password.length() == PIN_LENGTH && onPasswordInputFinish != null) {
			onPasswordInputFinish.inputFinish();
		}
	}

	private void deleteDigit() {
		// Deleting when empty does nothing, so clearFinish fires only when the last digit is
		// removed, not on further taps.
		if (password.length() == 0) {
			return;
		}
		password.deleteCharAt(password.length() - 1);
		refreshBoxes();
		if (password.length() == 0 && onPasswordClearFinish != null) {
			onPasswordClearFinish.clearFinish();
		}
	}

	private void refreshBoxes() {
		for (int i = 0; i < PIN_LENGTH; i++) {
			// E.g. with 3 digits entered, boxes 0 to 2 show a dot and boxes 3 to 5 are blank.
			boxes[i].setText(i < password.length() ? "●" : "");
		}
	}

	/**
	 * Replaces any earlier listener; passing null stops the callback.
	 */
	public void setOnFinishInput(OnPasswordInputFinish listener) {
		onPasswordInputFinish = listener;
	}

	public void setOnFinishClear(OnPasswordClearFinish listener) {
		onPasswordClearFinish = listener;
	}

	public ImageView getCancelImageView() {
		return cancelIV;
	}

	public String getStrPassword() {
		return password.toString();
	}

	/**
	 * 清空已输入的密码
	 */
	public void clearValue() {
		// Empties the buffer without firing clearFinish.
		password.setLength(0);
		refreshBoxes();
	}

	public void setTitle(String title) {
		titleTV.setText(title);
	}

	public void setTipsTV(String tips) {
		tipsTV.setText(tips);
	}

	/**
	 * 提示文字颜色：error为true时红色，否则灰色
	 */
	public void setTipsColorTV(boolean error) {
		tipsTV.setTextColor(error ? Color.parseColor("#FF3B30") : Color.parseColor("#8E8E93"));
	}

	/**
	 * show为true时密码格左右抖动并清空输入，便于重新输入
	 */
	public void showError(boolean show) {
		// Passing false does nothing; it does not stop a shake that is already running.
		if (!show) {
			return;
		}
		// CycleInterpolator(4) swings the boxes between 10 dp left and 10 dp right four times
		// within 500 ms, then returns them to rest.
		TranslateAnimation shake = new TranslateAnimation(0, dp(10), 0, 0);
		shake.setDuration(500);
		shake.setInterpolator(new CycleInterpolator(4));
		boxLL.startAnimation(shake);
		// Input is cleared at once, while the animation is still running, and clearFinish is not
		// fired.
		clearValue();
	}

	/**
	 * 隐藏(或重新显示)密码格和键盘
	 */
	public void hideInputBox(boolean hide) {
		// GONE rather than INVISIBLE, so the panel collapses to the title bar and tips line.
		int visibility = hide ? GONE : VISIBLE;
		boxLL.setVisibility(visibility);
		keyboard.setVisibility(visibility);
	}
}
