/*
 * Read-only entry with a name, a description and a points value kept as text, so any arithmetic on
 * points needs parsing first.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PointsItem implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String description;
    private String name;
    private String points;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getPoints() {
        return points;
    }
}
