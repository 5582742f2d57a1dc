/*
 * Keeps the promo data in one SQLite database with three tables: sections form a tree through
 * parent_id, banners link to their section through section_id, and statistics hold the pending
 * sends. saveSections rewrites the section and banner tables in one transaction, merging the
 * user's earlier flag changes by banner id. getSections rebuilds the tree in insertion order with
 * queries per section. Statistics are added, updated and removed one row at a time, keyed by the
 * row _id.
 */
package ru.pelraro.adman.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.Statistic;

/**
 * The promo sections with their banners, and the statistics still to be sent. Saving sections
 * replaces the stored ones, but a banner id the user has already clicked stays not new, and a
 * badge once cleared stays cleared.
 */
public class AdStorage extends SQLiteOpenHelper {

    /**
     * These are the table names used in queries, but onCreate spells the names out in its SQL, so
     * both must change together.
     */
    private static final String SECTIONS = "sections";
    private static final String BANNERS = "banners";
    private static final String STATISTICS = "statistics";

    public AdStorage(Context context) {
        super(context, "adman.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // parent_id is NULL for top-level sections, and getSections relies on that to find the
        // roots.
        db.execSQL("CREATE TABLE sections (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, title TEXT)");
        // banners has its own _id row key besides the server id column, so one server id can fill
        // several rows, one for each section that lists it.
        db.execSQL("CREATE TABLE banners (_id INTEGER PRIMARY KEY AUTOINCREMENT, section_id INTEGER, id TEXT,"
                + " title TEXT, description TEXT, icon_url TEXT, app_package TEXT, click_url TEXT,"
                + " show_stat_url TEXT, click_stat_url TEXT, is_new INTEGER, badge_visible INTEGER)");
        db.execSQL("CREATE TABLE statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, created_at INTEGER,"
                + " attempts INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveSections(List<Section> sections) {
        // Every read and write below runs in one transaction, so an exception before
        // setTransactionSuccessful also rolls back the deletes and leaves the old sections in
        // place.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Set<String> notNew = new HashSet<>();
            Set<String> badgeCleared = new HashSet<>();
            // Remembers which ids already had a flag turned off before the tables are wiped. An id
            // counts as not new if any of its stored rows has is_new 0.
            Cursor cursor = db.query(BANNERS, new String[]{"id", "is_new", "badge_visible"}, null, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    // Example: a stored row for id A with is_new 0 and badge_visible 1 puts A in
                    // notNew only. A reload that sends A as new and badged then stores it as not
                    // new but still badged.
                    if (cursor.getInt(1) == 0) {
                        notNew.add(cursor.getString(0));
                    }
                    if (cursor.getInt(2) == 0) {
                        badgeCleared.add(cursor.getString(0));
                    }
                }
            } finally {
                cursor.close();
            }
            // Both tables are emptied, but the statistics table is left alone.
            db.delete(SECTIONS, null, null);
            db.delete(BANNERS, null, null);
            // Top-level sections get a null parent_id.
            insertSections(db, sections, null, notNew, badgeCleared);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Works depth-first: a section's row is inserted, then its banners, then its subsections with
     * the new row id as their parent. Row ids therefore grow in the same order that readSections
     * sorts by.
     */
    private void insertSections(SQLiteDatabase db, List<Section> sections, Long parentId, Set<String> notNew,
                                Set<String> badgeCleared) {
        for (Section section : sections) {
            ContentValues values = new ContentValues();
            // A null Long stores SQL NULL, which marks a root section.
            values.put("parent_id", parentId);
            values.put("title", section.getTitle());
            long sectionId = db.insert(SECTIONS, null, values);
            for (Banner banner : section.getBanners()) {
                // A flag can only be turned off here. A true from the server stays true only if
                // the id is not in the set, and a false stays false.
                banner.setNew(banner.isNew() && !notNew.contains(banner.getId()));
                banner.setBadgeVisible(banner.isBadgeVisible() && !badgeCleared.contains(banner.getId()));
                values = new ContentValues();
                values.put("section_id", sectionId);
                values.put("id", banner.getId());
                values.put("title", banner.getTitle());
                values.put("description", banner.getDescription());
                values.put("icon_url", banner.getIconUrl());
                values.put("app_package", banner.getAppPackage());
                values.put("click_url", banner.getClickUrl());
                values.put("show_stat_url", banner.getShowStatUrl());
                values.put("click_stat_url", banner.getClickStatUrl());
                // The boolean is stored as 1 or 0, which readBanners turns back into a boolean
                // with != 0.
                values.put("is_new", banner.isNew());
                values.put("badge_visible", banner.isBadgeVisible());
                db.insert(BANNERS, null, values);
            }
            // Recursion ends at a section whose subsection list is empty.
            insertSections(db, section.getSubsections(), sectionId, notNew, badgeCleared);
        }
    }

    public List<Section> getSections() {
        // The roots are the sections whose parent_id is NULL.
        return readSections(getReadableDatabase(), "parent_id IS NULL", null);
    }

    private List<Section> readSections(SQLiteDatabase db, String selection, String[] args) {
        List<Section> sections = new ArrayList<>();
        // Sorting by _id reproduces the insertion order of saveSections.
        Cursor cursor = db.query(SECTIONS, new String[]{"_id", "title"}, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // The row id, as a String, is the argument for both the banner query and the
                // child-section query.
                String[] id = {cursor.getString(0)};
                // Recursion goes one level per nesting depth and runs two queries per section.
                sections.add(new Section(cursor.getString(1), readBanners(db, id),
                        readSections(db, "parent_id = ?", id)));
            }
        } finally {
            cursor.close();
        }
        return sections;
    }

    private List<Banner> readBanners(SQLiteDatabase db, String[] sectionId) {
        List<Banner> banners = new ArrayList<>();
        // The columns are read by index below, so this order must match the getString and getInt
        // positions.
        Cursor cursor = db.query(BANNERS, new String[]{"id", "title", "description", "icon_url", "app_package",
                "click_url", "show_stat_url", "click_stat_url", "is_new", "badge_visible"},
                "section_id = ?", sectionId, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                banners.add(new Banner(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getInt(8) != 0, cursor.getInt(9) != 0));
            }
        } finally {
            cursor.close();
        }
        return banners;
    }

