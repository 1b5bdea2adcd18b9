/*
 * Describes one selectable item with a name and an English name, a description, a highlight text,
 * a picture and a lookup id. Only the selected flag can be changed, through setSelected.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class DoctorMaterial implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String description;
    private String engName;
    private String hightLight;
    private Long lookupId;
    private String name;
    private String pic;
    /**
     * selected is a boxed Integer, so an item never marked reads null rather than 0 and needs a
     * null check before unboxing.
     */
    private Integer selected;

    public String getDescription() {
        return description;
    }

    public String getEngName() {
        return engName;
    }

    public String getHightLight() {
        return hightLight;
    }

    public Long getLookupId() {
        return lookupId;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public Integer getSelected() {
        return selected;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }
}
