/*
 * Carries a titled block of text with two keyword strings, a whiteBg value and a group flag; every
 * field except whiteBg has a setter.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ExpressInfo implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    private String keyword;
    private String keyword2;
    private String title;
    /**
     * Read-only here: there is no setter, so this value is set only by reflection or
     * deserialization.
     */
    private String whiteBg;
    /**
     * Primitive, so it can never be null and defaults to false until setGroup(true) is called.
     */
    private boolean group;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword2() {
        return keyword2;
    }

    public void setKeyword2(String keyword2) {
        this.keyword2 = keyword2;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWhiteBg() {
        return whiteBg;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
