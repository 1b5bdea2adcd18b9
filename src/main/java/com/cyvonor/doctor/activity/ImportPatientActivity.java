/*
 * Lets a doctor pick entries from the phone's contacts and register each picked one as a patient
 * on the server. An AsyncTask reads the phone contacts off the main thread and marks the numbers
 * already stored as patients in the local FinalDb. It then sorts the contacts by pinyin initials
 * and hands the list to the adapter together with a map of flags keyed by number. Tapping a row
 * adds the contact to addedList or removes it, and pressing save starts one AddPatientThread for
 * each picked contact. Each thread posts its outcome to the main-thread handler, which shows a
 * toast or broadcasts the new patient's account, and closes the screen once count equals the
 * number of picked contacts.
 */
package com.cyvonor.doctor.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ImportContactAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ContactBean;
import com.cyvonor.model.Patient;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 
 * @Description:从手机通讯录获取数据，进行选择性添加，需要与服务器进行交互
 */
public class ImportPatientActivity extends BaseActivity {

	/**
	 * Save button; it is visible only while at least one contact is picked (see the item click
	 * listener).
	 */
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView mAddIV;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;

	@ViewInject(id = R.id.patient_listview)
	private ListView mListView;

	private ImportContactAdapter mAdapter;

	@ViewInject(id = R.id.search_edittext)
	private EditText searchET;

	@ViewInject(id = R.id.selector_tv)
	private TextView selectorTV;

	@ViewInject(id = R.id.sideBar)
	private SideBar sideBar;

	@ViewInject(id = R.id.tv_title)
	private TextView tv_Title;

	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout RLloading;

	private Context context;

	/**
	 * Number of add requests that got a non-null server reply. Worker threads increment it under a
	 * lock on the activity, and the handler compares it with addedList's size.
	 */
	private int count = 0;

	/**
	 * Id taken from the launching intent, or -1 if it is absent, and echoed in each new-patient
	 * broadcast.
	 */
	private int broadcastID;

	/**
	 * Flag map handed to the adapter and keyed by mobile number: 1 marks a number already stored
	 * as a local patient, 2 a number picked on this screen. Numbers with neither flag are absent
	 * from the map.
	 */
	private HashMap<String, Integer> flagMap;
	/**
	 * Contacts picked for import. It is created in onPostExecute, so it stays null until loading
	 * finishes.
	 */
	private ArrayList<ContactBean> addedList;

	/** 用于存放本地数据库中已存在患者的手机号，用来比对手机号，进行过滤 */
	private ArrayList<String> tempList = new ArrayList<String>();

	/**
	 * 查询联系人时使用的列
	 */
	private static final String[] PHONES_PROJECTION = new String[] { "display_name", "data1", "photo_id",
			"contact_id" };

	/**
	 * 联系人名称
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;

	/**
	 * 电话号码
	 */
	private static final int PHONES_NUMBER_INDEX = 1;

	/**
	 * 头像ID
	 */
	private static final int PHONES_PHOTO_ID_INDEX = 2;

	/**
	 * 联系人的ID
	 */
	private static final int PHONES_CONTACT_ID_INDEX = 3;

	/** 存放所有联系人的容器 */
	private ArrayList<ContactBean> mContactsList = new ArrayList<ContactBean>();

	/**
	 * Runs on the main thread and receives results from AddPatientThread: what 1 carries a created
	 * Patient, 2 a server message string, and 5 a failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Checked before the switch, so the last reply's toast or broadcast is still shown as
			// the screen finishes. For example, with 3 picks the third counted reply closes the
			// screen.
			if (count == addedList.size()) {
				RLloading.setVisibility(View.GONE);
				finish();
			}
			switch (msg.what) {
			case 5:
				Toast.makeText(ImportPatientActivity.this, "添加患者失败", Toast.LENGTH_SHORT).show();
				break;

			case 2:
				Toast.makeText(ImportPatientActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;

			case 1:
				if (msg.obj != null && (msg.obj instanceof Patient)) {
					Patient patient = (Patient) msg.obj;
					// A created patient without an accountNo is reported as a number that is
					// already registered.
					if (patient.getAccountNo() != null) {
						Intent intent = new Intent();
						// The broadcast carries the new account number and the id the caller
						// passed in.
						intent.setAction("chat.newpatientDoctor");
						intent.putExtra("patient", patient.getAccountNo());
						intent.putExtra("broadcastID", broadcastID);
						sendBroadcast(intent);
					} else {
						Toast.makeText(ImportPatientActivity.this, patient.getFullName() + "的手机号码已被注册",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}

	};
	private String mAccountNo;
	private FinalDb finalDb;
	private SharedPreferences sharedata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = ImportPatientActivity.this;
		setContentView(R.layout.activity_edit_patient_group);

		// Opens the local database at version 4 with an upgrade listener; the loader checks each
		// contact's number against its Patient rows.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Logged-in doctor's account, sent as fromAccountNo with each add request; it is empty if
		// none is stored.
		mAccountNo = sharedata.getString("loginname", "");

		tv_Title.setText("添加手机联系人");

		broadcastID = getIntent().getIntExtra("broadcastID", -1);

		/** 默认从手机通讯录里获取数据 */
		LoadContact loadContact = new LoadContact();
		// Loading runs in the background; until it completes, addedList and flagMap are null.
		loadContact.execute();
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private ArrayList<ContactBean> getPhoneContacts() {
		// Reads every phone row of the contacts provider, skips rows without a number, appends one
		// ContactBean per row to mContactsList and returns that same list. A contact with two
		// numbers yields two beans.
		ContentResolver resolver = getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null,
				null, null);

