/*
 * Holds the parent id, the parent type and the express company and number of an order package as
 * plain strings. The getters and setters store and return them unchanged.
 */
package com.cyvonor.model;

import java.io.Serializable;

// 开处方单前获取的订单包裹

public class OrderPackage implements Serializable {
	/**
	 * The parentId and parentType values are kept exactly as given. Nothing here checks that they
	 * are consistent with each other.
	 */
	private String parentId;

	private String expressCompany;

	private String parentType;

	private String expressNo;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getExpressCompany() {
		return expressCompany;
	}

	public void setExpressCompany(String expressCompany) {
		this.expressCompany = expressCompany;
	}

	public String getParentType() {
		return parentType;
	}

	public void setParentType(String parentType) {
		this.parentType = parentType;
	}

	public String getExpressNo() {
		return expressNo;
	}

	public void setExpressNo(String expressNo) {
		this.expressNo = expressNo;
	}
}
