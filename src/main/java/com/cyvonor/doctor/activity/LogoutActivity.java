/*
 * Signs the doctor out of the IM service as soon as this full-screen activity is created, then
 * wipes the local session and ends the process. onCreate reads the stored login name first and
 * logout() calls the IM SDK. Both of its callbacks lead to logoutSuccess(), which clears the user
 * singletons and blanks the saved credentials.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

public class LogoutActivity extends BaseActivity{
	private SharedPreferences sharedata;
	private Context context;
	private String doctorAccountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout_dialog);
		context = this;
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Read before logoutSuccess blanks "loginname", because it names the per-account keys
		// cleared there.
		doctorAccountNo = sharedata.getString("loginname", "");

		logout();
	}

	/**
	 * im服务登出
	 */
	private void logout() {
		V2TIMManager.getInstance().logout(new V2TIMCallback() {
			@Override
			public void onSuccess() {
				Log.i("imsdk", "success");
				logoutSuccess();
			}

			@Override
			public void onError(int code, String desc) {
				Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
				// An IM error still clears the local session, so sign-out goes ahead whether or
				// not the IM logout succeeds.
				logoutSuccess();
			}
		});
	}

	private void logoutSuccess() {
		UserInfo.getInstance().setId(null);
		MessageEvent.getInstance().clear();
		FriendshipInfo.getInstance().clear();
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString("loginname", "");
		editor.putString("IMUserSig_" + doctorAccountNo, "");
		editor.putString("IMUserSigExpireTime_" + doctorAccountNo, "");
		editor.putString("user_access_token_" + doctorAccountNo, "");
		// commit() writes synchronously, so the blanked values are on disk before System.exit ends
		// the process.
		editor.commit();

		finish();
		System.exit(0);
	}
}
