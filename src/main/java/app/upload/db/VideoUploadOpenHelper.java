/*
 * Tells Room how to create, drop, open and verify the VideoUploadEntity schema for the database
 * object it is given, at the given version. createAllTables and dropAllTables issue the DDL,
 * onCreate and onOpen forward to that database's registered callbacks, and validateMigration
 * compares an expected table description with the one on disk. The columns in createAllTables, in
 * the insert adapter and in the expected TableInfo must stay in step, or validation fails after a
 * migration.
 */
package app.upload.db;

import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

import live.fantag.fantagcapture.uploader.db.VideoUploadDB_Impl;

public class VideoUploadOpenHelper extends RoomOpenHelper.Delegate {
    public final VideoUploadDB_Impl database;

    public VideoUploadOpenHelper(VideoUploadDB_Impl __db, int version) {
        super(version);
        this.database = __db;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS keeps the call harmless when the table is present; AUTOINCREMENT keeps ids
        // rising and unreused after deletes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VideoUploadEntity` (`entityId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `durationSeconds` INTEGER NOT NULL, `locationCoordinate` TEXT, `filePath` TEXT, `shouldSavePhoto` INTEGER NOT NULL, `shouldUpload` INTEGER NOT NULL, `status` INTEGER NOT NULL, `uploadId` TEXT, `metaData` TEXT, `startTime` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema identity string; INSERT OR REPLACE overwrites any earlier value
        // instead of failing on the fixed key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9a922113908fa55b21d7dae8bc0cf3f3\")");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `VideoUploadEntity`");
    }

    @Override
    public void onCreate(SupportSQLiteDatabase _db) {
        // The null check guards a missing callback list; otherwise each callback's onCreate runs
        // in list order.
        if (VideoUploadDB_Impl.getCallbacks(database) != null) {
            int _size = VideoUploadDB_Impl.getCallbacks(database).size();
            for (int _i = 0; _i < _size; _i++) {
                VideoUploadDB_Impl.getCallbacks(database).get(_i).onCreate(_db);
            }
        }
    }

    
    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
        // Both calls come before the callback loop, so every callback's onOpen runs after the
        // database object has been given _db.
        VideoUploadDB_Impl.setDatabase(database, _db);
        VideoUploadDB_Impl.initInvalidationTracker(database, _db);
        if (VideoUploadDB_Impl.getCallbacks(database) != null) {
            int _size = VideoUploadDB_Impl.getCallbacks(database).size();
            for (int _i = 0; _i < _size; _i++) {
                VideoUploadDB_Impl.getCallbacks(database).get(_i).onOpen(_db);
            }
        }
    }

    
    @Override
    public void validateMigration(SupportSQLiteDatabase _db) {
        // Capacity 10 matches the ten columns below; no foreign keys or indices are expected, so
        // both sets are empty.
        final HashMap<String, TableInfo.Column> _columnsVideoUploadEntity = new HashMap<String, TableInfo.Column>(10);
        // Arguments are name, declared type, NOT NULL flag and primary-key position; only entityId
        // has position 1.
        _columnsVideoUploadEntity.put("entityId", new TableInfo.Column("entityId", "INTEGER", true, 1));
        _columnsVideoUploadEntity.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0));
        _columnsVideoUploadEntity.put("locationCoordinate", new TableInfo.Column("locationCoordinate", "TEXT", false, 0));
        _columnsVideoUploadEntity.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0));
        _columnsVideoUploadEntity.put("shouldSavePhoto", new TableInfo.Column("shouldSavePhoto", "INTEGER", true, 0));
        _columnsVideoUploadEntity.put("shouldUpload", new TableInfo.Column("shouldUpload", "INTEGER", true, 0));
        _columnsVideoUploadEntity.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsVideoUploadEntity.put("uploadId", new TableInfo.Column("uploadId", "TEXT", false, 0));
        _columnsVideoUploadEntity.put("metaData", new TableInfo.Column("metaData", "TEXT", false, 0));
        _columnsVideoUploadEntity.put("startTime", new TableInfo.Column("startTime", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoUploadEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoUploadEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoUploadEntity = new TableInfo("VideoUploadEntity", _columnsVideoUploadEntity, _foreignKeysVideoUploadEntity, _indicesVideoUploadEntity);
        final TableInfo _existingVideoUploadEntity = TableInfo.read(_db, "VideoUploadEntity");
        // Any difference in columns, types, nullability or keys throws, for example a table still
        // lacking metaData; the message shows both descriptions.
        if (!_infoVideoUploadEntity.equals(_existingVideoUploadEntity)) {
            throw new IllegalStateException("Migration didn't properly handle VideoUploadEntity(live.fantag.fantagcapture.uploader.db.VideoUploadEntity).\n"
                    + " Expected:\n" + _infoVideoUploadEntity + "\n"
                    + " Found:\n" + _existingVideoUploadEntity);
        }
    }
}
