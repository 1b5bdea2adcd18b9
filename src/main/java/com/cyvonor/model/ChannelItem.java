/*
 * Holds one channel entry, set entirely through its constructor: id, name, order position,
 * selected and type. Only the name can be read back; the other values leave the object through
 * serialization or reflection.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ChannelItem implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private int orderId;
    private int selected;
    private int type;

    public ChannelItem(Integer id, String name, int orderId, int selected, int type) {
        this.id = id;
        this.name = name;
        this.orderId = orderId;
        this.selected = selected;
        this.type = type;
    }

    public String getName() {
        return name;
    }
}
