/*
 * Display item with a title, a picture URL, an int view type, a selection marker string, a message
 * key and a publish date. Only selected can change after construction.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PictureVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String picUrl;
    private String selected;
    private String title;
    private int viewType;
    private String msgKey;
    private String publishDate;

    /**
     * This is the only constructor, so the class has no no-argument form. The parameter order
     * (title, selected, picUrl, ...) differs from the field order, and the three leading Strings
     * swap silently if passed in the wrong order.
     */
    public PictureVO(String title, String selected, String picUrl, int viewType, String msgKey, String publishDate) {
        this.title = title;
        this.selected = selected;
        this.picUrl = picUrl;
        this.viewType = viewType;
        this.msgKey = msgKey;
        this.publishDate = publishDate;
    }

    public String getPicUrl() {
        return picUrl;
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

    public int getViewType() {
        return viewType;
    }
}
