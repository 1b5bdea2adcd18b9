/*
 * A numeric keypad view that inflates a layout holding ten digit keys, a delete area and a confirm
 * key, and listens for clicks on each of them itself. Each press goes to one of two optional
 * callbacks. Digit keys report their digit as a one-character string, delete reports an empty
 * string, and confirm calls inputFinish. The view keeps none of the typed value, so the listener
 * must build and store the text from these reports.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DignitInputView extends RelativeLayout implements View.OnClickListener {
    Context context;
    /**
     * Stays null until a setter is called; until then, digit and delete presses are dropped
     * without notice.
     */
    private OnValueChangedListener valueChangedListener;
    private OnInputFinishListener inputFinishListener;

    public DignitInputView(Context context) {
        this(context, null);
    }

    public DignitInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflated with no parent and attached only by the addView call at the end of the
        // constructor. Without that call the keypad would never be shown.
        View view = View.inflate(context, R.layout.view_dignit_input_dialog, null);
        TextView tvDignit1 = view.findViewById(R.id.tv_dignit1);
        // The view itself is the handler for every key, so all presses go to onClick and are told
        // apart there by view id.
        tvDignit1.setOnClickListener(this);
        TextView tvDignit2 = view.findViewById(R.id.tv_dignit2);
        tvDignit2.setOnClickListener(this);
        TextView tvDignit3 = view.findViewById(R.id.tv_dignit3);
        tvDignit3.setOnClickListener(this);
        TextView tvDignit4 = view.findViewById(R.id.tv_dignit4);
        tvDignit4.setOnClickListener(this);
        TextView tvDignit5 = view.findViewById(R.id.tv_dignit5);
        tvDignit5.setOnClickListener(this);
        TextView tvDignit6 = view.findViewById(R.id.tv_dignit6);
        tvDignit6.setOnClickListener(this);
        TextView tvDignit7 = view.findViewById(R.id.tv_dignit7);
        tvDignit7.setOnClickListener(this);
        TextView tvDignit8 = view.findViewById(R.id.tv_dignit8);
        tvDignit8.setOnClickListener(this);
        TextView tvDignit9 = view.findViewById(R.id.tv_dignit9);
        tvDignit9.setOnClickListener(this);
        TextView tvDignit0 = view.findViewById(R.id.tv_dignit0);
        tvDignit0.setOnClickListener(this);
        RelativeLayout rlDel = view.findViewById(R.id.rl_del);
        rlDel.setOnClickListener(this);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(this);
        addView(view);
    }


    /**
     * Replaces any earlier listener. Passing null turns off the digit and delete reports again.
     */
    public void setOnValueChangedListener(OnValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    /**
     * Holds a single listener, like the value listener, and only affects the confirm key.
     */
    public void setInputFinishListener(OnInputFinishListener inputFinishListener) {
        this.inputFinishListener = inputFinishListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_del:
                if (valueChangedListener != null) {
                    // Delete is reported as an empty string, not as a removal. For example,
                    // pressing 1, then 2, then delete sends "1", "2" and "", and the listener must
                    // trim its own "12" back to "1".
                    valueChangedListener.valueChange("");
                }
                break;
            case R.id.tv_dignit1:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("1");
                }
                break;
            case R.id.tv_dignit2:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("2");
                }
                break;
            case R.id.tv_dignit3:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("3");
                }
                break;
            case R.id.tv_dignit4:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("4");
                }
                break;
            case R.id.tv_dignit5:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("5");
                }
                break;
            case R.id.tv_dignit6:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("6");
                }
                break;
            case R.id.tv_dignit7:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("7");
                }
                break;
            case R.id.tv_dignit8:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("8");
                }
                break;
            case R.id.tv_dignit9:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("9");
                }
                break;
            // Confirm passes no value, so whatever was typed has to come from the text the
            // listener built up.
            case R.id.tv_confirm:
                if (inputFinishListener != null) {
                    inputFinishListener.inputFinish();
                }
                break;
            case R.id.tv_dignit0:
                if (valueChangedListener != null) {
                    valueChangedListener.valueChange("0");
                }
                break;
        }
    }

    /**
     * The value is always one of "0" through "9", or "" when delete is pressed.
     */
    public interface OnValueChangedListener {
        abstract void valueChange(String value);
    }

    /**
     * Called with no arguments, once for each press of the confirm key, and only when a listener
     * is set.
     */
    public interface OnInputFinishListener {
        abstract void inputFinish();
    }

}