    /**
     * Stores the banners' "new" and badge flags, in every section that holds them.
     */
    public void saveBanners(Banner[] banners) {
        // There is no transaction here: each update commits on its own.
        SQLiteDatabase db = getWritableDatabase();
        for (Banner banner : banners) {
            ContentValues values = new ContentValues();
            values.put("is_new", banner.isNew());
            values.put("badge_visible", banner.isBadgeVisible());
            // The match is on the server id, so every row with that id changes; an id with no
            // stored row changes nothing.
            db.update(BANNERS, values, "id = ?", new String[]{banner.getId()});
        }
    }

    /**
     * Adds a new statistic, or stores the attempts of one read back from here.
     */
    public void saveStatistic(Statistic statistic) {
        ContentValues values = new ContentValues();
        values.put("attempts", statistic.getAttempts());
        // Id 0 marks a Statistic made with the one-argument constructor, which is inserted with
        // its url and time. The object keeps id 0 after the insert, because the new row id is not
        // written back to it.
        if (statistic.getId() == 0) {
            values.put("url", statistic.getUrl());
            values.put("created_at", statistic.getCreatedAt());
            getWritableDatabase().insert(STATISTICS, null, values);
        } else {
            // Only attempts is written for a stored row, so url and created_at never change.
            getWritableDatabase().update(STATISTICS, values, "_id = ?", new String[]{String.valueOf(statistic.getId())});
        }
    }

    /**
     * Returned oldest first, by _id.
     */
    public List<Statistic> getStatistics() {
        List<Statistic> statistics = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(STATISTICS, new String[]{"_id", "url", "created_at", "attempts"},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                statistics.add(new Statistic(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return statistics;
    }

    /**
     * A statistic with id 0 matches no row, because AUTOINCREMENT row ids start at 1, so removing
     * one that was never read back from storage does nothing.
     */
    public void removeStatistic(Statistic statistic) {
        getWritableDatabase().delete(STATISTICS, "_id = ?", new String[]{String.valueOf(statistic.getId())});
    }
}
