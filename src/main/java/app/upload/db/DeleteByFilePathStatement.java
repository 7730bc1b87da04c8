/*
 * Supplies the shared one-parameter delete that deleteByFilePath acquires, binds with a path or
 * NULL, runs, then releases.
 */
package app.upload.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class DeleteByFilePathStatement extends SharedSQLiteStatement {
    public DeleteByFilePathStatement(VideoUploadDaoImpl dao, RoomDatabase __db) {
        super(__db);
    }

        @Override
        public String createQuery() {
        return "delete from VideoUploadEntity where filePath =?";
        }
        }
