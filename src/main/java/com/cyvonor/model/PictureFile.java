/*
 * Entry holding a Base64 string, an owner account number, a file path, a picUrlMd5 string and an
 * int id that defaults to 0. filePath can be set but not read back here.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class PictureFile implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    /**
     * Holds the Base64 text exactly as given; this class never encodes or decodes it, so a large
     * payload makes this object and its serialized form equally large.
     */
    private String base64str;
    private String accountNo;
    private String filePath;
    private String picUrlMd5;
    private int id;

    public String getBase64str() {
        return base64str;
    }

    public void setBase64str(String base64str) {
        this.base64str = base64str;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPicUrlMd5() {
        return picUrlMd5;
    }

    public void setPicUrlMd5(String picUrlMd5) {
        this.picUrlMd5 = picUrlMd5;
    }
}
