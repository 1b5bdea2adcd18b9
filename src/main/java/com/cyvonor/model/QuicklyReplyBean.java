/*
 * Template entry with text content, an order number and a template id. Only content can be read
 * back; seq and templateId can be set but not read here.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class QuicklyReplyBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String content;
    private Integer seq;
    private String templateId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
