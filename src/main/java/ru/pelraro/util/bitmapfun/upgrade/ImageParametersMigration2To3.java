/*
 * A migration step that empties the image_parameters table, adds an integer is_local_avatar column
 * to it, and then clears the application's image loader cache.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.pelraro.MailApplication;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "SqlMigrationFrom2To3")
public class ImageParametersMigration2To3 implements Migration.Step {

    private static final Log LOG = Log.getLog(LegacyUpgradeHelper.class);

    @Override
    public void migrate(SQLiteDatabase db, Context context) {
        // The rows are deleted before the column is added, so no earlier row is left with an unset
        // is_local_avatar value.
        db.execSQL("DELETE FROM 'image_parameters';");
        db.execSQL("ALTER TABLE 'image_parameters' add column `is_local_avatar` INTEGER;");
        ((MailApplication) context.getApplicationContext()).getImageLoader().clearCache();
    }
}
