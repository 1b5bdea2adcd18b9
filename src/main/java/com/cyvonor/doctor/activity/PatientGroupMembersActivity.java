/*
 * Shows one patient group of the logged-in doctor and lets the doctor rename it, add members
 * through a picker screen, remove members with a row button, save, or delete the whole group.
 * Members come from the local FinalDb store and from a gateway request whose rows handler delivers
 * to the UI thread as message 1. Edits stay in addAccountList and deleteAccountList until save.
 * Save sends additions, then removals or the rename, then rewrites the local rows, each step
 * starting the next. Worker threads report back through numbered handler messages that refresh the
 * adapter, show a failure toast or finish the activity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.Result;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class PatientGroupMembersActivity extends BaseActivity {

	private Context context;

	@ViewInject(id = R.id.listview)
	private ListView mGroupListView;

	@ViewInject(click = "click", id = R.id.group_menber_add)
	private RelativeLayout groupMemberAdd;

	@ViewInject(id = R.id.group_name)
	private TextView mGroupNameET;

	@ViewInject(click = "click", id = R.id.delete_group_btn)
	private Button mBtnDelete;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;

	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView mSaveTV;

	@ViewInject(id = R.id.group_menber_tv)
	private TextView mMemberCount;

	@ViewInject(id = R.id.tv_title)
	private TextView mTitleTV;

	/**
	 * Rows the adapter shows; the adapter keeps this same object, so later updates change its
	 * contents in place rather than replacing it.
	 */
	private GroupMemberAdapter mAdapter;
	private List<Patient> list;
	/**
	 * Accounts added on this screen but not yet sent to the server; an account is never in both
	 * this list and deleteAccountList.
	 */
	private List<String> addAccountList;
	/**
	 * Accounts removed on this screen but not yet sent to the server.
	 */
	private List<String> deleteAccountList;
	/**
	 * Every patient stored locally for this doctor, used to turn account numbers picked on another
	 * screen into Patient rows.
	 */
	private List<Patient> allPatientList;
	private LayoutInflater inflater;
	private String groupName;
	/**
	 * Group name as the server knows it; null while the group is new, and set to groupName once an
	 * add request succeeds.
	 */
	private String oldGroupName;

	private DialogSelect dialog;
	private SwipeListView mListView;

	/**
	 * Account numbers handed to the picker screen so it can tell which patients are already
	 * members.
	 */
	private ArrayList<String> patientAccounts;

	private SharedPreferences sharedata;
	private FinalDb finalDb;
	private String mAccountNo;

	private Bitmap defaultIcon;

	/**
	 * Set while a save or group delete is in flight so further taps do nothing; handler messages
	 * 6, 7 and 8 clear it.
	 */
	private Boolean isSaveCalled;
	private Boolean isUpdating;

	// Escapes single quotes for use inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.activity_patient_group_members);
		// A non-null extra means an existing group is being edited; null means a new group is
		// being created.
		groupName = getIntent().getStringExtra("groupName");
		if (null != groupName) {
			mGroupNameET.setText(groupName);
			mTitleTV.setText("分组成员");
			oldGroupName = groupName;
		} else {
			mGroupNameET.setHint("请输入分组名称");
		}

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");

		// Opens the local database with schema version 4; FinalDbUpdateListener handles schema
		// upgrades.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
			new FinalDbUpdateListener());
		allPatientList = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + escapeSql(mAccountNo) + "'");

		list = new ArrayList<Patient>();
		addAccountList = new ArrayList<>();
		deleteAccountList = new ArrayList<>();
		patientAccounts = new ArrayList<>();

		mListView = findViewById(R.id.listView);

		defaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_man);
		isUpdating = false;

		synchronized (list) {

			//如果有分组名称，则获取分组
			if (null != groupName) {
				isUpdating = true;
				// The server copy of the members arrives later as message 1 and replaces whatever
				// the local query below put in list.
				new getPatientThread().start();
				try{
					list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + escapeSql(groupName) + "'");
				}catch (Exception e){
					e.printStackTrace();
				}

			}else {
				// A new group can start with one member passed in by the caller; it counts as a
				// pending addition so the save sends it.
				Patient patient = (Patient) this.getIntent().getSerializableExtra("patient");
				if (patient != null) {
					Log.e("从Intent得到Paitent\t", patient.getAccountNo());
					list.add(patient);
					patientAccounts.add(patient.getAccountNo());
					addAccountList.add(patient.getAccountNo());
				}
			}

			Log.e("listsize", list.size() + "");

			initView();
		}

		isSaveCalled = false;

		mGroupNameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Save stays hidden while the name is empty, or while it matches the saved name
				// and nothing was added or removed. The same rule is repeated after a row removal
				// and after the picker returns, so all three must change together.
				groupName = s.toString().trim();
				if (groupName == null || groupName.equals("")) {
					mSaveTV.setVisibility(View.GONE);
				} else {
					if (oldGroupName != null && oldGroupName.equals(groupName) && addAccountList.size() == 0 && deleteAccountList.size() == 0) {
						mSaveTV.setVisibility(View.GONE);
					} else {
						mSaveTV.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


	}


	private void initView() {

		if (list.size() >= 0) {
			// Rows are ordered by pinyin, and rows without pinyin go after the others.
			Collections.sort(list, new ContentComparator());
		}
		mAdapter = new GroupMemberAdapter(list);

		mAdapter.setRightItemClickListener(new onRightItemClickListener() {
			@Override
			public void onRightItemClick(View v, int position) {
				if (list.get(position) == null) {
					return;
				}
				// The swipe row is removed from the view before the list entry, and the position
				// is still read from list here.
				mListView.deleteItem((View) v.getParent());
				String account_no = list.get(position).getAccountNo();
				if (null != account_no && !account_no.equals("")) {
					if (addAccountList.contains(account_no)) {
						addAccountList.remove(account_no);
					} else {
						deleteAccountList.add(account_no);
					}
					patientAccounts.remove(account_no);
				}
				list.remove(position);
				if (groupName == null || groupName.equals("")) {
					mSaveTV.setVisibility(View.GONE);
				} else {
					if (oldGroupName != null && oldGroupName.equals(groupName) && addAccountList.size() == 0 && deleteAccountList.size() == 0) {
						mSaveTV.setVisibility(View.GONE);
					} else {
						mSaveTV.setVisibility(View.VISIBLE);
					}
				}

				mAdapter.notifyDataSetChanged();

			}
		});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list.get(position) == null) {
					return;
				}
				Intent i = new Intent();
				Patient patient = list.get(position);
				i.putExtra("doctorAccountNo", mAccountNo);
				i.putExtra("patient", patient);

				i.putExtra("patientAccountNo", patient.getAccountNo());
				i.putExtra("userId", patient.getAccountNo());

				i.putExtra("guest", patient.getGuest() + "");
				i.setClass(context, PatientRecordActivity.class);
				startActivity(i);
			}
		});

	}

	public void click(View v) {
		switch (v.getId()) {

			case R.id.toback:
				// The screen counts as changed if the typed name differs from the saved one or any
				// addition or removal is pending. A new group (oldGroupName null) with only a
				// typed name and no members closes without asking.
				String edName = mGroupNameET.getText().toString();
				Boolean isChanged = false;
				if (null != edName && oldGroupName != null && !edName.equals(oldGroupName)) {
					isChanged = true;
				}
				if (null != deleteAccountList && deleteAccountList.size() > 0) {
					isChanged = true;
				}
				if (null != addAccountList && addAccountList.size() > 0) {
					isChanged = true;
				}

				if (isChanged) {
					showExitDialog();
				} else {
					this.finish();
				}
				break;

			case R.id.delete_group_btn:
				if (!isSaveCalled) {
					isSaveCalled = true;
					// Removes the group's local rows on a worker thread. A group that was never
					// saved has no server request, so the screen stays open and isSaveCalled stays
					// set.
					new Thread() {
						@Override
						public void run() {
							finalDb.deleteByWhere(Patient.class, "doctorAccountNo='" + escapeSql(oldGroupName) + "'");
							super.run();
						}
					}.start();
					if (null != oldGroupName) {
						new deleteGroupThread().start();
					}
				}
				break;
			case R.id.group_menber_add:

				// Rebuilt from list so the picker sees the current members, unsaved additions
				// included.
				patientAccounts.clear();
				for (Patient p : list) {
					patientAccounts.add(p.getAccountNo());
				}
				Intent i = new Intent();
				i.setClass(context, EditPatientGroupActivity.class);
				i.putStringArrayListExtra("patientAccounts", patientAccounts);
				// Request code 1; onActivityResult handles the result without checking the code.
				startActivityForResult(i, 1);
				break;
			case R.id.save_tv:
				if (!isSaveCalled) {
					// Choice of first step, traced: a new group with no pending change still goes
					// to the add request so it gets created; a saved group with additions also
					// starts there. A saved group with only removals or a new name goes to the
					// delete request. A saved group with nothing changed only rewrites the local
					// rows.
					if (groupName == null || groupName.equals("")) {
						Toast.makeText(this, "请输入分组名称", Toast.LENGTH_SHORT).show();
						isSaveCalled = false;
					} else {
						isSaveCalled = true;
						// Saving is a chain. A new or enlarged group goes through
						// addPatientThread, whose message 6 then starts the delete request or
						// savePatient. The delete request, once it succeeded, goes on to
						// savePatient, and savePatient's message 7 closes the screen. A failed
						// add or delete ends in message 8, which keeps the screen. isSaveCalled
						// blocks a second tap until message 6, 7 or 8 clears it.
						if (addAccountList.size() > 0 || (deleteAccountList.size() == 0 && oldGroupName == null)) {
							new addPatientThread().start();
						} else if (deleteAccountList.size() > 0 || oldGroupName == null || !groupName.equals(oldGroupName)) {
							new deleteGroupMemberThread().start();
						} else {
							savePatient();
						}
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Loads the group's members from the server. Local additions and removals made before the
	 * reply are applied to the reply, so pending edits stay visible.
	 */
	private class getPatientThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("tagName", groupName);
				Log.e(mAccountNo, groupName);
				// Blocking call, allowed only because it runs off the UI thread; a null reply
				// throws at the length call and lands in the catch.
				String re = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDoctorPatientsByTag.action", params);
				Log.e("收到分组患者列表", String.valueOf(re.length()));
				PatientList patientList = new Gson().fromJson(re, PatientList.class);
				if (patientList != null) {
					if (patientList.getErrorCode() != null && "ACK".equals(patientList.getErrorCode())) {
						Log.e("PatientList", "ACK");
						List<Patient> l = patientList.getPatients();
						// An empty or missing member list sends no message 1, so the rows from the
						// local query stay on screen.
						if (l != null && l.size() > 0) {
							if (addAccountList.size() > 0) {
								for (Patient p : allPatientList) {
									if (p.getAccountNo() != null && addAccountList.contains(p.getAccountNo())) {
										l.add(p);
									}
								}
							}
							if (deleteAccountList.size() > 0) {
								for (Patient p : allPatientList) {
									if (p.getAccountNo() != null && deleteAccountList.contains(p.getAccountNo())) {
										// Removal relies on Patient equality between server rows
										// and local rows.
										l.remove(p);
									}
								}
							}
							// The adapter reads list, so message 1 carries the rows: it replaces
							// list with them, sorts it, updates the member count and refreshes the
							// adapter on the UI thread.
							handler.obtainMessage(1, l).sendToTarget();
							for (Patient p : l) {
								patientAccounts.add(p.getAccountNo());
							}
							Log.e("PatientList", l.size() + "");

						}
					}
				}
				isUpdating = false;
			} catch (Exception e) {
				e.printStackTrace();
				isUpdating = false;
			}
			super.run();
		}

	}

	private void savePatient() {
		// For each member, drops any stored row with that account number and saves the patient
		// again under the doctor's account, then sends message 7 to close the screen.
		new Thread() {
			@Override
			public void run() {
				for (final Patient p : list) {
					p.setDoctorAccountNo(groupName);
					finalDb.deleteByWhere(Patient.class, "accountNo='" + escapeSql(p.getAccountNo()) + "'");
					p.setDoctorAccountNo(mAccountNo);
					finalDb.save(p);
				}
				handler.sendEmptyMessage(7);
				super.run();
			}
		}.start();
	}

	private class addPatientThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("tagName", groupName);
				if (null != oldGroupName) {
					params.put("oldTagName", oldGroupName);
				}
				// A copy is sent and later removed from addAccountList, so accounts added while
				// the request is running stay pending.
				List<String> addAccountNos = new ArrayList<String>(addAccountList);
				String patientAccountNosStr = "";
				// Builds a comma-separated list, e.g. A and B give "A,B". With no additions the
				// parameter is left out, which is how a new empty group is created.
				for (String s : addAccountNos) {
					if (patientAccountNosStr.equals("")) {
						patientAccountNosStr = s;
					} else {
						patientAccountNosStr += "," + s;
					}
					params.put("patientAccountNosStr", patientAccountNosStr);
				}
				// oldTagName is sent only for a saved group, so the request can rename it to
				// tagName.
				String re = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/addDoctorPatientTagV2.action", params);
				Result result = new Gson().fromJson(re, Result.class);
				int next = 8;
				if (result != null) {
					if (result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						patientAccounts.addAll(addAccountNos);
						addAccountList.removeAll(addAccountNos);
						// From here on the group counts as saved under its current name, which the
						// delete step and the screen rules rely on.
						oldGroupName = groupName;
						next = 6;
					}
				}
				isUpdating = false;

				// Message 6 continues the chain to the delete step or the local save once the
				// request succeeded; a failed or refused request ends it in message 8.
				if (isSaveCalled) {
					handler.sendEmptyMessage(next);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isUpdating = false;
				if (isSaveCalled) {
					handler.sendEmptyMessage(8);
				}
			}
			super.run();
		}
	}

	private class deleteGroupMemberThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("tagName", groupName);
				if (null != oldGroupName) {
					params.put("oldTagName", oldGroupName);
				}
				// Same parameter building as the add request. An empty removal list leaves the
				// account parameter out, so a plain rename only sends the old and new names.
				List<String> deleteAccountNos = new ArrayList<String>(deleteAccountList);
				String patientAccountNosStr = "";
				for (String s : deleteAccountNos) {
					if (patientAccountNosStr.equals("")) {
						patientAccountNosStr = s;
					} else {
						patientAccountNosStr += "," + s;
					}
					params.put("patientAccountNosStr", patientAccountNosStr);
				}
				String re = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/batchDeleteDoctorPatientTagV2.action", params);
				Log.e("删除分组返回值", re);
				// savePatient runs once the request succeeded; a failed or refused request ends
				// the save in message 8.
				Result result = new Gson().fromJson(re, Result.class);
				if (result != null && "ACK".equals(result.getErrorCode())) {
					savePatient();
				} else {
					handler.sendEmptyMessage(8);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(8);
			}
			super.run();
		}
	}

	/**
	 * Deletes the whole tag on the server. Only an ACK reply closes the screen, through message 7;
	 * any other outcome leaves the screen as it was.
	 */
	private class deleteGroupThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("tagName", oldGroupName);
				Log.e(mAccountNo, oldGroupName);
				String re = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/delPatientTag.action", params);
				Log.e("删除分组返回值", re);
				Result result = new Gson().fromJson(re, Result.class);
				if (result != null) {
					if (result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						handler.sendEmptyMessage(7);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}


	public class GroupMemberAdapter extends BaseAdapter {

		private List<Patient> mData;
		private onRightItemClickListener mListener;

		public GroupMemberAdapter(List<Patient> data) {
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Patient getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row view through ViewHolder. The avatar comes from the memory cache by
		 * account number, else from the saved file, else the default icon is shown while a
		 * download runs once per URL.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(parent.getContext(), R.layout.adapter_item_group_member, null);
				holder.tvIndex = convertView.findViewById(R.id.tv_index);
				holder.ivIcon = convertView.findViewById(R.id.iv_member_icon);
				holder.tvName = convertView.findViewById(R.id.tv_member_name);
				holder.item_left = convertView.findViewById(R.id.item_left);
				holder.item_right = convertView.findViewById(R.id.item_right);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The left part fills the row and the right part, which holds the delete button, is
			// fixed at 130 px wide.
			LinearLayout.LayoutParams params_item = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
			holder.item_left.setLayoutParams(params_item);
			LinearLayout.LayoutParams params_item_right = new LinearLayout.LayoutParams(130,
				LinearLayout.LayoutParams.MATCH_PARENT);
			holder.item_right.setLayoutParams(params_item_right);
			final Patient patient = mData.get(position);

			// The listener reads position as it was when the row was bound, and a tap on this part
			// is passed to the activity's removal handler.
			holder.item_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onRightItemClick(v, position);
					}
				}
			});
			if (null != patient) {
				if (null != patient.getPic() && !patient.getPic().equals("")) {


					String sp = "/.anan";
					String storeDirectory = MyApplication.getInstance().getFileFolder(sp) + "/account/icon/";
					File file = new File(storeDirectory);
					if (!file.exists()) {
						file.mkdirs();
					}
					String pic_file = patient.getPic();
					String pic_file_prefix = "";
					// The file takes the picture name's extension, e.g. a name ending in .jpg
					// gives accountNo.jpg; a name without a dot gives no extension.
					if (pic_file.lastIndexOf(".") >= 0) {
						pic_file_prefix = pic_file.substring(pic_file.lastIndexOf("."));
					}

					String path = storeDirectory + File.separator + patient.getAccountNo() + pic_file_prefix;
					String url_temp = patient.getPic();

					// A bare file name is placed under the image host's account media folder,
					// while a name containing a slash is treated as a path on that host.
					if (url_temp.indexOf("/") < 0) {
						url_temp = "https://img.clinic.example/media/account/" + url_temp;
					} else {
						url_temp = "https://img.clinic.example" + url_temp;
					}

					file = new File(path);
					if (ImageCache.getInstance().getBitmap(patient.getAccountNo()) != null) {
						holder.ivIcon.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
					} else if (file.exists()) {


						ImageCache.getInstance().save(patient.getAccountNo(), BitmapUtil.getBitmap(path));
						holder.ivIcon.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));

					} else {
						holder.ivIcon.setImageBitmap(defaultIcon);
						// Checking and recording the URL before the thread starts keeps repeated
						// binds of the same row from starting a second download.
						if (!ImageCache.getInstance().isDownloading(url_temp)) {
							ImageCache.getInstance().addDownloadingUrl(url_temp);
							new DownloadPicThread(patient.getAccountNo(), url_temp, path).start();
						}

					}
				} else {
					holder.ivIcon.setImageBitmap(defaultIcon);
				}
				holder.tvName.setText(patient.getFullName());
			}


			return convertView;
		}

		public void setRightItemClickListener(onRightItemClickListener listener) {
			mListener = listener;
		}

		private class ViewHolder {
			TextView tvIndex;
			ImageView ivIcon;
			TextView tvName;
			RelativeLayout item_left;
			RelativeLayout item_right;
		}

	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}


	/**
	 * Each picked account becomes a row if it is among the locally stored patients. Re-adding an
	 * account that was removed on this screen cancels the removal instead of queuing an addition.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			ArrayList<String> addedPatient = data.getStringArrayListExtra("addedPatient");
			if (addedPatient != null && addedPatient.size() > 0) {
				for (Patient p : allPatientList) {
					if (p.getAccountNo() != null && addedPatient.contains(p.getAccountNo())) {
						list.add(p);
					}
				}
				mAdapter.notifyDataSetChanged();
				for (String s : addedPatient) {
					if (deleteAccountList.contains(s)) {
						deleteAccountList.remove(s);
					} else {
						addAccountList.add(s);
					}
				}
				if (groupName == null || groupName.equals("")) {
					mSaveTV.setVisibility(View.GONE);
				} else {
					if (oldGroupName != null && oldGroupName.equals(groupName) && addAccountList.size() == 0 && deleteAccountList.size() == 0) {
						mSaveTV.setVisibility(View.GONE);
					} else {
						mSaveTV.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private void showExitDialog() {

		// Cancel drops the edits and still returns RESULT_OK. Confirm runs the save chain, except
		// that a new group with no additions starts at the delete request instead of the add
		// request.
		dialog = new DialogSelect(context, "是否保存所做的更改", "", null, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						dialog.dismiss();
						isSaveCalled = false;
						setResult(RESULT_OK);
						finish();
						break;
					case R.id.rl_confirm:
						dialog.dismiss();
						if (!isSaveCalled) {
							if (groupName == null || groupName.equals("")) {
								isSaveCalled = false;
								Toast.makeText(context, "请输入分组名称", Toast.LENGTH_SHORT).show();
							} else {
								isSaveCalled = true;
								if (addAccountList.size() > 0) {
									new addPatientThread().start();
								} else if (deleteAccountList.size() > 0 || oldGroupName == null || !groupName.equals(oldGroupName)) {
									new deleteGroupMemberThread().start();
								} else {
									savePatient();
								}

							}
						}
						break;
				}
			}
		});
		dialog.show();
	}


	private class DownloadPicThread extends Thread {

		private String url;
		private String account;
		private String filePath;

		public DownloadPicThread(String account, String url, String filePath) {
			super();
			this.account = account;
			this.url = url;
			this.filePath = filePath;
		}

		/**
		 * Downloads the avatar, stores it in the memory cache, and sends message 3 so the list
		 * redraws from the cache. Only after that, at low priority, does it write a PNG to
		 * filePath, so the next bind finds the file.
		 */
		@Override
		public void run() {

			InputStream is = null;
			Bitmap bitmap = null;
			try {
				URL my_url = new URL(url);
				is = my_url.openStream();
				// If decoding returns null, the width check below throws, the catch records a
				// download failure and no file is written.
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

				// Any side over 250 px is scaled to 144 by 144 without keeping the aspect ratio,
				// e.g. 300 by 200 becomes 144 by 144.
				if (bitmap.getWidth() > 250 || bitmap.getHeight() > 250) {
					Bitmap bitmap310 = Bitmap.createScaledBitmap(bitmap, 144, 144, true);// 缩小图片
					bitmap.recycle();
					bitmap = bitmap310;
				}

				ImageCache.getInstance().save(account, bitmap);


			} catch (Exception e) {
				ImageCache.getInstance().recordDownloadFailure(url);
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			setPriority(Thread.MIN_PRIORITY);
			Thread.yield();

			if (null != bitmap) {
				File file = new File(filePath);
				try {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			super.run();
		}

	}


	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// clear and addAll keep the object the adapter and the listeners hold, so they
					// see the new rows.
					list.clear();
					list.addAll((List<Patient>) msg.obj);
					if (list.size() >= 0) {
						Collections.sort(list, new ContentComparator());
					}
					mMemberCount.setText("分组成员(" + list.size() + ")");
					mAdapter.notifyDataSetChanged();
					break;
				case 2:
					setResult(RESULT_OK);
					finish();
					break;
				case 3:
					mAdapter.notifyDataSetChanged();
					break;
				case 6:
					// Reached after a successful add. The chain goes on to the delete request if
					// removals are pending, else straight to the local rewrite.
					isSaveCalled = false;
					if (groupName != null && !groupName.equals("")) {
						if (deleteAccountList.size() > 0) {
							new deleteGroupMemberThread().start();
						} else {
							savePatient();
						}
					} else {

						Toast.makeText(PatientGroupMembersActivity.this, "分组名不能为空", Toast.LENGTH_SHORT).show();
					}
					break;
				case 7:
					isSaveCalled = false;
					setResult(RESULT_OK);
					finish();
					break;
				// A save request failed or was refused: the screen stays with its edits and the
				// save may be tapped again.
				case 8:
					isSaveCalled = false;
					Toast.makeText(PatientGroupMembersActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};


	private class ContentComparator implements Comparator<Patient> {

		@Override
		public int compare(Patient lhs, Patient rhs) {
			// A patient without pinyin compares as greater, so such patients end up after those
			// that have it.
			if (lhs.getPingyin() == null) {
				return 1;
			} else if (rhs.getPingyin() == null) {
				return -1;
			} else {
				return lhs.getPingyin().compareTo(rhs.getPingyin());
			}
		}
	}
}
