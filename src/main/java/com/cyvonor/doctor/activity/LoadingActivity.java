/*
 * Splash screen that opens a local SQLite database and starts worker threads on creation. The
 * threads use synchronous POSTs to fetch the account's profile, consultation settings, patients,
 * chat summaries, chat groups and group members, and write the results to SharedPreferences or the
 * database. Five of these threads each set their own Boolean flag and post message 1 to the
 * main-thread handler when they finish, after success or a caught exception. The handler moves to
 * IndexActivity once all five flags are true, and otherwise advances the progress bar. The patient
 * and chat-summary threads share the raw db handle and replace the account's rows inside a
 * transaction, while groups, members and chat records go through finalDb.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.ChatList;
import com.cyvonor.model.ChatRecord;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.table.KeyValue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 启动页面
 */
public class LoadingActivity extends BaseActivity {
	private final int SPLASH_DISPLAY_LENGHT = 2000;
	/**
	 * Account number from the launching intent's USERID extra. It is the request parameter, the
	 * suffix of per-account preference keys and the doctorAccountNo filter used when deleting
	 * rows.
	 */
	private String mAccountNo;
	private Context context;
	/**
	 * Each of the five gating flags is set to true by one worker thread: chat summaries, patients,
	 * groups, members and the account profile.
	 */
	private Boolean isChatVODone;
	private Boolean isPatientListDone;
	private Boolean isGroupDone;// 群组done
	private Boolean isMemberDone;
	private Boolean isAccountProfileDone;

	/**
	 * Written only by getChatRecordThread; the handler's navigation check does not read it.
	 */
	private Boolean isChatRecordDone;
	/**
	 * Set on the main thread when navigation starts, so later or repeated message 1 posts do
	 * nothing.
	 */
	private boolean isNavigated;
	/**
	 * Starts at 0 and rises by 10 for each message 2.
	 */
	private int progress;
	private ProgressBar progressBar;

	private SharedPreferences sharedata;

	/**
	 * Raw handle shared by the patient and chat-summary threads; closed at navigation and again in
	 * onDestroy.
	 */
	private SQLiteDatabase db;
	private FinalDb finalDb;
	private String fullPath;
	/**
	 * Date in UtilDate.DATE_EN format, stored in preferences as the update date for the profile
	 * and the patient list.
	 */
	private String today;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		context = this;

		progressBar = findViewById(R.id.progressBar1);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = getIntent().getStringExtra("USERID");

		// 初始化数据库
		File f = context.getDatabasePath("ananjiayouhaoyi.db").getParentFile();
		// openOrCreateDatabase with a full path needs its parent folder, so the databases
		// directory is created first when it is missing.
		if (!f.exists()) {
			f.mkdirs();
		}
		fullPath = f.getPath() + "/" + "ananjiayouhaoyi.db";

		db = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
		// finalDb is opened under the same file name through its own object; groups, members and
		// chat records are saved through it, while patients and chat summaries go through db.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

		// All flags are cleared before any thread starts, so a finished thread's true is never
		// overwritten with false.
		isAccountProfileDone = false;
		isPatientListDone = false;
		isChatVODone = false;
		isGroupDone = false;
		isMemberDone = false;

		// All seven threads start at once with no ordering between them; only the five that set
		// flags hold back navigation.
		new getAccountThread().start();

		new getAnanCSThread().start();

		// 问诊价和提示信息
		new getConsultSettingThread().start();

		// 患者列表
		new getPatientThread().start();

		// 生成消息列表
		new getChatVOThread().start();

		// 群组列表
		new getChatGroupThread().start();

		// Member
		new getDoctorGroupMemberThread().start();

