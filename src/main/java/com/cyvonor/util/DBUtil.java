/*
 * Static helpers around the app's FinalDb database. getFinalDb opens it with the fixed name,
 * version 4 and FinalDbUpdateListener shared by all pages. The lookups load every row of a type
 * and scan for a matching account number. The tag helpers split a patient's stored tag string into
 * a list.
 */
package com.cyvonor.util;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;

import net.tsz.afinal.FinalDb;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库(FinalDb)常用查询
 */
public class DBUtil {

	/**
	 * 应用的本地数据库，库名与版本同各页面一致
	 */
	public static FinalDb getFinalDb() {
		// A new FinalDb handle is requested on every call with the same name and version. If the
		// version differs from other callers, the upgrade listener would be involved.
		return FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
	}

	/**
	 * 按账号取本地保存的患者，没有时返回null
	 */
	public static Patient getPatient(FinalDb finalDb, String accountNo) {
		if (finalDb == null || UtilString.isBlank(accountNo)) {
			return null;
		}
		// All patients are loaded and scanned in order, so cost grows with the table. If an
		// account number appears twice, the first row wins.
		List<Patient> list = finalDb.findAll(Patient.class);
		if (list != null) {
			for (Patient p : list) {
				if (accountNo.equals(p.getAccountNo())) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * 按账号取本地保存的医生，没有时返回null
	 */
	public static Doctor getDoctor(FinalDb finalDb, String accountNo) {
		if (finalDb == null || UtilString.isBlank(accountNo)) {
			return null;
		}
		List<Doctor> list = finalDb.findAll(Doctor.class);
		if (list != null) {
			for (Doctor d : list) {
				if (accountNo.equals(d.getAccountNo())) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * 本地患者的标签列表
	 */
	public static ArrayList<String> getPatientTagList(FinalDb finalDb, String accountNo) {
		Patient patient = getPatient(finalDb, accountNo);
		// A missing patient passes null and yields an empty list, not null.
		return getPatientTagList(patient == null ? null : patient.getTags());
	}

	/**
	 * 把逗号(中英文)分隔的标签串拆成列表，空标签忽略
	 */
	public static ArrayList<String> getPatientTagList(String tags) {
		ArrayList<String> list = new ArrayList<String>();
		if (UtilString.isBlank(tags)) {
			return list;
		}
		// The split accepts both the ASCII comma and the full-width comma. For example, "a, b，,c"
		// gives ["a", "b", "c"], because blank pieces are skipped and the rest are trimmed.
		for (String tag : tags.split("[,，]")) {
			if (UtilString.isNotBlank(tag)) {
				list.add(tag.trim());
			}
		}
		return list;
	}
}
