/*
 * Mutable serializable holder of display settings for one view: an id, a type string and two font
 * sizes.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ViewVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * Both font sizes and viewId are primitives, so an unset object reads 0 for each rather than
     * null, and a zero cannot be told apart from a value never set.
     */
    private float bigFontSize;
    private float fontSize;
    private int viewId;
    private String viewType;

    public float getBigFontSize() {
        return bigFontSize;
    }

    public void setBigFontSize(float bigFontSize) {
        this.bigFontSize = bigFontSize;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
