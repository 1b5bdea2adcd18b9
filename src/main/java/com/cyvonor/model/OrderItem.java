/*
 * Serializable record of one order line, holding its name, picture, price, quantity and
 * specification as strings. It has only getters, so its values must be filled from outside the
 * shown setters.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class OrderItem implements Serializable {
    /**
     * afinal's Transient keeps this constant out of the table columns of its local database.
     */
    @Transient
    private static final long serialVersionUID = 1L;
    private String name;
    private String pic;
    private String price;
    private String qty;
    private String specification;

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public String getPrice() {
        return price;
    }

    public String getQty() {
        return qty;
    }

    public String getSpecification() {
        return specification;
    }
}