		// If query returns null, the list is returned unchanged.
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;

				// 得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

				// 得到联系人ID
				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

				// 得到联系人头像ID
				Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

				ContactBean contact = new ContactBean();
				contact.setName(contactName);
				contact.setNumber(phoneNumber);
				// The initials drive the sort. The order number maps A..Z to 1..26, and anything
				// else to 27.
				contact.setPingyin(getPingYin(contact.getName()));
				contact.setPingyinOrderNo(getPingYinOrderNo(contact.getPingyin()));
				mContactsList.add(contact);

			}

			phoneCursor.close();
		}
		return mContactsList;
	}

	/**
	 * 得到手机SIM卡联系人信息
	 **/
	private void getSIMContacts() {
		// Reads the SIM card's contacts through the icc/adn provider and builds a bean for each
		// row that has a number.
		ContentResolver resolver = getContentResolver();
		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, null);

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到手机号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空的或者为空字段 跳过当前循环
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				// 得到联系人名称
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

				ContactBean contact = new ContactBean();
				contact.setName(contactName);
				contact.setNumber(phoneNumber);
				contact.setPingyin(getPingYin(contact.getName()));
				contact.setPingyinOrderNo(getPingYinOrderNo(contact.getPingyin()));
			}

			phoneCursor.close();
		}
	}

	// 初始化并显示联系人列表
	private void initView(List<ContactBean> mContactsList) {
		// The adapter gets the handler and flagMap; its map is used below to tell picked, stored
		// and untouched numbers apart.
		mAdapter = new ImportContactAdapter(context, mContactsList, 1, handler, flagMap);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageView imageView = view.findViewById(R.id.check_icon_iv);
				ContactBean contact = (ContactBean) parent.getItemAtPosition(position);
				String patientMobile = contact.getNumber();
				// Rows are keyed by number: a number absent from the map becomes picked (flag 2)
				// and its contact joins addedList.
				if (!mAdapter.getMap().containsKey(patientMobile)) {

					mAdapter.getMap().put(patientMobile, 2);
					addedList.add(contact);
					Log.e("标记患者", contact.getName());
					imageView.setImageResource(R.drawable.selected_green);
				} else {
					int flag = mAdapter.getMap().get(patientMobile);
					// Only picked rows (flag 2) toggle back; taps on numbers flagged 1 as already
					// stored do nothing.
					if (flag == 2) {
						mAdapter.getMap().remove(patientMobile);
						Log.e("移除患者", contact.getName());
						addedList.remove(contact);
						imageView.setImageResource(R.drawable.unselected);
					}
				}
				// The save button follows the pick count.
				if (addedList.size() > 0) {
					mAddIV.setVisibility(View.VISIBLE);
				} else {
					mAddIV.setVisibility(View.GONE);
				}
			}
		});

	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			if (addedList.size() > 0) {
				RLloading.setVisibility(View.VISIBLE);
				// One thread per picked contact, so the requests run in parallel and their replies
				// reach the handler in any order. Gender, age and memo are sent as null.
				for (ContactBean contact : addedList) {
					AddPatientThread thread = new AddPatientThread(contact.getName(), contact.getNumber(), null, null,
							null);
					thread.start();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 汉字转换成拼音首字母，首字符不是字母时返回"{}"
	 */
	private String getPingYin(String name) {
		// Builds initials from the name. A character with a Hanyu pinyin reading contributes the
		// first letter of its first reading, and any other character is kept as is: 张三 gives "zs",
		// then "ZS". An upper-cased result that is empty or does not start with a letter A-Z
		// becomes "{}".
		String pinyin = "";
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyinArray != null) {
				pinyin += pinyinArray[0].charAt(0);
			} else {
				pinyin += c;
			}
		}
		if (pinyin != null) {
			pinyin = pinyin.toUpperCase().trim();
			if (pinyin.toCharArray().length > 0) {
				char ch = pinyin.toCharArray()[0];
				// 65 and 90 are 'A' and 'Z'. Because '{' compares after 'Z', such contacts sort
				// after all contacts with letter initials.
				if (ch < 65 || ch > 90) {
					pinyin = "{}";
				}
			} else {
				pinyin = "{}";
			}
		} else {
			pinyin = "{}";
		}
		return pinyin;
	}

	/**
	 * Maps initials to 1..26 for A..Z: "ZS" gives 'Z' - 65 + 1 = 26. Null, empty or "{}" give 27.
	 */
	private int getPingYinOrderNo(String pinyin) {
		if (pinyin == null || pinyin.equals("")) {
			return 27;
		} else {
			char ch = pinyin.trim().toCharArray()[0];
			Log.e("char", ch + "");
			if (ch >= 65 && ch <= 90) {
				return ch - 65 + 1;
			} else {
				return 27;
			}
		}
	}

	/**
	 * Orders beans by their initials string and places beans whose initials are null last.
	 */
	private class ContentComparator implements Comparator<ContactBean> {
		@Override
		public int compare(ContactBean o1, ContactBean o2) {
			if (o1.getPingyin() == null) {
				return 1;
			}
			if (o2.getPingyin() == null) {
				return -1;
			}
			return o1.getPingyin().compareTo(o2.getPingyin());
		}
	}

	/**
	 * Loads the contacts in the background, then builds the selection state and the list on the
	 * main thread.
	 */
	class LoadContact extends AsyncTask<Void, Void, List<ContactBean>> {

		@Override
		protected void onPreExecute() {
			RLloading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected List<ContactBean> doInBackground(Void... params) {
			ArrayList<ContactBean> phoneContacts = getPhoneContacts();
			/** 对手机号进行过滤，找出本地数据库中已存在患者的手机号 */
			for (ContactBean contact : phoneContacts) {
				// Single quotes in the number are doubled so the number stays inside the where
				// clause's string literal. A match means the number already belongs to a stored
				// patient.
				List<Patient> patients = finalDb.findAllByWhere(Patient.class,
						"mobile = '" + contact.getNumber().replace("'", "''") + "'");
				if (patients.size() > 0) {
					tempList.add(contact.getNumber());
				}
			}
			return phoneContacts;
		}

		@Override
		protected void onPostExecute(List<ContactBean> contacts) {
			RLloading.setVisibility(View.GONE);
			Collections.sort(contacts, new ContentComparator());

			// Each load starts a fresh selection state, and the flag map begins with 1 for every
			// number found in the local database.
			addedList = new ArrayList<ContactBean>();
			flagMap = new HashMap<String, Integer>();
			/** 本地已存在患者的手机号，用来与通讯录号码作比对，进行过滤 */
			if (tempList != null) {
				for (String mobile : tempList) {
					flagMap.put(mobile, 1);
				}
			}
			initView(contacts);
			// The side bar is attached only after the adapter is set on the list.
			sideBar.setListView(mListView);
			sideBar.setTextView(selectorTV);

			super.onPostExecute(contacts);
		}
	}

	/**
	 * 向服务器提交新增患者的线程
	 * 
	 */
	private class AddPatientThread extends Thread {

		private String name;
		private String mobile;
		private String gender;
		private String age;
		private String memo;

		public AddPatientThread(String name, String mobile, String gender, String age, String memo) {
			super();
			this.name = name;
			this.mobile = mobile;
			this.gender = gender;
			this.age = age;
			this.memo = memo;
		}

		@Override
		public void run() {
			try {
				// flag becomes true once the handler has been sent either a created patient or a
				// server message; otherwise message 5 reports a failure.
				boolean flag = false;
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", mAccountNo);
				map.put("fullName", name);
				map.put("mobile", mobile);
				map.put("sex", gender);
				map.put("age", age);
				map.put("memo", memo);
				Log.e("新增患者的提交参数", "doctorAccountNo=" + mAccountNo + ",fullName=" + name + ",mobile=" + mobile + ",sex="
						+ gender + ",age=" + age + ",memo=" + memo);
				// Blocking post on this worker thread; a null result skips both counting and
				// parsing.
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://gateway.doctor-service.example/gateway/addDoctorPatient.action", map);
				if (result != null) {
					// All worker threads share count, so the increment is locked on the activity.
					// It counts replies whether or not they report success.
					synchronized (ImportPatientActivity.this) {
						count++;
					}
					Log.e("收到添加患者返回值", result);
					JSONObject obj = new JSONObject(result);
					if (obj.has("errorCode")) {
						String errorCode = obj.getString("errorCode");
						// ACK means the patient was created. The Patient built here is only passed
						// to the handler.
						if (errorCode != null && errorCode.equals("ACK")) {
							flag = true;
							Patient patient = new Patient();
							patient.setSex(gender);
							patient.setFullName(name);
							patient.setMobile(mobile);
							patient.setGuest(1);
							if (obj.has("accountNo")) {
								patient.setAccountNo(obj.getString("accountNo"));
							}
							if (obj.has("pinYin")) {
								patient.setPingyin(obj.getString("pinYin"));
							}
							patient.setDoctorAccountNo(mAccountNo);
							Message msg = handler.obtainMessage(1);
							msg.obj = patient;
							msg.sendToTarget();
						} else if (obj.has("message")) {
							String message = obj.getString("message");
							if (message != null) {
								flag = true;
								Message msg = handler.obtainMessage(2);
								msg.obj = message;
								msg.sendToTarget();
							}
						}
					}
				}
				if (!flag) {
					Message msg = handler.obtainMessage(5);
					msg.sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Request or JSON parse exceptions also end in message 5.
				Message msg = handler.obtainMessage(5);
				msg.sendToTarget();
			}
			super.run();
		}
	}

}
