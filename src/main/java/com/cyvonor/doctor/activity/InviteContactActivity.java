/*
 * Lists the phone's contacts that have a number, filters them by name or number, and acts on the
 * one tapped. A LoadContactsThread reads the contacts and posts them to the main thread through
 * MyHandler as message 1. afterLoadContacts stores them in allContacts, and filter() copies the
 * matches into shownContacts, which both the ContactAdapter and the item click read by position.
 * In invite mode a pick opens DoctorFriendInviteActivity and passes its RESULT_OK back up; in any
 * other mode the pick is returned at once as a Patient.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 从手机通讯录选择联系人：
 * opt为invite(邀请患者)或inviteDoctor(邀请医生)时，选中后进入短信邀请页面，邀请成功返回RESULT_OK；
 * 其他情况(添加患者、发送处方等)返回选中的联系人(contactPatient，含姓名和手机号)
 */
public class InviteContactActivity extends BaseActivity {

	private static final int REQUEST_SMS_INVITE = 1;

	private String opt;
	private final List<String[]> allContacts = new ArrayList<String[]>();
	/**
	 * The matching subset of allContacts; the adapter and the item click index into this list, so
	 * every change to it must be followed by notifyDataSetChanged.
	 */
	private final List<String[]> shownContacts = new ArrayList<String[]>();
	private ContactAdapter adapter;
	private MyHandler handler;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	@ViewInject(id = R.id.et_search)
	private EditText searchET;// 搜索姓名或手机号
	@ViewInject(id = R.id.tv_empty)
	private TextView emptyTV;
	@ViewInject(id = R.id.lv_list)
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		opt = getIntent().getStringExtra("opt");
		setContentView(R.layout.activity_invite_contact);
		// The handler must exist before the loader thread starts, because the thread posts its
		// result through this field.
		handler = new MyHandler(this);
		initView();
		// The watcher is already attached, so this preset text runs filter() on an empty list; the
		// keyword only takes effect when afterLoadContacts calls filter() again.
		String fullName = getIntent().getStringExtra("fullName");
		if (UtilString.isNotBlank(fullName)) {
			searchET.setText(fullName);
		}
		new LoadContactsThread().start();
	}

	private void initView() {
		searchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filter();
			}
		});
		adapter = new ContactAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickContact(shownContacts.get(position));
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

	private void filter() {
		String keyword = searchET.getText().toString().trim();
		shownContacts.clear();
		for (String[] contact : allContacts) {
			// An empty keyword keeps every contact. Otherwise this is a case-sensitive substring
			// test on name or number, e.g. keyword 138 keeps 13800000000 and also any name
			// containing 138.
			if (keyword.length() == 0 || contact[0].contains(keyword) || contact[1].contains(keyword)) {
				shownContacts.add(contact);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void pickContact(String[] contact) {
		if ("invite".equals(opt) || "inviteDoctor".equals(opt)) {
			// An explicit inviteType extra wins; when it is blank, inviteDoctor maps to doctor and
			// invite maps to patient.
			String inviteType = getIntent().getStringExtra("inviteType");
			if (UtilString.isBlank(inviteType)) {
				inviteType = "inviteDoctor".equals(opt) ? "doctor" : "patient";
			}
			Intent intent = new Intent(this, DoctorFriendInviteActivity.class);
			intent.putExtra("sendType", "sms");
			intent.putExtra("inviteType", inviteType);
			intent.putExtra("fullName", contact[0]);
			intent.putExtra("mobile", contact[1]);
			intent.putExtra("initDoctorId", getIntent().getStringExtra("initDoctorId"));
			startActivityForResult(intent, REQUEST_SMS_INVITE);
			return;
		}
		// Callers outside invite mode receive a Patient that carries only the name and the cleaned
		// number, under the key contactPatient.
		Patient patient = new Patient();
		patient.setFullName(contact[0]);
		patient.setMobile(contact[1]);
		Intent data = new Intent();
		data.putExtra("contactPatient", patient);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding RESULT_OK lets a caller such as DoctorFriendSendTypeActivity close in turn;
		// any other result keeps the list open for another pick.
		if (requestCode == REQUEST_SMS_INVITE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * 读取通讯录中的手机号(去掉空格、横线和+86前缀)，同名同号只保留一条
	 */
	private class LoadContactsThread extends Thread {
		@Override
		public void run() {
			List<String[]> contacts = new ArrayList<String[]>();
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
						null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				// The query can return a null cursor, so the loop checks it; rows arrive sorted by
				// display name.
				while (cursor != null && cursor.moveToNext()) {
					String name = cursor.getString(0) == null ? "" : cursor.getString(0);
					// Whitespace and hyphens are removed before the prefix check, so "+86
					// 138-0000-0000" becomes "13800000000".
					String number = cursor.getString(1) == null ? "" : cursor.getString(1).replaceAll("[\\s-]", "");
					if (number.startsWith("+86")) {
						number = number.substring(3);
					}
					// Numbers that end up empty after cleaning are skipped, so a null number never
					// enters the list.
					if (number.length() == 0) {
						continue;
					}
					boolean exists = false;
					// The linear scan keeps the first row of each name-number pair, while the same
					// number under two names stays as two rows; its cost grows with the square of
					// the row count.
					for (String[] c : contacts) {
						if (c[0].equals(name) && c[1].equals(number)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						contacts.add(new String[]{name, number});
					}
				}
			} catch (Exception e) {
				// Any failure, such as a missing contacts permission, still falls through and
				// sends whatever was collected before it, possibly an empty list.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// The list is handed to the main thread because the views and the shared lists are
			// only touched there.
			handler.sendMessage(handler.obtainMessage(1, contacts));
		}
	}

	private void afterLoadContacts(List<String[]> contacts) {
		allContacts.clear();
		allContacts.addAll(contacts);
		emptyTV.setText("通讯录中没有手机联系人");
		// The hint reflects the whole address book, not the filter, so a search with no hits shows
		// an empty list without the hint.
		emptyTV.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
		filter();
	}

	static class MyHandler extends Handler {
		/**
		 * The weak reference lets a closed activity be collected while the loader's message is
		 * still queued; that message is then dropped.
		 */
		WeakReference<InviteContactActivity> mActivity;

		MyHandler(InviteContactActivity activity) {
			mActivity = new WeakReference<InviteContactActivity>(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			InviteContactActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.afterLoadContacts((List<String[]>) msg.obj);
				break;
			}
		}
	}

	private class ContactAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shownContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return shownContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The root of item_invite_contact must itself be a TextView for this cast and for
			// recycling to work.
			TextView tv = (TextView) convertView;
			if (tv == null) {
				tv = (TextView) LayoutInflater.from(InviteContactActivity.this).inflate(R.layout.item_invite_contact, parent, false);
			}
			String[] contact = shownContacts.get(position);
			tv.setText(contact[0] + "    " + contact[1]);
			return tv;
		}
	}
}
