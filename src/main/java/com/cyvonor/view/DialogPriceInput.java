/*
 * Shows a modal text-entry dialog preloaded with a default value, with a title, an optional hint
 * line that also serves as an error line, and confirm and cancel buttons. Both buttons report to
 * one caller-supplied listener, which tells them apart by view id and reads the typed text through
 * getContent. Dismissing first hides the soft keyboard tied to the input field.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

public class DialogPriceInput extends Dialog {
	
	private RelativeLayout btn_true,btn_false;
	private TextView cancelTV,confirmTV,titleTV,tipsTV;
	private EditText inputET;
	
	private TextWatcher textWatcher;
	
	public DialogPriceInput(Context context,String title,String defalutVal,String tips,String confirm,String cancel, android.view.View.OnClickListener onClickListener)
	{
		super(context, R.style.dialog_loading);
		setContentView(R.layout.widget_dialog_price_input);
		btn_true = findViewById(R.id.rl_confirm);
		btn_false = (RelativeLayout) findViewById(R.id.rl_cancel);
		titleTV = (TextView) findViewById(R.id.tv_title); 
		titleTV.getPaint().setFakeBoldText(true);
		inputET = findViewById(R.id.et_input);
		tipsTV  = (TextView) findViewById(R.id.tv_tips);
		
		// A null default becomes an empty string so the text and length calls below work, and the
		// field starts blank.
		if (defalutVal == null) defalutVal = "";
		
		inputET.setText(defalutVal);
		
		// Places the cursor after the last character so typing appends; for example, a default of
		// "120" gives selection index 3.
		if (defalutVal.length() > 0) {
			inputET.setSelection(defalutVal.length());
		}

		titleTV.setText(title);
		
		// The hint row is removed from the layout when tips is blank, and shown only when it has
		// real text.
		if (UtilString.isBlank(tips)) {
			tipsTV.setVisibility(View.GONE);
		} else {
			tipsTV.setText(tips);
			tipsTV.setVisibility(View.VISIBLE);
		}
		
		cancelTV = findViewById(R.id.tv_cancel); 
		confirmTV = (TextView) findViewById(R.id.tv_confirm); 
		btn_true.setOnClickListener(onClickListener);
		btn_false.setOnClickListener(onClickListener);
		// An empty or null label keeps the layout's own button text.
		if(!TextUtils.isEmpty(confirm))
		{
			confirmTV.setText(confirm);
		}
		if(!TextUtils.isEmpty(cancel))
		{
			cancelTV.setText(cancel);
		}
		
		textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		
		inputET.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Returns the field's current text as typed, with no trimming or number parsing, so an
	 * untouched empty default yields "".
	 */
	public String getContent() {
		
		return inputET.getText().toString();
	} 
	
	@Override
	public void show() {
		super.show();
	}
	
	@Override
	public void dismiss() {
		// Closes the keyboard using the input field's window token before the window goes away;
		// any failure is only logged, so super.dismiss still runs.
		try {
			IBinder win = inputET.getWindowToken();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(win, InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dismiss();
	}

	/**
	 * Reuses the hint row for error text and makes it visible, even if it was hidden because tips
	 * was blank.
	 */
	public void showError(String content) {
		
		tipsTV.setText(content);
		
		tipsTV.setVisibility(View.VISIBLE);
	}

	/**
	 * Gives callers direct access to the field, for example to change its input type or read the
	 * text at any time.
	 */
	public EditText getInputET() {
		return inputET;
	}
}
