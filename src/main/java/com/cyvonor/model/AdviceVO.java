/*
 * A Serializable advice option holding a title, an id, a selected marker, an avail flag and two
 * free values. One constructor builds a title-only entry, and the other also sets the selection
 * state and the id.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class AdviceVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String adviceId;
    private Integer avail;
    /**
     * The empty-string default means the title-only constructor never leaves selected null, though
     * the three-argument constructor can still pass null.
     */
    private String selected = "";
    private String title;
    private String value;
    private String value2;

    public AdviceVO(String title) {
        this.title = title;
    }

    public AdviceVO(String title, String selected, String adviceId) {
        // title has no setter, so the constructor used fixes it for the object's lifetime.
        this.title = title;
        this.selected = selected;
        this.adviceId = adviceId;
    }

    public String getAdviceId() {
        return adviceId;
    }

    public void setAdviceId(String adviceId) {
        this.adviceId = adviceId;
    }

    public Integer getAvail() {
        return avail;
    }

    public void setAvail(Integer avail) {
        this.avail = avail;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }
}
