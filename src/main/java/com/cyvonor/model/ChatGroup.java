/*
 * Describes a chat group: its name, type, member count and picture, plus an account number, the
 * doctor's and patient's account numbers and the doctor's name. All fields are read-only here.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ChatGroup implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountNo;
    private String doctorAccountNo;
    private String doctorName;
    private String groupType;
    /**
     * memberNum is a String, so a count has to be parsed before any arithmetic.
     */
    private String memberNum;
    private String name;
    private String patientAccountNo;
    private String pic;
    private int id;

    public String getAccountNo() {
        return accountNo;
    }

    public String getDoctorAccountNo() {
        return doctorAccountNo;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public String getName() {
        return name;
    }

    public String getPatientAccountNo() {
        return patientAccountNo;
    }

    public String getPic() {
        return pic;
    }
}
