/*
 * Wraps the ChatVO entries of one reply with its errorCode. chats stays null unless
 * deserialization or reflection fills it.
 */
package com.cyvonor.model;

import java.util.ArrayList;
import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ChatList implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private ArrayList<ChatVO> chats;
    private String errorCode;

    public ArrayList<ChatVO> getChats() {
        return chats;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
