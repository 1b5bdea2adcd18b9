/*
 * Carries a last-update time string and a list of nested AdvsBean entries, each with a module
 * string, large, medium and small picture URLs and a page URL. Every value is a plain string or a
 * list, filled one by one through setters, since neither class has a constructor that takes
 * arguments. Nothing here checks or links the values.
 */
package com.cyvonor.model;

import java.util.List;

public class AppAdvBean {

    private String lastUpdateTime;
    /**
     * Stays null until setAdvs is called; the list passed in is kept by reference, not copied, so
     * the caller and this bean share it.
     */
    private List<AdvsBean> advs;

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public List<AdvsBean> getAdvs() {
        return advs;
    }

    public void setAdvs(List<AdvsBean> advs) {
        this.advs = advs;
    }

    /**
     * Static nested, so entries can be created without an enclosing AppAdvBean instance.
     */
    public static class AdvsBean {

        private String module;
        private String largePicUrl;
        private String mediumPicUrl;
        private String smallPicUrl;
        private String pageUrl;

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public String getLargePicUrl() {
            return largePicUrl;
        }

        public void setLargePicUrl(String largePicUrl) {
            this.largePicUrl = largePicUrl;
        }

        public String getMediumPicUrl() {
            return mediumPicUrl;
        }

        public void setMediumPicUrl(String mediumPicUrl) {
            this.mediumPicUrl = mediumPicUrl;
        }

        public String getSmallPicUrl() {
            return smallPicUrl;
        }

        public void setSmallPicUrl(String smallPicUrl) {
            this.smallPicUrl = smallPicUrl;
        }

        public String getPageUrl() {
            return pageUrl;
        }

        public void setPageUrl(String pageUrl) {
            this.pageUrl = pageUrl;
        }
    }
}
