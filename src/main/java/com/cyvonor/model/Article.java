/*
 * A Serializable article record with identity, text in plain and HTML form, source and page links,
 * publishing data and a read count. Every field except selected is read-only in this class.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class Article implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private Long articleId;
    private String content;
    private String contentType;
    private String createdOn;
    /**
     * content, contentType and htmlContent are held separately, and nothing here derives one from
     * another.
     */
    private String htmlContent;
    private String pageUrl;
    private String partnerId;
    private String pic3;
    private String publishDate;
    /**
     * readNum is a Long, so a missing count is null rather than 0.
     */
    private Long readNum;
    /**
     * selected is a String here, unlike ActualPatient's Integer flag, and it is the only field
     * with a setter, so it can be toggled without touching the loaded data.
     */
    private String selected;
    private String source;
    private String sourceUrl;
    private String summary;
    private String title;

    public Long getArticleId() {
        return articleId;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPic3() {
        return pic3;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public Long getReadNum() {
        return readNum;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSource() {
        return source;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }
}
