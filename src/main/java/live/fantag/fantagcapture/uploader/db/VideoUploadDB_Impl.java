/*
 * Concrete Room database behind VideoUploadDB. It builds the SQLite open helper, an invalidation
 * tracker watching the VideoUploadEntity table, and a lazily created DAO. Room calls
 * createOpenHelper and createInvalidationTracker while initialising the database. The static
 * accessors expose the protected mDatabase and mCallbacks fields and the tracker setup to code
 * outside this class. The DAO is created at most once per database instance and shared by later
 * callers.
 */
package live.fantag.fantagcapture.uploader.db;

import app.upload.db.VideoUploadDao;
import app.upload.db.VideoUploadDaoImpl;
import app.upload.db.VideoUploadOpenHelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoUploadDB_Impl extends VideoUploadDB {
  public volatile VideoUploadDao _videoUploadDao;

  // Accessors for the open helper delegate, which lives in another package.
  public static SupportSQLiteDatabase setDatabase(VideoUploadDB_Impl impl, SupportSQLiteDatabase database) {
    // Stores the opened database in the protected field that RoomDatabase reads from, and returns
    // the same object to the caller.
    impl.mDatabase = database;
    return database;
  }

  // Each callback accessor returns the live mCallbacks list itself rather than a copy, so any
  // change made through one of them is seen by the database.
  public static List<Callback> getCallbacks(VideoUploadDB_Impl impl) {
    return impl.mCallbacks;
  }

  public static List callbacks(VideoUploadDB_Impl impl) {
    return impl.mCallbacks;
  }

  public static void initInvalidationTracker(VideoUploadDB_Impl impl, SupportSQLiteDatabase database) {
    impl.internalInitInvalidationTracker(database);
  }

  public static List callbackList(VideoUploadDB_Impl impl) {
    return impl.mCallbacks;
  }

  public static List readCallbacks(VideoUploadDB_Impl impl) {
    return impl.mCallbacks;
  }

  public static List fetchCallbacks(VideoUploadDB_Impl impl) {
    return impl.mCallbacks;
  }

  public static List currentCallbacks(VideoUploadDB_Impl impl) {
    return impl.mCallbacks;
  }

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two string arguments are the schema identity hashes that RoomOpenHelper compares with
    // those recorded in an existing database file when it opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration,
        new VideoUploadOpenHelper(this, 2), "9a922113908fa55b21d7dae8bc0cf3f3", "6d37f29419b60ba04d6bcb0e02269a86");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
        .builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder's configuration, so the SQLite implementation is chosen
    // there, not here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Only VideoUploadEntity is tracked, so observers are told about writes to that table alone.
    return new InvalidationTracker(this, "VideoUploadEntity");
  }

  @Override
  public void clearAllTables() {
    // Room's assertion throws when this runs on the main thread, unless main-thread queries were
    // allowed on the builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `VideoUploadEntity`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM sit in finally, after endTransaction, so they run even if the
      // DELETE fails. VACUUM is skipped while an outer transaction is still open, because SQLite
      // refuses to vacuum inside one.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VideoUploadDao videoUploadDao() {
    // The fast path avoids the lock once the DAO exists. The volatile field and the repeated null
    // check under the lock ensure only one VideoUploadDaoImpl is built, even if two threads arrive
    // together.
    if (_videoUploadDao != null) {
      return _videoUploadDao;
    } else {
      synchronized(this) {
        if(_videoUploadDao == null) {
          _videoUploadDao = new VideoUploadDaoImpl(this);
        }
        return _videoUploadDao;
      }
    }
  }
}
