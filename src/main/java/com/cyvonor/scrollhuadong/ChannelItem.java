/*
 * Serializable holder of a single catalog name string, read through its one getter.
 */
package com.cyvonor.scrollhuadong;

import java.io.Serializable;

/**
 * 资讯栏目(服务器返回的catalogs中的一项)
 */
public class ChannelItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catalogName;

	public String getCatalogName() {
		return catalogName;
	}
}
