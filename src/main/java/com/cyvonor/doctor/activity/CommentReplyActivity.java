/*
 * Shows a patient's comment, passed in the Intent as "commentBean", and lets the doctor post a
 * reply to it. onCreate reads the login name from the "data" preferences, binds the views, and
 * initView fills them from the bean. Confirming the dialog starts a worker thread that posts the
 * account, the comment id and the reply text. A non-null response goes through MyHandler back to
 * the main thread as message 2. addReplySuccess then either returns the reply to the caller with
 * RESULT_OK or shows the server's errorMsg.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.CommentBean;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 患者评论回复
 */
public class CommentReplyActivity extends BaseActivity implements View.OnClickListener{

	private Context context; 
	private EditText mEditText; //回复内容编辑
	private Button mConfirmBtn; //确定按钮
	private ImageView mBackIV;
	private TextView dateTV;
	private TextView nicknameTV;
	private TextView commentTV;
	private TextView diagnosisTV;
	private ImageView startIV1, startIV2, startIV3, startIV4, startIV5;
	private SharedPreferences sharedata;
	/**
	 * Created on the main thread in onCreate, so its messages are handled there; the worker thread
	 * only ever posts to it.
	 */
	private MyHandler handler;
	private Patient patient;

	private DialogMsgOpt forceDialog = null;
	private DialogSelect existDialog = null;// 提交确认对话框

	/**
	 * Empty string when no "loginname" is stored; it is sent as is.
	 */
	private String accountNo;
	/**
	 * Captured when the confirm button is clicked, before the dialog opens. The worker thread
	 * sends this value, and addReplySuccess hands the same value back, so edits made while the
	 * dialog is open are ignored.
	 */
	private String content;
	/**
	 * Stays null when the Intent lacks the extra; initView then returns early and the views keep
	 * their layout contents.
	 */
	private CommentBean commentBean = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		setContentView(R.layout.activity_common_reply);
		handler = new MyHandler(this);

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		
		Intent intent = getIntent();
		commentBean = (CommentBean)intent.getSerializableExtra("commentBean");

		mEditText = findViewById(R.id.register_et_validate_code);
		mConfirmBtn = findViewById(R.id.register_btn_code_submit);
		mBackIV = findViewById(R.id.toback);
		dateTV = findViewById(R.id.date_tv);
		nicknameTV = findViewById(R.id.tv_nickname);
		commentTV = findViewById(R.id.comment_tv);
		diagnosisTV = findViewById(R.id.tv_diagnosis);
		startIV1 = findViewById(R.id.iv_star1);
		startIV2 = (ImageView) findViewById(R.id.iv_star2);
		startIV3 = (ImageView) findViewById(R.id.iv_star3);
		startIV4 = (ImageView) findViewById(R.id.iv_star4);
		startIV5 = (ImageView) findViewById(R.id.iv_star5);

		mBackIV.setVisibility(View.VISIBLE); //返回按钮
		mConfirmBtn.setVisibility(View.VISIBLE); //确定按钮

		mConfirmBtn.setOnClickListener(this);
		mBackIV.setOnClickListener(this);
		
