/*
 * Read-only serializable holder of four strings: a tag name, a price, a price label and a
 * highLight value, none parsed or checked.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class WorkTagVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String highLight;
    private String price;
    private String priceName;
    private String tagName;

    public String getHighLight() {
        return highLight;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceName() {
        return priceName;
    }

    public String getTagName() {
        return tagName;
    }
}
