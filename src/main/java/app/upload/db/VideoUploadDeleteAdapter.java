/*
 * Deletes one VideoUploadEntity row matched by primary key, binding the given VideoUpload's
 * entityId into the query's single placeholder.
 */
package app.upload.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public class VideoUploadDeleteAdapter extends EntityDeletionOrUpdateAdapter<VideoUpload> {
  public VideoUploadDeleteAdapter(VideoUploadDaoImpl dao, RoomDatabase __db) {
    super(__db);
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `VideoUploadEntity` WHERE `entityId` = ?";
  }

  @Override
  public void bind(SupportSQLiteStatement stmt, VideoUpload videoUpload) {
    // An entityId of 0, the default before insertion, never equals an AUTOINCREMENT id, which
    // starts at 1.
    stmt.bindLong(1, videoUpload.entityId);
  }
}
