/*
 * Group entry with a string id, a name, a count held as text and a doctor account number. The
 * account number and the int id, which defaults to 0, have no getters.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PatientGroup implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String groupId;
    private String groupName;
    /**
     * number is a String, so comparing or summing counts needs Integer.parseInt, which throws on
     * null or non-digit text.
     */
    private String number;
    private String doctorAccountNo;
    private int id;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }
}