		today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);

		progress = 0;
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch the progress bar and start activities.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Navigation runs only once all five flags are true; isChatRecordDone is not part
				// of this check. Every worker thread therefore has to set its own flag and post
				// message 1 on every exit path, or the screen never leaves loading. These flags
				// are set to false before any thread starts. Navigation happens at most once.
				if (!isNavigated && isChatVODone && isPatientListDone && isAccountProfileDone && isGroupDone && isMemberDone) {
					isNavigated = true;
					db.close();

					sharedata.edit().putBoolean("emchatfirstuse" + mAccountNo, false).commit();

					// 因为刚跟新完
					String dateTime = UtilDate.formatDateToString(new Date(), UtilDate.SOMEDATEANDTIME_EN);
					// Uses the same key as the patient thread, so the timestamp written here
					// replaces the one the patient thread may have stored.
					sharedata.edit().putString("lastdatetoupdatepatientlist", dateTime).commit();

					goToIndex();
				} else {
					// Any message 1 that arrives before all five flags are set becomes a message
					// 2, so each early completion adds one progress step.
					sendEmptyMessage(2);
				}
				break;
			case 2:
				// No cap is applied here; ProgressBar.setProgress clamps the value to the bar's
				// maximum.
				progress += 10;
				progressBar.setProgress(progress);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void goToIndex() {
		try {

			// Reuses the launching intent so its extras, including USERID, reach IndexActivity;
			// fromLoading is added on top of them.
			Intent intent = getIntent();
			intent.setClass(LoadingActivity.this, IndexActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("fromLoading", true);
			context.startActivity(intent);
			// Finishing removes the loading screen, so Back does not return to it; any exception
			// is only printed.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an upper-case initials string. Each character with a pinyin reading contributes the
	 * first letter of its first reading, and other characters are kept as they are. Example: 张三
	 * yields "zhang1" and "san1", giving "ZS", while "Tom" stays "TOM". If the result is empty or
	 * does not start with A–Z, "{}" is returned.
	 */
	private String getPingYin(String inputString) {
		String output = "";
		for (int i = 0; i < inputString.length(); i++) {
			char curchar = inputString.charAt(i);
			String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar);
			if (temp != null) {
				output += temp[0].charAt(0);
			} else {
				output += curchar;
			}
		}

		output = output.toUpperCase().trim();
		// 必修是A-Z
		if (output.toCharArray().length > 0) {
			char f = output.toCharArray()[0];
			if (f >= 'A' && f <= 'Z') {
				return output;
			} else {
				return "{}";
			}
		}

		return "{}";
	}

	/**
	 * Maps the first character of an initials string to 1–26 for A–Z and to 27 for anything else,
	 * so entries without a letter sort after Z. Example: "ZS" gives 'Z' − 'A' + 1 = 26, and "{}",
	 * null and "" give 27.
	 */
	private int getPingYinOrderNo(String input) {
		if (input == null || input.equals("")) {
			return 27;
		}

		char f = input.trim().toCharArray()[0];
		// 必修是A-Z
		if (f >= 'A' && f <= 'Z') {
			return (int) f - (int) 'A' + 1;
		} else {
			return 27;
		}
	}

	@Override
	protected void onDestroy() {
		// Also closes db when the activity ends without navigating; any failure here is only
		// printed.
		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Stores the consultation services and tips strings under per-account keys when the answer is
	 * ACK. It sets no flag and posts no message, so navigation never waits for it.
	 */
	private class getConsultSettingThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", mAccountNo);
				String reResult = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getDoctorConsultSetting.action", map);

				JSONObject o0 = new JSONObject(reResult);
				String errorCode = o0.getString("errorCode");
				// A non-ACK answer leaves any previously stored values untouched.
				if (errorCode == null || !errorCode.equals("ACK")) {

				} else {
					SharedPreferences.Editor editor = getSharedPreferences().edit();

					if (o0.has("services")) {
						editor.putString("consultPricePre_" + mAccountNo, o0.getString("services"));
					}

					if (o0.has("tips")) {
						editor.putString("consultTipsPre_" + mAccountNo, o0.getString("tips"));
					}

					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Thread.run() does nothing here, because these threads are created without a
			// Runnable.
			super.run();
		}
	}

	/**
	 * Replaces this account's stored chat summaries with the server's list, sorted newest first.
	 * Every branch below sets isChatVODone and posts message 1, including failures, null or empty
	 * lists and exceptions.
	 */
	private class getChatVOThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", mAccountNo);
				WebRequestUtils ins = WebRequestUtils.getInstance(getApplicationContext());
				// Sets the timeout on the instance returned by getInstance to 45000 ms before this
				// request.
				ins.setTimeout(45000);
				String reResult = ins.synPost("https://m.doctor-app.example/gateway/getMyChats.action", map);

				Gson gson = new Gson();
				ChatList response = gson.fromJson(reResult, ChatList.class);
				if (response != null) {
					if (response.getErrorCode() == null || !response.getErrorCode().equals("ACK")) {
						isChatVODone = true;
						handler.sendEmptyMessage(1);
					} else {
						ArrayList<ChatVO> chats = response.getChats();
						if (chats == null) {
							isChatVODone = true;
							handler.sendEmptyMessage(1);
						} else if (chats.size() == 0) {
							isChatVODone = true;
							handler.sendEmptyMessage(1);
						} else if (chats.size() > 0) {
							// 排序
							Collections.sort(chats, new ContentComparator());

							String sql9 = SqlBuilder.getCreatTableSQL(ChatVO.class);

							// Doubling single quotes keeps an account number such as o'k inside
							// the SQL literal: doctorAccountNo='o''k'.
							String sql10 = SqlBuilder.buildDeleteSql(ChatVO.class, "doctorAccountNo='" + String.valueOf(mAccountNo).replace("'", "''") + "'");

							// One insert statement, built from the first chat, is reused for every
							// row. Each entity's key-value list must therefore match its
							// placeholders in count and order.
							String readyToInsertSql = SqlBuilder.buildInsertSql(chats.get(0)).getSql();

							try {
								// Table creation, deletion and inserts share one transaction. If
								// any insert throws, setTransactionSuccessful is skipped and
								// endTransaction rolls back, leaving the account's previous rows
								// in place.
								db.beginTransaction();
								db.execSQL(sql9);
								db.execSQL(sql10);

								List<KeyValue> kvList;
								List<Object> paraValues = new LinkedList<Object>();
								for (ChatVO entity : chats) {
									kvList = SqlBuilder.getSaveKeyValueListByEntity(entity);

									// The parameter list is reused across rows, so it is emptied
									// before each fill.
									paraValues.clear();
									for (KeyValue kv : kvList) {
										paraValues.add(kv.getValue());
									}
									db.execSQL(readyToInsertSql, paraValues.toArray());
								}
								db.setTransactionSuccessful();// 设置事务成功
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// The flag is set after both a commit and a rollback.
								db.endTransaction();

								isChatVODone = true;
								handler.sendEmptyMessage(1);
							}
						}
					}
				} else {
					isChatVODone = true;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();

				isChatVODone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	/**
	 * Orders chats by lastTime in reverse natural order, so larger values come first. A null
	 * lastTime on the first argument places it after the other, and a null on the second places it
	 * before.
	 */
	private class ContentComparator implements Comparator<ChatVO> {
		@Override
		public int compare(ChatVO object1, ChatVO object2) {
			if (object1.getLastTime() == null) {
				return 1;
			}

			if (object2.getLastTime() == null) {
				return -1;
			}

			return object2.getLastTime().compareTo(object1.getLastTime());
		}
	}

	/**
	 * Saves each joined group through finalDb, without deleting earlier rows first.
	 */
	private class getChatGroupThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<>();
				map.put("fromAccountNo", mAccountNo);
				String resStrGetChatGroup = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getDoctorJoinedGroups.action", map);

				// Advances the bar once the response has arrived, before parsing starts.
				handler.sendEmptyMessage(2);

				JSONObject resultObject = new JSONObject(resStrGetChatGroup);
				String errorCode = resultObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					JSONArray groups = resultObject.getJSONArray("data");
					if (groups != null && groups.length() > 0) {
						Gson gson = new Gson();
						for (int i = 0; i < groups.length(); i++) {
							ChatGroup group = gson.fromJson(groups.getJSONObject(i).toString(), ChatGroup.class);
							if (group != null) {
								finalDb.save(group);
							}
						}

						isGroupDone = true;
						// The code after the try sets the flag and posts message 1 again. The
						// repeat either finds navigation already done or adds one progress step.
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs after success, a non-ACK answer or a caught exception, so this flag is always
			// set once the thread gets this far.
			isGroupDone = true;
			handler.sendEmptyMessage(1);

			super.run();
		}
	}

	/**
	 * Saves group-member patients and doctors through finalDb, then sets isMemberDone whatever the
	 * outcome.
	 */
	private class getDoctorGroupMemberThread extends Thread {
		@Override
		public void run() {
			try {

				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", mAccountNo);
				String reResult = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getDoctorGroupMembers.action", map);

				handler.sendEmptyMessage(2);

				JSONObject jsonObject = new JSONObject(reResult);
				String errcode = jsonObject.getString("errorCode");
				if (errcode != null && errcode.equals("ACK")) {

					if (jsonObject.has("patients")) {
						JSONArray patientsJsonArray = jsonObject.getJSONArray("patients");
						Gson gson = new Gson();
						for (int i = 0; i < patientsJsonArray.length(); i++) {
							// Each entry is parsed and saved in its own try, so a malformed
							// patient is skipped without stopping the rest.
							try {
								Patient p = gson.fromJson(patientsJsonArray.getJSONObject(i).toString(), Patient.class);
								if (p != null) {
									finalDb.save(p);
								}
							} catch (Exception e) {
							}
						}
					}

					if (jsonObject.has("doctors")) {

						JSONArray doctorsJsonArray = jsonObject.getJSONArray("doctors");
						Gson gson = new Gson();
						for (int i = 0; i < doctorsJsonArray.length(); i++) {
							try {
								Doctor d = gson.fromJson(doctorsJsonArray.getJSONObject(i).toString(), Doctor.class);
								if (d != null) {
									finalDb.save(d);
								}
							} catch (Exception e) {
							}
						}
					}

					isMemberDone = true;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			isMemberDone = true;
			handler.sendEmptyMessage(1);
			super.run();
		}
	}

	/**
	 * Posts a fixed patientAccountNo; it sets no flag and posts no message, so navigation does not
	 * depend on it.
	 */
	private class getAnanCSThread extends Thread {
		@Override
		public void run() {
			try {

				Map<String, String> map = new HashMap<String, String>();
				map.put("patientAccountNo", "ananfordoctor");

				String reResult = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getPatientV3.action", map);

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}
	}

	/**
	 * Stores the raw profile response under "doctor" plus the account and today's date under
	 * "doctorupdatedate" plus the account, without checking errorCode. The flag is set whether the
	 * request succeeds or throws.
	 */
	private class getAccountThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", mAccountNo);
				String doctorJson = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getDoctorInfoV3.action", map);

				Gson gson = new Gson();

				sharedata.edit().putString("doctor" + mAccountNo, doctorJson).putString("doctorupdatedate" + mAccountNo, today).commit();

				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);

			} catch (Exception e) {
				e.printStackTrace();

				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);
			}

			super.run();
		}
	}

	/**
	 * Refreshes this account's patient rows. Each patient first gets a pinyin initials string and
	 * an order number, then the old rows are replaced inside one transaction and the update dates
	 * are recorded.
	 */
	private class getPatientThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", mAccountNo);
				// Asks for up to 1500 patients in one page, with a 15000 ms timeout.
				map.put("pageSize", "1500");

				WebRequestUtils instance = WebRequestUtils.getInstance(getApplicationContext());
				instance.setTimeout(15000);
				String userListStr = instance.synPost("https://m.doctor-app.example/gateway/getDoctorPatientsForInit.action", map);

				Gson gson = new Gson();
				PatientList psl = gson.fromJson(userListStr, PatientList.class);
				if (psl != null) {
					if (psl.getErrorCode() == null || !psl.getErrorCode().equals("ACK")) {
						isPatientListDone = true;
						handler.sendEmptyMessage(1);
					} else {
						ArrayList<Patient> patientlist = psl.getPatients();
						// An empty list skips all database work but still reaches the flag below;
						// a null list throws here, and the outer catch sets the flag.
						if (patientlist.size() > 0) {

							/**
							 * 准备生成拼音
							 */
							String namePingYin = "{}";

							for (Patient p : patientlist) {
								namePingYin = p.getPingyin();
								// The literal string "null" is treated the same as a missing
								// value.
								if (namePingYin == null || namePingYin.equals("") || namePingYin.equals("null")) {
									// 生成系统拼音
									if (p.getFullName() != null) {
										p.setPingyin(getPingYin(p.getFullName()));
										p.setPingyinOrderNo(getPingYinOrderNo(p.getPingyin()));
									}
									else {
										p.setPingyin("{}");
										p.setPingyinOrderNo(27);
									}
								} else {
									// 必修是A-Z
									namePingYin = namePingYin.toUpperCase().trim();
									if (namePingYin.toCharArray().length > 0) {
										char f = namePingYin.toCharArray()[0];
										if (f >= 'A' && f <= 'Z') {
											p.setPingyinOrderNo(getPingYinOrderNo(namePingYin));
										} else {
											p.setPingyin("{}");
											p.setPingyinOrderNo(27);
										}
									}else {
										p.setPingyin("{}");
										p.setPingyinOrderNo(27);
									}
								}
							}

							String sql6 = SqlBuilder.getCreatTableSQL(Patient.class);

							String sql7 = SqlBuilder.buildDeleteSql(Patient.class, "doctorAccountNo='" + String.valueOf(mAccountNo).replace("'", "''") + "'");

							try {
								db.beginTransaction();

								db.execSQL(sql6);

								// 检查表结构是否正确
								try {
									// LIMIT 0 returns no rows but exposes the column names, so
									// columns missing from an older table are added before any
									// insert uses them.
									Cursor cursor = db.rawQuery("SELECT * FROM com_cyvonor_model_Patient LIMIT 0", null);
									if (cursor != null && cursor.getColumnIndex("pingyin") == -1) {
										db.execSQL("alter table com_cyvonor_model_Patient add pingyin varchar(50)");
									}

									if (cursor != null && cursor.getColumnIndex("pingyinOrderNo") == -1) {
										db.execSQL("alter table com_cyvonor_model_Patient add pingyinOrderNo integer");
									}

								} catch (SQLException e) {
									e.printStackTrace();
								}

								// Rows for this account are deleted only after the schema check,
								// inside the same transaction as the inserts.
								db.execSQL(sql7);

								List<Object> paraValues = new LinkedList<Object>();
								for (Patient entity : patientlist) {
									// Set before the statement is built, so the doctorAccountNo
									// value is part of every insert.
									entity.setDoctorAccountNo(mAccountNo);
									// 获取到insertSql语句
									String readyToInsertSql = SqlBuilder.buildInsertSql(entity).getSql();

									List<KeyValue> kvList = SqlBuilder.getSaveKeyValueListByEntity(entity);

									paraValues.clear();
									for (KeyValue kv : kvList) {
										paraValues.add(kv.getValue());
									}

									// 此方法采用原生sql执行
									db.execSQL(readyToInsertSql, paraValues.toArray());
								}

								db.setTransactionSuccessful();// 设置事务成功

								// These dates are written only after setTransactionSuccessful,
								// i.e. once every insert has run; the commit itself happens in
								// endTransaction.
								sharedata.edit().putString("patientlistupdatedate2" + mAccountNo, today).commit();

								// 因为刚跟新完
								String dateTime = UtilDate.formatDateToString(new Date(), UtilDate.SOMEDATEANDTIME_EN);

								sharedata.edit().putString("lastdatetoupdatepatientlist", dateTime).commit();

							} catch (Exception e) {
								e.printStackTrace();

								isPatientListDone = true;
								handler.sendEmptyMessage(1);
							} finally {
								db.endTransaction();
							}
						}

						// Reached after a commit, after a rollback and when the list is empty.
						isPatientListDone = true;
						handler.sendEmptyMessage(1);
					}
				} else {
					isPatientListDone = true;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();

				isPatientListDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	/**
	 * Fetches all chats and saves each chat's records through finalDb, storing only
	 * originalMessage and the account number for each record.
	 */
	private class getChatRecordThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", mAccountNo);

				String sendMsgToMyPatientsResult = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getAllChatList.action", map);

				handler.sendEmptyMessage(2);

				Gson gson = new Gson();
				JSONObject jsonObject = new JSONObject(sendMsgToMyPatientsResult);
				String errcode = jsonObject.getString("errorCode");
				if (errcode != null && errcode.equals("ACK")) {
					JSONArray jsonArray = jsonObject.getJSONArray("chats");
					// A missing or empty chats array ends the thread early, after its flag is set.
					if (jsonArray == null || jsonArray.length() == 0) {
						isChatRecordDone = true;
						handler.sendEmptyMessage(1);
						return;
					}

					handler.sendEmptyMessage(2);

					if (jsonArray.length() > 0) {

						int jsonLength = jsonArray.length();
						handler.sendEmptyMessage(2);

						/**
						 * 循环这个逆序进行
						 */
						if (jsonLength > 0) {

							/** 插入数据库中的chatrecord信息 **/
							long startTime = System.currentTimeMillis();

							String myAccount = mAccountNo.toLowerCase();

							try {

								// Chats are walked from the last array element to the first;
								// records inside each chat are taken in array order.
								for (int i = jsonLength - 1; i >= 0; i--) {

									JSONObject everyChatObject = jsonArray.getJSONObject(i);

									JSONArray chatRecordJsonArray = everyChatObject.getJSONArray("chatRecords");
									for (int j = 0; j < chatRecordJsonArray.length(); j++) {

										JSONObject chatRecordJsonObject = chatRecordJsonArray.getJSONObject(j);

										ChatRecord chatRecord = new ChatRecord();
										
										chatRecord.setOriginalMessage(chatRecordJsonObject.getString("originalMessage"));
										chatRecord.setAccountNo(mAccountNo);

										finalDb.save(chatRecord);
									}
								}
							} catch (Exception e) {
								// The try covers both loops, so one failing record stops all later
								// ones. Records already saved stay, because no transaction is
								// used.
								e.printStackTrace();
								Log.e("批量插入数据库出错", "批量插入数据库出错");
								isChatRecordDone = true;
								handler.sendEmptyMessage(1);
							}

							long endTime = System.currentTimeMillis();
							// Logs the elapsed milliseconds of the save loop.
							Log.e("插入数据库耗时", (endTime - startTime) + "");
						}

						isChatRecordDone = true;
						handler.sendEmptyMessage(1);

					} else {
						isChatRecordDone = true;
						handler.sendEmptyMessage(1);
					}
				} else {
					isChatRecordDone = true;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();

				isChatRecordDone = true;
				handler.sendEmptyMessage(1);
			}

			super.run();
		}
	}

	/**
	 * 上送系统登录设备分析信息
	 * */
	private class sendMsgThread extends Thread {
		/**
		 * Reads the installed versionName and posts a login statistics record with account type,
		 * account, version and device type. A blank version ends the thread without posting, and
		 * the reply is ignored.
		 */
		@Override
		public void run() {
			try {
				PackageManager manager = context.getApplicationContext().getPackageManager();
				PackageInfo info;
				String versionName = "";
				info = manager.getPackageInfo(context.getPackageName(), 0);
				/**
				 * 软件版本
				 */
				versionName = info.versionName;

				if (UtilString.isBlank(versionName)) {
					return;
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", mAccountNo);
				map.put("appVersion", versionName);
				map.put("deviceType", "android");

				WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/addUserLoginStat.action", map);

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}
	}
}
