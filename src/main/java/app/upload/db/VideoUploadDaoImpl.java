/*
 * Reads and deletes upload records in the VideoUploadEntity table through a RoomDatabase. The
 * constructor builds the insert adapter and the shared delete statements once, and the methods
 * reuse them. queryByStatus rebuilds each matching row as a VideoUpload, reversing the insert
 * adapter's encodings: comma-joined coordinates, 0/1 flags and Gson JSON metadata.
 */
package app.upload.db;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoUploadDaoImpl implements VideoUploadDao{
  public final RoomDatabase database;

  public final EntityInsertionAdapter insertAdapter;

  // Each acquire must be paired with a release so Room can hand the same compiled statement out
  // again.
  public final SharedSQLiteStatement deleteByFilePathStatement;

  public final SharedSQLiteStatement deleteAllStatement;

  public VideoUploadDaoImpl(final RoomDatabase __db) {
    this.database = __db;
    this.insertAdapter = new VideoUploadInsertAdapter(this, __db);
    new VideoUploadDeleteAdapter(this, __db);
    this.deleteByFilePathStatement = new DeleteByFilePathStatement(this, __db);
    this.deleteAllStatement = new DeleteAllStatement(this, __db);
  }

  // Returns every row whose status column equals the flag, bound as 1 or 0; an empty list, never
  // null, when nothing matches.
  public List<VideoUpload> queryByStatus(final boolean status) {
    final String query = "Select * from VideoUploadEntity where status= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(query, 1);
    int _argIndex = 1;
    final int _tmp = status ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    final Cursor _cursor = database.query(_statement);
    try {
      // Indexes are looked up once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is absent, such as metaData on a table
      // MigrationAddMetaData has not altered.
      final int _cursorIndexOfEntityId = _cursor.getColumnIndexOrThrow("entityId");
      final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("durationSeconds");
      final int _cursorIndexOfLocationCoordinate = _cursor.getColumnIndexOrThrow("locationCoordinate");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
      final int _cursorIndexOfIsSavePhoto = _cursor.getColumnIndexOrThrow("shouldSavePhoto");
      final int _cursorIndexOfShouldUpload = _cursor.getColumnIndexOrThrow("shouldUpload");
      final int _cursorIndexOfUploadStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfUploadId = _cursor.getColumnIndexOrThrow("uploadId");
      final int _cursorIndexOfMetaData = _cursor.getColumnIndexOrThrow("metaData");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("startTime");
      final List<VideoUpload> _result = new ArrayList<VideoUpload>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpDurationSeconds;
        _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
        final double[] _tmpLocationCoordinates;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfLocationCoordinate);
        // Null or empty text means no coordinates, matching the empty string the insert adapter
        // writes for a null array.
        if (TextUtils.isEmpty(_tmp_1)) {
          _tmpLocationCoordinates = null;
        } else {
          // Example: "1.5,-2.0" splits into two parts and parses to {1.5, -2.0}; a malformed part
          // makes parseDouble throw NumberFormatException.
          String[] res = _tmp_1.split(",");
          _tmpLocationCoordinates = new double[res.length];
          for (int i = 0; i < res.length; i++) {
            _tmpLocationCoordinates[i] = Double.parseDouble(res[i]);
          }
        }
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final boolean _tmpIsSavePhoto;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSavePhoto);
        _tmpIsSavePhoto = _tmp_2 != 0;
        final boolean _tmpIsShouldUpload;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfShouldUpload);
        _tmpIsShouldUpload = _tmp_3 != 0;
        String startTime = _cursor.getString(_cursorIndexOfStartTime);
        final VideoUpload _item = new VideoUpload(_tmpDurationSeconds,_tmpLocationCoordinates,_tmpFilePath,startTime, _tmpIsSavePhoto,_tmpIsShouldUpload);
        // The constructor takes only six values, so entityId, uploadStatus and uploadId are
        // assigned afterwards.
        _item.entityId = _cursor.getInt(_cursorIndexOfEntityId);
        final boolean _tmpUploadStatus;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfUploadStatus);
        _tmpUploadStatus = _tmp_4 != 0;
        _item.uploadStatus = _tmpUploadStatus;
        final String _tmpUploadId;
        _tmpUploadId = _cursor.getString(_cursorIndexOfUploadId);
        _item.uploadId = _tmpUploadId;
        // A null column or the text "null" parses to null, leaving metaData unset.
        String json = _cursor.getString(_cursorIndexOfMetaData);
        Gson gson = new Gson();
        Map<String, Object> data = gson.fromJson(json, new VideoUploadMapTypeToken().getType());
        // An empty object "{}" also leaves metaData null, so callers never see an empty map.
        if (data != null && !data.isEmpty()) {
          _item.metaData = new HashMap<>(data);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // A null argument binds NULL, and because = NULL is never true in SQL that call deletes no rows.
  public void deleteByFilePath(String filePath) {
    final SupportSQLiteStatement _stmt = deleteByFilePathStatement.acquire();
    // endTransaction commits only if setTransactionSuccessful ran, so a delete that throws is
    // rolled back.
    database.beginTransaction();
    try {
      int _argIndex = 1;
       if (filePath == null) {
         _stmt.bindNull(_argIndex);
       } else{
         _stmt.bindString(_argIndex, filePath);
        }
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByFilePathStatement.release(_stmt);
    }
  }

}
