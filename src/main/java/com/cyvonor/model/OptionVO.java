/*
 * Represents one selectable option with a name, picture, optional value, title and two display
 * names; several constructors fill different subsets of these, and selected starts as an empty
 * string.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class OptionVO implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String displayName;
    private String displayName2;
    private String important;
    private String name;
    private String pic;
    /**
     * Starts as "" rather than null, so getSelected returns non-null until setSelected(null) is
     * called.
     */
    private String selected = "";
    private String title;
    private String val;

    /**
     * Leaves val, title, displayName and displayName2 null.
     */
    public OptionVO(String name, String pic) {
        this.name = name;
        this.pic = pic;
    }

    public OptionVO(String name, String pic, String displayName) {
        this.name = name;
        this.pic = pic;
        this.displayName = displayName;
    }

    /**
     * The fields not passed here, title and important, stay null.
     */
    public OptionVO(String name, String pic, String val, String displayName, String displayName2) {
        this.name = name;
        this.pic = pic;
        this.val = val;
        this.displayName = displayName;
        this.displayName2 = displayName2;
    }

    /**
     * Note the argument order: title comes fourth but is stored after delegating the other five,
     * so new OptionVO("a","p","v","T","D","D2") yields val "v", title "T", displayName "D" and
     * displayName2 "D2".
     */
    public OptionVO(String name, String pic, String val, String title, String displayName, String displayName2) {
        this(name, pic, val, displayName, displayName2);
        this.title = title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName2() {
        return displayName2;
    }

    public String getImportant() {
        return important;
    }

    public void setImportant(String important) {
        this.important = important;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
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

    public String getVal() {
        return val;
    }
}
