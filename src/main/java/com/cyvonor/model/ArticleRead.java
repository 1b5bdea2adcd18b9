/*
 * Records that an account has read an article, built through its two setters. It has no getters,
 * so the values leave the object only through serialization or reflection.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class ArticleRead implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String accountNo;
    private Long articleId;
    private int id;

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }
}
