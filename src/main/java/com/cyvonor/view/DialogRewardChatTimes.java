/*
 * Lets the user pick a number of extra chat turns with plus and minus controls before confirming.
 * The dialog handles plus and minus taps itself, updating chatTimes and its label. Confirm and
 * cancel go to the caller's listener, which reads the chosen count through getContent.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

import java.util.ArrayList;
import java.util.List;

public class DialogRewardChatTimes extends Dialog implements View.OnClickListener {
	private RelativeLayout btn_true,btn_false,addRL,jianRL;
	private TextView cancelTV,confirmTV,chatTimesTV;
	
	/**
	 * Current count shown in the label; it starts at the constructor value, which is displayed
	 * unchanged even when it is below one.
	 */
	private int chatTimes = 0;
	private Context context;
	
	List<TextView> hoursTVList = new ArrayList<TextView>();
	
	public DialogRewardChatTimes(Context context, int chatTimes, android.view.View.OnClickListener onClickListener)
	{
		super(context, R.style.dialog_loading);
		setContentView(R.layout.widget_dialog_reward_chat_times);
		
		this.chatTimes = chatTimes;
		this.context = context;
		
		btn_true = findViewById(R.id.rl_confirm);
		btn_false = (RelativeLayout) findViewById(R.id.rl_cancel);
		addRL = (RelativeLayout) findViewById(R.id.rl_chattimes_add);
		jianRL = (RelativeLayout) findViewById(R.id.rl_chattimes_jian);
		
		chatTimesTV = (TextView) findViewById(R.id.tv_add_chat_times);
		chatTimesTV.setText("" + chatTimes);
		
		cancelTV = findViewById(R.id.tv_cancel);
		confirmTV = (TextView) findViewById(R.id.tv_confirm);
		

		btn_true.setOnClickListener(onClickListener);
		btn_false.setOnClickListener(onClickListener);
		// The dialog is its own listener for the stepper controls, so those taps do not reach the
		// caller's listener.
		addRL.setOnClickListener(this);
		jianRL.setOnClickListener(this);
	}

	@Override
	public void onClick(View widget) 
	{
		switch (widget.getId()) 
		{
			case R.id.rl_chattimes_add:
				
				// Increments with no upper limit and refreshes the label straight away.
				chatTimes++;
				chatTimesTV.setText(chatTimes + "");
				
				break;
			case R.id.rl_chattimes_jian:
				
				// the count never drops below one
				if (--chatTimes <= 0) {
					
					chatTimes = 1;
				}
				chatTimesTV.setText(chatTimes + "");
				
				break;
				
			default:
				break;
		}
	}
	
	
	/**
	 * Returns the current count boxed as an Integer; it reflects every tap made so far, whichever
	 * button then closes the dialog.
	 */
	public Integer getContent() {
		
		return chatTimes;
	}
	
	@Override
	public void show() {
		super.show();
	}
}
