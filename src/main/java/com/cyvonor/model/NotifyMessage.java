/*
 * Read-only notification record with title, sumary, content, creation time, flow type, picture,
 * price tip and an Integer rate.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class NotifyMessage implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    private String createdOn;
    private String flowType;
    private String pic;
    private String priceTip;
    /**
     * Boxed and may be null; unboxing it without a check throws NullPointerException.
     */
    private Integer rate;
    /**
     * Field and getter both use the spelling sumary, so anything that maps by name must use that
     * spelling.
     */
    private String sumary;
    private String title;

    public String getContent() {
        return content;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getFlowType() {
        return flowType;
    }

    public String getPic() {
        return pic;
    }

    public String getPriceTip() {
        return priceTip;
    }

    public Integer getRate() {
        return rate;
    }

    public String getSumary() {
        return sumary;
    }

    public String getTitle() {
        return title;
    }
}
