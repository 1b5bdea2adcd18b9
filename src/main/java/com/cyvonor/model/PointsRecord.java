/*
 * Read-only entry with a creation time, name, operation type and points, all strings. The text is
 * returned exactly as received, with no date or number parsing.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PointsRecord implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String createdOn;
    private String name;
    private String optType;
    private String points;

    public String getCreatedOn() {
        return createdOn;
    }

    public String getName() {
        return name;
    }

    public String getOptType() {
        return optType;
    }

    public String getPoints() {
        return points;
    }
}
