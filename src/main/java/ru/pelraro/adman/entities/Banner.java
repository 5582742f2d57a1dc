/*
 * Holds one promoted app as read from the server or from AdStorage. Every field is final except
 * the two flags, which are the only state the app changes. AdStorage.saveBanners writes the flags
 * back by id, and saveSections keeps a flag that was turned off turned off across reloads. Being
 * Serializable, a Banner can be put into a Bundle as it is.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;

/**
 * A promoted app. The click URL answers with the URL to open; the two statistic URLs are called
 * when the banner is shown and clicked. "New" lasts until the banner is clicked, the badge until
 * the promo icon is clicked.
 */
public class Banner implements Serializable {

    /**
     * Serialized copies from an earlier field layout can be read by this class only while this
     * value matches.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The id is matched against the stored banners' id column. One id may appear in several
     * sections, and it is then updated in all of them.
     */
    private final String id;
    private final String title;
    private final String description;
    private final String iconUrl;
    private final String appPackage;
    private final String clickUrl;
    private final String showStatUrl;
    private final String clickStatUrl;
    /**
     * AdStorage.insertSections changes this flag in place before saving, so the caller's Banner
     * objects end up holding the merged value.
     */
    private boolean isNew;
    private boolean badgeVisible;

    /**
     * From SectionsParser, missing optional strings arrive as empty strings, not null; from
     * AdStorage, fields come back as they were stored.
     */
    public Banner(String id, String title, String description, String iconUrl, String appPackage,
                  String clickUrl, String showStatUrl, String clickStatUrl, boolean isNew, boolean badgeVisible) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
        this.appPackage = appPackage;
        this.clickUrl = clickUrl;
        this.showStatUrl = showStatUrl;
        this.clickStatUrl = clickStatUrl;
        this.isNew = isNew;
        this.badgeVisible = badgeVisible;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getShowStatUrl() {
        return showStatUrl;
    }

    public String getClickStatUrl() {
        return clickStatUrl;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isBadgeVisible() {
        return badgeVisible;
    }

    public void setBadgeVisible(boolean badgeVisible) {
        this.badgeVisible = badgeVisible;
    }
}
