/*
 * Holds one discussion message: its text, the full Doctor who sent it, and only the name, not the
 * object, of the doctor it is addressed to.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class CaseShareDiscussion implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    private Doctor fromDoctor;
    private String toDoctorName;

    public String getContent() {
        return content;
    }

    public Doctor getFromDoctor() {
        return fromDoctor;
    }

    public String getToDoctorName() {
        return toDoctorName;
    }
}
