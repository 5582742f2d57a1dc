/*
 * A node of the section tree: its title, its banners and its child sections. The lists are kept as
 * given, not copied, so changes to them show through. SectionsParser and AdStorage always pass
 * lists, never null.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A titled group of promo banners; it may hold subsections of its own.
 */
public class Section implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final List<Banner> banners;
    private final List<Section> subsections;

    public Section(String title, List<Banner> banners, List<Section> subsections) {
        this.title = title;
        this.banners = banners;
        this.subsections = subsections;
    }

    public String getTitle() {
        return title;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public List<Section> getSubsections() {
        return subsections;
    }
}
