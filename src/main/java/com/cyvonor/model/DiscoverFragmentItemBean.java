/*
 * Describes one list row with a title, either an int resource icon id or a pic string, a value
 * string, an unread marker and an optional flag icon.
 */
package com.cyvonor.model;

public class DiscoverFragmentItemBean {
    private String title;
    private int iconID;
    private String itemValue;
    private String pic;
    private boolean hasUnRead = false;

    /**
     * Boxed and explicitly null so that "no flag icon" can be told apart from 0.
     */
    private Integer showFlagIcon = null;

    /**
     * Leaves pic null; the row's image is given by the int id.
     */
    public DiscoverFragmentItemBean(String title, int iconID, String itemValue) {
        super();
        this.title = title;
        this.iconID = iconID;
        this.itemValue = itemValue;
    }

    /**
     * Leaves iconID at 0 and stores pic instead; a call such as new DiscoverFragmentItemBean("t",
     * null, "v") resolves here because null cannot bind to int.
     */
    public DiscoverFragmentItemBean(String title, String pic, String itemValue) {
        super();
        this.title = title;
        this.pic = pic;
        this.itemValue = itemValue;
    }
    public boolean isHasUnRead() {
        return hasUnRead;
    }

    public void setHasUnRead(boolean hasUnRead) {
        this.hasUnRead = hasUnRead;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getIconID() {
        return iconID;
    }
    public void setIconID(int iconID) {
        this.iconID = iconID;
    }
    public String getItemValue() {
        return itemValue;
    }
    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }
    public String getPic() {
        return pic;
    }
    public void setPic(String pic) {
        this.pic = pic;
    }

    public Integer getShowFlagIcon() {
        return showFlagIcon;
    }

    public void setShowFlagIcon(Integer showFlagIcon) {
        this.showFlagIcon = showFlagIcon;
    }
}
