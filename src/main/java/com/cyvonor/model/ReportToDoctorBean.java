/*
 * Response carrying an error code and message plus a list of Reports. Each Reports pairs a Patient
 * with a ReportToDoctor holding content, diagnosis, full name, mobile, picture URL, an id and a
 * visit date. All members are read-only.
 */
package com.cyvonor.model;

import java.util.List;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ReportToDoctorBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private String errorMsg;
    private List<Reports> reports;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<Reports> getReports() {
        return reports;
    }

    /**
     * Declares no serialVersionUID, so one is computed from the class shape. reportId is a
     * primitive int and reads 0 when absent.
     */
    public static class ReportToDoctor implements Serializable {
        private String content;
        private String diagnosis;
        private String fullName;
        private String mobile;
        private String picUrl;
        private int reportId;
        private String visitDate;

        public String getContent() {
            return content;
        }

        public String getDiagnosis() {
            return diagnosis;
        }

        public String getFullName() {
            return fullName;
        }

        public String getMobile() {
            return mobile;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public int getReportId() {
            return reportId;
        }

        public String getVisitDate() {
            return visitDate;
        }
    }


    /**
     * Serializing a Reports also writes its Patient and ReportToDoctor, so a Patient that is not
     * Serializable makes writeObject throw NotSerializableException.
     */
    public static class Reports implements Serializable {
        private Patient patient;
        private ReportToDoctor reportToDoctor;

        public Patient getPatient() {
            return patient;
        }

        public ReportToDoctor getReportToDoctor() {
            return reportToDoctor;
        }
    }

}
