/*
 * Holds one contact: a name, a number, a pingyin string with an int pingyinOrderNo, and a
 * read-only guest value.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ContactBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * guest is a boxed Integer with no setter, so it is null unless deserialization or reflection
     * fills it.
     */
    private Integer guest;
    private String name;
    private String number;
    private String pingyin;
    /**
     * pingyinOrderNo is a primitive int, so contacts never given a value all read 0 and tie when
     * ordered by it.
     */
    private int pingyinOrderNo;

    public Integer getGuest() {
        return guest;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPingyin() {
        return pingyin;
    }

    public void setPingyin(String pingyin) {
        this.pingyin = pingyin;
    }

    public int getPingyinOrderNo() {
        return pingyinOrderNo;
    }

    public void setPingyinOrderNo(int pingyinOrderNo) {
        this.pingyinOrderNo = pingyinOrderNo;
    }
}
