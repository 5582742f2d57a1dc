/*
 * Walks the JSON recursively: each section object becomes a Section with its banners and, through
 * the same method, its nested sections. A missing top-level "sections" array throws JSONException,
 * while a missing list deeper down gives an empty list.
 */
package ru.pelraro.adman.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;

/**
 * Reads {"sections":[{"title", "banners":[...], "sections":[subsections]}]}. A banner needs "id"
 * and "click_url"; its other fields may be missing.
 */
public class SectionsParser {

    public static List<Section> parse(JSONObject json) throws JSONException {
        return parseSections(json.getJSONArray("sections"));
    }

    private static List<Section> parseSections(JSONArray array) throws JSONException {
        List<Section> sections = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject section = array.getJSONObject(i);
            List<Banner> banners = new ArrayList<>();
            JSONArray bannersJson = section.optJSONArray("banners");
            // The null check sits in the loop condition, so a section without banners gets an
            // empty list.
            for (int j = 0; bannersJson != null && j < bannersJson.length(); j++) {
                banners.add(parseBanner(bannersJson.getJSONObject(j)));
            }
            JSONArray subsections = section.optJSONArray("sections");
            // optString gives an empty string for a missing title, not null.
            sections.add(new Section(section.optString("title"), banners,
                    subsections == null ? new ArrayList<Section>() : parseSections(subsections)));
        }
        return sections;
    }

    private static Banner parseBanner(JSONObject banner) throws JSONException {
        // getString makes a banner without "id" or "click_url" fail the whole parse with
        // JSONException. optBoolean turns missing flags into false.
        return new Banner(banner.getString("id"), banner.optString("title"), banner.optString("description"),
                banner.optString("icon_url"), banner.optString("app_package"), banner.getString("click_url"),
                banner.optString("show_stat_url"), banner.optString("click_stat_url"),
                banner.optBoolean("is_new"), banner.optBoolean("badge"));
    }
}
