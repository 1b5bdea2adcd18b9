/*
 * Pairs a name with a list of PictureVO items. Both are given at construction, and the list is
 * held by reference.
 */
package com.cyvonor.model;

import java.util.List;

public class PictureVOList {
	private List<PictureVO> voList;

	private String name;

	/**
	 * This is the only constructor, so both values must be supplied. The list is stored as given
	 * and is not copied.
	 */
	public PictureVOList(String name, List<PictureVO> voList) {
		this.name = name;
		this.voList = voList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PictureVO> getVoList() {
		return voList;
	}

	public void setVoList(List<PictureVO> voList) {
		this.voList = voList;
	}

}
