/*
 * Holds one timeline record's title, content and creation time as strings. Any of them may be
 * null, which TimeLineAdapter turns into empty or hidden text.
 */
package com.cyvonor.view.timeline;

import java.io.Serializable;

/**
 * 患者时间轴上的一条记录(服务器返回)
 */
public class TimeLineItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String content;
	private String createdOn;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreatedOn() {
		return createdOn;
	}
}
