/*
 * Holds one named piece of drug information with its text content and an Integer infoType, all
 * readable and writable through plain accessors.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DrugInfoItem implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    /**
     * Boxed, so an unset type stays null; unboxing it to int without a null check throws
     * NullPointerException.
     */
    private Integer infoType;
    private String name;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getInfoType() {
        return infoType;
    }

    public void setInfoType(Integer infoType) {
        this.infoType = infoType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
