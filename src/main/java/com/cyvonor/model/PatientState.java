/*
 * Wraps an error code and a list of per-patient State records. It exposes them through plain
 * getters and setters, and the list is held by reference.
 */
package com.cyvonor.model;

import java.util.List;

public class PatientState {
	private String errorCode;
	/**
	 * patients is null until setPatients is called, so callers must check it before iterating.
	 */
	private List<State> patients;

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setPatients(List<State> patients) {
		this.patients = patients;
	}

	public List<State> getPatients() {
		return patients;
	}

	/**
	 * State is a non-static inner class, so each instance holds a reference to an enclosing
	 * PatientState. Creating one directly requires an outer instance, as in outer.new State().
	 */
	public class State {
		private String accountNo;
		/**
		 * guest and patientId are primitive ints. They read 0 when never set, so 0 cannot be told
		 * apart from a missing value.
		 */
		private int guest;
		private int patientId;
		private String initAccountNo;
		private String tags;

		public String getTags() {
			return tags;
		}

		public void setTags(String tags) {
			this.tags = tags;
		}

		public void setAccountNo(String accountNo) {
			this.accountNo = accountNo;
		}

		public String getAccountNo() {
			return accountNo;
		}

		public void setGuest(int guest) {
			this.guest = guest;
		}

		public int getGuest() {
			return guest;
		}

		public void setPatientId(int patientId) {
			this.patientId = patientId;
		}

		public int getPatientId() {
			return patientId;
		}

		public String getInitAccountNo() {
			return initAccountNo;
		}

		public void setInitAccountNo(String initAccountNo) {
			this.initAccountNo = initAccountNo;
		}
	}
}
