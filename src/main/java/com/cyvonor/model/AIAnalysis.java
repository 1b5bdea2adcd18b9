/*
 * Bundles a complaint, a condition, an analysis result and an array of picture paths into a
 * Serializable bean with plain getters and setters.
 */
package com.cyvonor.model;

import java.io.Serializable;

public class AIAnalysis implements Serializable {

    /**
     * Java serialization compares this value on read, so it must stay unchanged for previously
     * written objects to load.
     */
    private static final long serialVersionUID = 7413630955694202223L;
    private String chiefComplain;
    private String physicalCondition;
    private String analysisResult;

    /**
     * The getter and setter pass the array reference straight through, so edits to the caller's
     * array show here.
     */
    private String [] examinationPics;

    public String getChiefComplain() {
        return chiefComplain;
    }

    public void setChiefComplain(String chiefComplain) {
        this.chiefComplain = chiefComplain;
    }

    public String getPhysicalCondition() {
        return physicalCondition;
    }

    public void setPhysicalCondition(String physicalCondition) {
        this.physicalCondition = physicalCondition;
    }

    public String getAnalysisResult() {
        return analysisResult;
    }

    public void setAnalysisResult(String analysisResult) {
        this.analysisResult = analysisResult;
    }

    public String[] getExaminationPics() {
        return examinationPics;
    }

    public void setExaminationPics(String[] examinationPics) {
        this.examinationPics = examinationPics;
    }
}
