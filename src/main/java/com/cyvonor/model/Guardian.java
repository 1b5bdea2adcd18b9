/*
 * Describes a guardian by id and full name, holding relation and relationName as separate strings,
 * all read-only; MedicalRecord embeds one.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Guardian implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * Lacking setters, these fields stay null unless filled by reflection or deserialization.
     */
    private String fullName;
    private String guardianId;
    private String relationName;
    private String relation;

    public String getFullName() {
        return fullName;
    }

    public String getGuardianId() {
        return guardianId;
    }

    public String getRelationName() {
        return relationName;
    }

    public String getRelation() {
        return relation;
    }
}
