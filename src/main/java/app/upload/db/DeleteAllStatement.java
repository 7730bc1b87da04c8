/*
 * Supplies Room a shared, reusable statement that removes every row from VideoUploadEntity, with
 * no parameters to bind.
 */
package app.upload.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class DeleteAllStatement extends SharedSQLiteStatement {
    public DeleteAllStatement(VideoUploadDaoImpl dao, RoomDatabase __db) {
        super(__db);
    }

        @Override
        public String createQuery() {
        final String query = "DELETE from VideoUploadEntity";
        return query;
        }
        }