		// Must run after the views are bound and commentBean is read, since it writes into both.
		initView();
	}

	/**
	 * Called by MyHandler on the main thread. Both keys are read with getString, so a response
	 * missing either one throws. The empty catch swallows that, and the screen then neither closes
	 * nor shows a toast.
	 */
	private void addReplySuccess(String resultJsonStr) {
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			String errorCode = json.getString("errorCode");
			String errorMsg = json.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				Intent intent = new Intent();
				intent.putExtra("content", content);
				// Uses the same string form of the id as the request, so the caller can match the
				// reply to its comment.
				intent.putExtra("commentId", "" + commentBean.getCommentId());
				setResult(RESULT_OK, intent);
				finish();

			} else {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.register_btn_code_submit:
			// Trimmed text; an empty reply still goes on to the confirmation dialog.
			content = mEditText.getText().toString().trim();
			// The dialog reports clicks through this one listener, told apart by the clicked
			// view's id.
			existDialog = new DialogSelect(context,"确定提交患者评价回复吗？","","确定","取消",new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						// The dialog is dismissed before the request is started, so it does not
						// stay open during the network call.
						submitCommentReply();
						break;
					}
				}
			});
			existDialog.show();
			break;
		case R.id.toback:
			//点击返回时关闭软键盘
			try {
				// Hides the keyboard before finishing; a failure is only logged and finish still
				// runs.
				InputMethodManager inputMethodManager =(InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.finish();
			break;
		default:
			break;
		}
	}

	private void submitCommentReply(){
		// Each confirmation starts a new thread, so the blocking post stays off the main thread.
		SaveCommentReplyThread thread = new SaveCommentReplyThread();
		thread.start();
	}

	private class SaveCommentReplyThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<>();
				map.put("fromAccountNo", accountNo);
				map.put("commentId", "" + commentBean.getCommentId());
				map.put("content", content);

				String url = "https://m.service.example/gateway/addReplyForComment.action";

				String resultJsonStr = null;
				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				resultJsonStr = instance.synPost(url, map);
				// Only a non-null body produces a message. A null result or an exception sends
				// nothing, and the screen stays as it was.
				if (resultJsonStr != null) {
					// Message code 2 is the one MyHandler routes to addReplySuccess.
					Message message = handler.obtainMessage(2);
					message.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(message);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	protected void onDestroy() {
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

    private void initView() {
        if (commentBean == null) {
            return;
        }
        if (!UtilString.isBlank(commentBean.getCreatedOn())) {
			// Keeps the first 16 characters when there are at least 16, otherwise the first 10. A
			// 19-character value shows its first 16 characters; a 12-character one shows its first
			// 10. Values must have at least 10 characters for substring to succeed.
			int end = commentBean.getCreatedOn().length() >= 16 ? 16 : 10;
            dateTV.setText(commentBean.getCreatedOn().substring(0, end));
        } else {
            dateTV.setText("");
        }
        nicknameTV.setText(commentBean.getNickName());
        commentTV.setText(commentBean.getContent());
		if (UtilString.isBlank(commentBean.getDiagnosis())) {
			diagnosisTV.setVisibility(View.GONE);
		} else {
			diagnosisTV.setText(commentBean.getDiagnosis());
			diagnosisTV.setVisibility(View.VISIBLE);
		}
        //评价
        if (commentBean.getRate() >= 5) {
            // 满分：保持布局中的星星不变
        } else if (commentBean.getRate() >= 4) {
            // Each branch swaps the stars above the rating to icon_xingxing and leaves the rest as
            // laid out. For example, a rate of 3 swaps only startIV4 and startIV5, 0 swaps all
            // five, and 5 or more, or below 0, swaps none.
            startIV5.setImageResource(R.drawable.icon_xingxing);
        } else if (commentBean.getRate() >= 3) {
            startIV4.setImageResource(R.drawable.icon_xingxing);
            startIV5.setImageResource(R.drawable.icon_xingxing);
        } else if (commentBean.getRate() >= 2) {
            startIV3.setImageResource(R.drawable.icon_xingxing);
            startIV4.setImageResource(R.drawable.icon_xingxing);
            startIV5.setImageResource(R.drawable.icon_xingxing);
        } else if (commentBean.getRate() >= 1) {
            startIV2.setImageResource(R.drawable.icon_xingxing);
            startIV3.setImageResource(R.drawable.icon_xingxing);
            startIV4.setImageResource(R.drawable.icon_xingxing);
            startIV5.setImageResource(R.drawable.icon_xingxing);
        } else if (commentBean.getRate() >= 0) {
            startIV1.setImageResource(R.drawable.icon_xingxing);
            startIV2.setImageResource(R.drawable.icon_xingxing);
            startIV3.setImageResource(R.drawable.icon_xingxing);
            startIV4.setImageResource(R.drawable.icon_xingxing);
            startIV5.setImageResource(R.drawable.icon_xingxing);
        }
    }

	/**
	 * Static, holding the activity only through a WeakReference, so queued messages do not keep a
	 * destroyed activity in memory.
	 */
	static class MyHandler extends Handler {

		WeakReference<CommentReplyActivity> mActivity;

		MyHandler(CommentReplyActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CommentReplyActivity theActivity = mActivity.get();
			// The activity has already been collected, so the result is dropped.
			if(null==theActivity){
				return;
			}
			switch (msg.what) {

				case 2: // 提交
					theActivity.addReplySuccess(msg.getData().getString("resultJsonStr"));
					break;
				// Shows the "errorMsg" string from the message's data bundle as a toast.
				case 99:
					String errorMsg = msg.getData().getString("errorMsg");
					Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	}
}
