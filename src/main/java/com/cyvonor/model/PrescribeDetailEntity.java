/*
 * Wraps an error code, an error message and a PrescribeDetail. All three are null until their
 * setters are called.
 */
package com.cyvonor.model;

public class PrescribeDetailEntity {
	private String errorCode;
	private String errorMsg;

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public PrescribeDetail getPatientPrescription() {
		return patientPrescription;
	}

	public void setPatientPrescription(PrescribeDetail patientPrescription) {
		this.patientPrescription = patientPrescription;
	}

	/**
	 * This field is declared after its accessors and, like the other fields, starts as null.
	 */
	private PrescribeDetail patientPrescription;

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
