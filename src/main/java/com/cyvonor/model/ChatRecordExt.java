/*
 * Holds extra fields for a chat record: a drug type, an order number, a patient prescription id
 * and a prescription flag, each with a plain getter and setter.
 */
package com.cyvonor.model;

public class ChatRecordExt {

    private String drugType;
    private String orderNo;
    private String patientPrescriptionId;
    /**
     * Primitive boolean that defaults to false; the accessor pair isIs_prescription and
     * setIs_prescription gives the bean property name is_prescription, matching the field.
     */
    private boolean is_prescription;


    public boolean isIs_prescription() {
        return is_prescription;
    }

    public void setIs_prescription(boolean is_prescription) {
        this.is_prescription = is_prescription;
    }

    public String getPatientPrescriptionId() {
        return patientPrescriptionId;
    }

    public void setPatientPrescriptionId(String patientPrescriptionId) {
        this.patientPrescriptionId = patientPrescriptionId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

}
