/*
 * Builds paths for capture files in the shared Pictures directory and deletes, classifies and
 * measures those files. Each name is a prefix, a timestamp from getDateTimeString and a
 * caller-given extension. The create methods only compute a path and make the directory; nothing
 * is written to disk here. When external storage is not mounted, a CameraException is posted
 * through EventPublisher and an empty path is returned. Deleting a file can notify the media
 * scanner on a background thread. Clip durations are read with MediaMetadataRetriever, either
 * directly or as an Observable on the computation scheduler.
 */
package live.fantag.fantagcapture.util;

import app.camera.util.EventPublisher;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import live.fantag.fantagcapture.FantagCapture;
import live.fantag.fantagcapture.camera.CameraException;

public class FileUtils {

    /**
     * Joins name onto the Pictures directory and returns that path without creating the file. When
     * storage is not mounted it posts a FileSystemError and returns "", so callers get an empty
     * string rather than null.
     */
    public static String createFileInExternalStorage(String name) {

        String path = "";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File outFile = new File(file, name);
            path =outFile.getPath();
        } else {

                CameraException error = new CameraException(CameraException.FileSystemError, "Can not create file");
                EventPublisher.instance.postCameraError(error);


        }

        return path;
    }

    public static String createHighlightFile(String user,String type) {

        // type is appended with no separator, so it must carry its own dot: user "u1" with ".mp4"
        // gives "u1_<timestamp>.mp4". The directory is created first in case it does not exist
        // yet.
        String fileName = user + "_" +  getDateTimeString() + type;
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = createFileInExternalStorage(fileName);



        return filePath;
    }
    public  static String createPlayActionFile(String type){
        // Same scheme with a fixed "playAction_" prefix, so ".mp4" gives
        // "playAction_<timestamp>.mp4".
        String fileName =  "playAction_" +  getDateTimeString() + type;
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = createFileInExternalStorage(fileName);
        return  filePath ;

    }
    public static String createRecordingFile(String type) {

        // The "recording_" prefix is what isRecordings matches, so files named here are removed by
        // deleteAllFiles.
        String fileName = "recording_" +  getDateTimeString() + type;
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!file.exists()) {
            file.mkdirs();
        }

        String filePath = createFileInExternalStorage(fileName);



        return filePath;
    }
    public static void deleteAllFiles()
    {
        // Removes only the Pictures entries whose path contains "recording_" or "highlight_" and
        // leaves every other file. listFiles returns null when the directory cannot be read, hence
        // the null check.
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if(directory.exists())
        {
            File[] files = directory.listFiles();

            if(files!=null && files.length>0)
            {
                for(File file:files)
                {
                    if (isRecordings(file.getPath()) || isHighlight(file.getPath()))
                    {
                        file.delete();
                    }
                }
            }
        }
    }
    public static void deleteFile(String filePath, Context context)
    {
        File file = new File(filePath);

        // A missing file is reported as a FileSystemError rather than ignored. An existing file is
        // deleted and, when a context is given, the scanner is told so the gallery drops its
        // entry.
        if(file.exists())
        {


            file.delete();

            if(context!=null) {
                notifyMediaScanner(filePath, context);
            }

        }
        else
        {
            CameraException error = new CameraException(CameraException.FileSystemError, "No file found in this path to delete");
            EventPublisher.instance.postCameraError(error);

        }
    }

    public static final String getDateTimeString() {
        // The pattern gives six zero-padded, dash-separated fields from year to second, so names
        // sort by time and contain no colons. Locale.US keeps the digits ASCII. The time comes
        // from FantagCapture.instance and is shown in the default time zone. Two names made in the
        // same second with the same prefix are identical.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        Date date = new Date(FantagCapture.instance.currentTimeInMillis());
        return dateFormat.format(date);
    }

    public static long getClipDuration(String filePath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // The metadata duration is in milliseconds, and integer division truncates it to whole
            // seconds, so 4999 ms gives 4. If the duration key is absent, extractMetadata returns
            // null and parseLong throws NumberFormatException; the retriever is released either way.
            long duration = Long.parseLong(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
            return duration / 1000;
        } finally {
            retriever.release();
        }
    }

    /**
     * Computes the duration of the given video clip.
     *
     * @param clipPath Path of the video clip.
     * @return Duration of the videos clip in seconds wrapped in an {@link Observable}.
     */
    public static Observable<Long> getClipDurationAsync(final String clipPath) {
        // fromCallable defers the read until subscription and runs it again for each subscriber.
        // subscribeOn moves it to the computation pool, and an IOException or
        // NumberFormatException arrives as onError.
        return Observable.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return getClipDuration(clipPath);
            }
        }).subscribeOn(Schedulers.computation());
    }

    public static String getFileName(String fullFilePath) {
        String fileName = "";
        if (!TextUtils.isEmpty(fullFilePath)) {
            // Uri.parse treats the path as a URI, and its last segment is what follows the final
            // slash. Empty or null input yields "".
            Uri uri = Uri.parse(fullFilePath);
           fileName = uri.getLastPathSegment();
        }
        return fileName;
    }

    public static File getRootFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    public static boolean isHighlight(final String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // The prefix matches anywhere in the path, directory names included.
        return (path.contains("highlight_")) ? true : false;
    }

    public static boolean isRecordings(final String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return (path.contains("recording_")) ? true : false;
    }

    public static boolean isValidFile(final String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);

        // Returns true for any existing entry, directories included.
        return file.exists() ? true : false;
    }



    public static void notifyMediaScanner(final String path, Context context) {

        // The scan runs on a new thread and any exception, including one from a null context, is
        // swallowed, so callers get no failure signal. Every path is reported as video/mp4, with
        // no completion callback.
        new Thread(() -> {
            try {
                MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, new String[] {  "video/mp4" }, null);
            }catch (Exception e){}
        }).start();
    }



    public static String getNameforFilePath(String tempPath){
        // With no slash, lastIndexOf gives -1, so the whole string is returned. "/a/b/c.mp4" gives
        // "c.mp4", and a null path throws NullPointerException.
        String name = tempPath.substring(tempPath.lastIndexOf("/")+1, tempPath.length());
        return name;
    }

}
