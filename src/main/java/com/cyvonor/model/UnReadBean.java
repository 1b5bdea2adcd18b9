/*
 * Read-only serializable holder for two groups of values, the luckMoney/luckyMoney fields and the
 * popupNotify fields, kept exactly as given.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class UnReadBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String luckMoneyDesc;
    private String luckMoneyUrl;
    /**
     * luckyMoney is the only non-string field; as a boxed Integer it may be null, so unboxing it
     * needs a null check first. popupNotifyExpired stays text, not a parsed time.
     */
    private Integer luckyMoney;
    private String luckyMoneyTitle;
    private String popupNotifyExpired;
    private String popupNotifyUrl;
    private String popupNotifyVal;

    public String getLuckMoneyDesc() {
        return luckMoneyDesc;
    }

    public String getLuckMoneyUrl() {
        return luckMoneyUrl;
    }

    public Integer getLuckyMoney() {
        return luckyMoney;
    }

    public String getLuckyMoneyTitle() {
        return luckyMoneyTitle;
    }

    public String getPopupNotifyExpired() {
        return popupNotifyExpired;
    }

    public String getPopupNotifyUrl() {
        return popupNotifyUrl;
    }

    public String getPopupNotifyVal() {
        return popupNotifyVal;
    }
}
