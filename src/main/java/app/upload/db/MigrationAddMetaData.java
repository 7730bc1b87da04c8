/*
 * Adds the nullable metaData TEXT column between the two schema versions passed in; existing rows
 * get NULL there, which queryByStatus reads as no metadata.
 */
package app.upload.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class MigrationAddMetaData extends Migration {

    public MigrationAddMetaData(int from, int to) {
        super(from, to);
    }

    @Override
    public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
        supportSQLiteDatabase.execSQL("ALTER TABLE VideoUploadEntity  ADD COLUMN metaData TEXT");
    }
}
