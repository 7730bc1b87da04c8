/*
 * Room database for upload records, reached through a lazily built process-wide singleton that
 * exposes a VideoUploadDao. The database file is upload.db, and opening one at schema version 1
 * runs MIGRATION_1_2 to bring it to version 2.
 */
package live.fantag.fantagcapture.uploader.db;

import app.upload.db.MigrationAddMetaData;
import app.upload.db.VideoUploadDao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

public abstract class VideoUploadDB extends RoomDatabase {

    public abstract VideoUploadDao videoUploadDao();

    public static volatile VideoUploadDB instance;

    public static final Migration MIGRATION_1_2 = new MigrationAddMetaData(1, 2);

    /**
     * The volatile field lets the outer null check skip the lock once the database exists, and the
     * second check inside the lock stops two racing threads from each building one. The
     * application context is passed so the singleton does not keep an Activity alive.
     */
    public static VideoUploadDB getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoUploadDB.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            VideoUploadDB.class, "upload.db").addMigrations(MIGRATION_1_2).build();
                }
            }
        }
        return instance;
    }
}
