/*
 * Describes one row of a settings list: an icon, a title, a summary and an enabled flag. The title
 * and summary can each be given as a resource id or as ready text.
 */
package com.garvivo.isharelite.model;

public class PreferenceItem {

    private int iconResource;
    private int titleResource;
    private int summaryResource;
    private String titleString;
    private String summaryString;
    /**
     * Rows start enabled.
     */
    private boolean isEnabled = true;

    /**
     * Takes a summary resource, so summaryString stays null.
     */
    public PreferenceItem(int iconResource, int titleResource, int summaryResource) {
        this.iconResource = iconResource;
        this.titleResource = titleResource;
        this.summaryResource = summaryResource;
    }

    /**
     * Takes ready summary text, so summaryResource stays 0. Neither constructor sets titleString.
     */
    public PreferenceItem(int iconResource, int titleResource, String summaryString) {
        this.iconResource = iconResource;
        this.titleResource = titleResource;
        this.summaryString = summaryString;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public int getTitleResource() {
        return titleResource;
    }

    public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public int getSummaryResource() {
        return summaryResource;
    }

    public void setSummaryResource(int summaryResource) {
        this.summaryResource = summaryResource;
    }

    public String getSummaryString() {
        return summaryString;
    }

    public void setSummaryString(String summaryString) {
        this.summaryString = summaryString;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
