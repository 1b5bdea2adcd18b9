/*
 * Holds a single read-only city name, filled only by deserialization or reflection since no setter
 * or constructor assigns it.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class City implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String cityName;

    public String getCityName() {
        return cityName;
    }
}
