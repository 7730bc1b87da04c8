/*
 * Writes a VideoUpload as one new VideoUploadEntity row. bind fills the ten placeholders in the
 * order of createQuery's column list, so both must change together. Coordinates become
 * comma-joined text, flags become 0 or 1, and metaData becomes Gson JSON.
 */
package app.upload.db;

import android.text.TextUtils;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

public class VideoUploadInsertAdapter extends EntityInsertionAdapter<VideoUpload> {
    public VideoUploadInsertAdapter(VideoUploadDaoImpl dao, RoomDatabase __db) {
        super(__db);
    }


    @Override
    public String createQuery() {
        // nullif(?, 0) turns an entityId of 0 into NULL so SQLite assigns the next id; OR ABORT
        // makes a clash with an existing id fail the insert.
        return "INSERT OR ABORT INTO `VideoUploadEntity`(`entityId`,`durationSeconds`,`locationCoordinate`,`filePath`,`shouldSavePhoto`,`shouldUpload`,`status`,`uploadId`,`metaData`,`startTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, VideoUpload videoUpload) {
        stmt.bindLong(1, videoUpload.entityId);
        stmt.bindLong(2, videoUpload.durationSeconds);
        // Coordinates are stored as a comma-separated string
        String _tmpLocationCoordinate;
        if (videoUpload.locationCoordinates == null) {
            // A null array is stored as the empty string, which queryByStatus maps back to null.
            _tmpLocationCoordinate = "";
        } else {
            ArrayList<Double> _tmpList = new ArrayList<Double>();
            for (double _item : videoUpload.locationCoordinates) {
                _tmpList.add(Double.valueOf(_item));
            }
            // Example: {1.5, -2.0} is joined as "1.5,-2.0".
            _tmpLocationCoordinate = TextUtils.join(",", _tmpList);
        }
        if (_tmpLocationCoordinate == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, _tmpLocationCoordinate);
        }
        if (videoUpload.filePath == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, videoUpload.filePath);
        }
        // SQLite has no boolean type, so each flag is stored as 1 or 0.
        final int _tmp = videoUpload.isSavePhoto() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1 = videoUpload.shouldUpload ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2 = videoUpload.uploadStatus ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        if (videoUpload.uploadId == null) {
            stmt.bindNull(8);
        } else {
            stmt.bindString(8, videoUpload.uploadId);
        }
        Map<String, Object> mapData = videoUpload.getMetaData();
        Gson gson = new Gson();
        // Gson writes a null map as the text "null" and an empty map as "{}"; both read back as
        // null metaData.
        String json = gson.toJson(mapData);
        if (json == null) {
            stmt.bindNull(9);
        } else {
            stmt.bindString(9, json);
        }
        if (videoUpload.getStartTime() == null) {
            stmt.bindNull(10);
        } else {
            stmt.bindString(10, videoUpload.getStartTime());
        }
    }
}
