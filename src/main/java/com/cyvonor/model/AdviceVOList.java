/*
 * Holds a name with a list of AdviceVO items behind plain getters and setters.
 */
package com.cyvonor.model;

import java.util.List;

public class AdviceVOList {

    private String name;
    private List<AdviceVO> voList;

    /**
     * Stores both values as given; the list is not copied, so later edits by the caller show
     * through getVoList.
     */
    public AdviceVOList(String name, List<AdviceVO> voList) {
        this.name = name;
        this.voList = voList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AdviceVO> getVoList() {
        return voList;
    }

    public void setVoList(List<AdviceVO> voList) {
        this.voList = voList;
    }
}
