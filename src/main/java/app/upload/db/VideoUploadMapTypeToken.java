/*
 * Captures Map<String, Object> as a runtime type so Gson can build metaData maps.
 */
package app.upload.db;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class VideoUploadMapTypeToken extends TypeToken<Map<String, Object>> {
}
