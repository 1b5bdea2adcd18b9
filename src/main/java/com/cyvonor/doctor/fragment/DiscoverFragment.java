/*
 * Shows the doctor's discovery menu: each row opens a screen, and one row shows how many unread
 * notifications the notification service holds. onCreateView binds the rows, registers this
 * fragment as their click listener, sets the unread row and reads the login name and cached
 * community text from the "data" preferences. onClick builds one Intent per tap and starts the
 * matching activity, some for a result. onActivityResult then forwards the returned Intent to
 * ChatActivity for request 27 or to LoginActivity for request 1.
 */
package com.cyvonor.doctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvonor.doctor.activity.AppointmentActivity;
import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.ForumListActivity;
import com.cyvonor.doctor.activity.ForumMessageActivity;
import com.cyvonor.doctor.activity.LoginActivity;
import com.cyvonor.doctor.activity.NameEditActivity;
import com.cyvonor.doctor.activity.PatientListActivity;
import com.cyvonor.doctor.activity.PrescriptionHistoryActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.SimplePicturePrescriptionActivity;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.activity.WritePrescriptionActivity;
import com.qq.xg.common.NotificationService;

public class DiscoverFragment extends Fragment implements View.OnClickListener{
	private RelativeLayout newMsgRL,communityRL,writesRL,informationRl,prescriptionRL,uploadPrescriptionRL,simplePicturePrescriptionRL
	,simpleBroadCastRL;
	/**
	 * communityMsg shows the community text cached in preferences under "communityContent".
	 */
	private TextView messageTV, newMsgTV,communityMsg;
	private String doctorAccountNo = "", communityContent;
	private SharedPreferences sharedata;
	private Context context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover_items, container, false);
		newMsgRL = view.findViewById(R.id.new_message_rl);
		communityRL = (RelativeLayout) view.findViewById(R.id.community_rl);
		writesRL = (RelativeLayout) view.findViewById(R.id.writes_rl);
		informationRl = (RelativeLayout) view.findViewById(R.id.information_rl);
		prescriptionRL = (RelativeLayout) view.findViewById(R.id.prescription_rl);
		uploadPrescriptionRL = (RelativeLayout) view.findViewById(R.id.upload_prescription_rl);
		simplePicturePrescriptionRL = (RelativeLayout) view.findViewById(R.id.simple_picture_prescription_rl);
		messageTV = view.findViewById(R.id.message_tv);
		newMsgTV = (TextView) view.findViewById(R.id.new_msg_tv);
		communityMsg = (TextView) view.findViewById(R.id.community_message);
		informationRl.setOnClickListener(this);
		newMsgRL.setOnClickListener(this);
		communityRL.setOnClickListener(this);
		prescriptionRL.setOnClickListener(this);
		uploadPrescriptionRL.setOnClickListener(this);
		simplePicturePrescriptionRL.setOnClickListener(this);
		writesRL.setOnClickListener(this);
		simpleBroadCastRL = (RelativeLayout) view.findViewById(R.id.simple_broadcast_rl);
		simpleBroadCastRL.setOnClickListener(this);
		messageTV.setOnClickListener(this);
		// Example: a count of 3 shows the row with "3条新消息"; a count of 0 or less hides it.
		int count = NotificationService.getInstance(getActivity()).getCount();
		if (count > 0) {
			newMsgRL.setVisibility(View.VISIBLE);
			newMsgTV.setText(count + "条新消息");
		} else {
			newMsgRL.setVisibility(View.GONE);
		}
		// context is set after the notification lookup above, which uses getActivity() directly.
		context = getActivity();
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		communityContent = sharedata.getString("communityContent", "");
		// An empty stored value keeps whatever text the layout gives the view.
		if (!communityContent.equals("")) {
			communityMsg.setText(communityContent);
		}
		return view;
	}
	/**
	 * Repeats the unread logic from onCreateView so the row can change after creation; it needs
	 * onCreateView to have run, since newMsgRL and newMsgTV are bound there.
	 */
	public void updateUnread(){
		int count = NotificationService.getInstance(getActivity()).getCount();
		if (count > 0) {
			newMsgRL.setVisibility(View.VISIBLE);
			newMsgTV.setText(count + "条新消息");
		}else {
			newMsgRL.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without an Intent are ignored before the request code is
		// checked.
		if (null != data && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			//从选择就诊人处返回
				case 27:
                    // The returned Intent is reused with all its extras and only its target class
                    // changed, so the chat screen receives whatever the picker put in.
                    boolean isChat = data.getBooleanExtra("chat", false);
					if (isChat) {
						//进入聊天页面
						data.setClass(getActivity(), ChatActivity.class);
						startActivity(data);
					}
					break;
				case 1:
					// Finishing the host after starting login removes it from the back stack.
					data.setClass(getActivity(), LoginActivity.class);
					startActivity(data);
					getActivity().finish();
					break;
				default:
					break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.new_message_rl:
		// The row and the text view share this branch; notifications are cleared before the
		// message list opens.
		case R.id.message_tv:
			//清除通知栏通知标识
			NotificationService.getInstance(getActivity().getApplicationContext()).deleteAll();
			intent.setClass(getActivity(), ForumMessageActivity.class);
			startActivity(intent);
			break;
		case R.id.community_rl://医生社区
			intent.setClass(getActivity(), ForumListActivity.class);
			startActivity(intent);
			break;
		case R.id.information_rl://资讯
			// Opens the news list in the in-app web view, passing its address under "pageUrl".
			intent.putExtra("pageUrl", "https://m.clinic.example/cms/recommendList.action?fromAccountType=doctor&pageNumber=0&pageSize=10");
			intent.setClass(getActivity(), WebViewActivity.class);
			startActivity(intent);
			break;
		case R.id.writes_rl:
			intent.setClass(getActivity(), WritePrescriptionActivity.class);
			startActivity(intent);
			break;
		case R.id.clinic_rl:
			intent.setClass(getActivity(), AppointmentActivity.class);
			startActivity(intent);
			break;
		case R.id.prescription_rl://开处方
			intent.setClass(getActivity(), SimplePicturePrescriptionActivity.class);
			intent.putExtra("isFirst", true);
			intent.putExtra("isPic", true);
			// Request code 27 sends the result to onActivityResult, which opens a chat when the
			// result sets "chat" true.
			startActivityForResult(intent, 27);
			break;
		case R.id.prescription_history_rl:
			intent.setClass(getActivity(), PrescriptionHistoryActivity.class);
			intent.putExtra("patientAccountNo","");
			startActivityForResult(intent, 27);
			break;
		case R.id.upload_prescription_rl:
			intent.setClass(getActivity(), PatientListActivity.class);
			intent.putExtra("pickPatient",true);
			intent.putExtra("isFirst",true);
			intent.putExtra("isPic",true);
			// Request code 2 has no case in onActivityResult, so its result reaches the default
			// branch.
			startActivityForResult(intent, 2);
			break;
		case R.id.simple_picture_prescription_rl:
			intent.setClass(getActivity(), PatientListActivity.class);
			intent.putExtra("pickPatient",true);
			startActivityForResult(intent, 27);
			break;
		case R.id.simple_broadcast_rl:
			// Uses its own Intent instead of the shared one, passing "broadcast" true and a title
			// to the name editor.
			Intent simpleBroadcastIntent = new Intent(getActivity(), NameEditActivity.class);
			simpleBroadcastIntent.putExtra("broadcast", true);
			simpleBroadcastIntent.putExtra("title", "门诊通知");
			startActivity(simpleBroadcastIntent);
			break;
		default:
			break;
		}
	}

}
