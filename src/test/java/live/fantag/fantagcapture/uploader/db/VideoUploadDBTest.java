/*
 * Checks upload.db through VideoUploadDB and its DAO. A hand-made version-1 file is opened so the
 * migration runs, then rows are read, inserted, filtered by upload status and deleted by file
 * path. Every DAO call goes through offMain, which runs it on a new single-thread executor and
 * waits for its result.
 */
package live.fantag.fantagcapture.uploader.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.upload.db.VideoUpload;
import app.upload.db.VideoUploadDaoImpl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** upload.db, where failed uploads wait for the next initialise (job 16 and 11). */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadDBTest {

    /**
     * A version-1 file left by an earlier release opens through MIGRATION_1_2 with its rows; rows
     * keep coordinates, metadata and status, and rows without coordinates or metadata read back null.
     */
    @Test
    public void version1FileIsMigratedAndRowsRoundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The database is placed at the same path the app's database opens, so the next open finds
        // this file.
        File file = app.getDatabasePath("upload.db");
        // Creates the databases directory so openOrCreateDatabase can make the file.
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version-1 table has no metadata column, which is why the migrated row reads back a
        // null metaData.
        v1.execSQL("CREATE TABLE VideoUploadEntity (entityId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + " durationSeconds INTEGER NOT NULL, locationCoordinate TEXT, filePath TEXT, shouldSavePhoto INTEGER NOT NULL,"
                + " shouldUpload INTEGER NOT NULL, status INTEGER NOT NULL, uploadId TEXT, startTime TEXT)");
        // Coordinates are stored as the text "1.5,2.5". Status 0 puts the row among the
        // not-uploaded, and shouldSavePhoto 0 and shouldUpload 1 read back as false and true.
        v1.execSQL("INSERT INTO VideoUploadEntity (durationSeconds, locationCoordinate, filePath, shouldSavePhoto,"
                + " shouldUpload, status, uploadId, startTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{8, "1.5,2.5", "/clips/old.mp4", 0, 1, 0, "v-old", "2024-01-01T00:00:00Z"});
        // Setting version 1 in the header makes the next open migrate the file rather than create
        // it.
        v1.setVersion(1);
        v1.close();
        // Clears the cached singleton so getInstance opens this file now.
        VideoUploadDB.instance = null;
        // The cast reaches insertAdapter, which the DAO interface does not expose.
        VideoUploadDaoImpl dao = (VideoUploadDaoImpl) VideoUploadDB.getInstance(app).videoUploadDao();

        VideoUpload old = offMain(() -> dao.queryByStatus(false)).get(0);
        assertEquals(asList("/clips/old.mp4", 8, "v-old", "2024-01-01T00:00:00Z", false, true, null),
                asList(old.filePath, old.durationSeconds, old.uploadId, old.startTime, old.shouldSavePhoto, old.shouldUpload, old.metaData));
        // The text "1.5,2.5" reads back as {1.5, 2.5}; a delta of 0 requires exact values.
        assertArrayEquals(new double[]{1.5, 2.5}, old.locationCoordinates, 0);

        // As the assert below shows, the arguments are duration, coordinates, path, start time,
        // shouldSavePhoto and shouldUpload.
        VideoUpload done = new VideoUpload(12, new double[]{-8.25, 41.5}, "/clips/new.mp4", "2024-05-01T10:00:00Z", true, true);
        done.uploadStatus = true;
        done.uploadId = "v-new";
        done.metaData = new HashMap<>();
        // The metadata mixes a string value with a list value, and both must survive the round
        // trip.
        done.metaData.put("game_id", "g-1");
        done.metaData.put("fantag.io/tags", asList("goal", "home"));
        // This row has no coordinates and no start time.
        VideoUpload bare = new VideoUpload(3, null, "/clips/bare.mp4", null, false, false);
        bare.metaData = new HashMap<>();
        offMain(() -> {
            dao.insertAdapter.insert(done);
            dao.insertAdapter.insert(bare);
            return null;
        });

        // Only done has uploadStatus true, so it is the single uploaded row.
        List<VideoUpload> uploaded = offMain(() -> dao.queryByStatus(true));
        assertEquals(1, uploaded.size());
        VideoUpload row = uploaded.get(0);
        // metaData is compared by equals against the map that was inserted.
        assertEquals(asList("/clips/new.mp4", 12, "v-new", "2024-05-01T10:00:00Z", true, true, done.metaData),
                asList(row.filePath, row.durationSeconds, row.uploadId, row.startTime, row.shouldSavePhoto, row.shouldUpload, row.metaData));
        assertArrayEquals(done.locationCoordinates, row.locationCoordinates, 0);

        offMain(() -> {
            // Deletes the migrated row so only bare stays pending.
            dao.deleteByFilePath("/clips/old.mp4");
            return null;
        });
        List<VideoUpload> pending = offMain(() -> dao.queryByStatus(false));
        assertEquals(1, pending.size());
        assertEquals("/clips/bare.mp4", pending.get(0).filePath);
        assertNull(pending.get(0).locationCoordinates);
        // The empty map inserted for bare reads back as null, the same as a row without metadata.
        assertNull(pending.get(0).metaData);
    }

    /** Room refuses the main thread, which runs the test. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        // get waits up to 10 s and rethrows any failure of the work wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get(10, TimeUnit.SECONDS);
    }
}
