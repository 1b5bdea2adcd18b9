/*
 * Describes one classic prescription: its id, name, drug type and type name, a summary and summary
 * name, an owning doctor id and a selected flag. summary, summaryName, doctorId and group are
 * read-only here; the rest can also be set.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ClassicPrescription implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String doctorId;
    private String drugType;
    private String drugTypeName;
    private String name;
    private String prescriptionId;
    /**
     * selected is a boxed Integer that stays null until set, so a check such as getSelected() == 1
     * throws NullPointerException on an entry never marked.
     */
    private Integer selected;
    private String summary;
    private String summaryName;
    /**
     * group has no setter, so instances made in code always return false from isGroup.
     */
    private boolean group;

    public String getDoctorId() {
        return doctorId;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public String getDrugTypeName() {
        return drugTypeName;
    }

    public void setDrugTypeName(String drugTypeName) {
        this.drugTypeName = drugTypeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(String prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public Integer getSelected() {
        return selected;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }

    public String getSummary() {
        return summary;
    }

    public String getSummaryName() {
        return summaryName;
    }

    public boolean isGroup() {
        return group;
    }
}
