/*
 * Serializes a value into a JSON request body. The Gson adapter writes into an in-memory Okio
 * buffer through a UTF-8 writer, and the buffer's bytes become the body, tagged with the media
 * type the constructor receives.
 */
package app.upload.convert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

public class JsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    public static final Charset utf8 = Charset.forName("UTF-8");
    public MediaType mediaType;
    public final TypeAdapter<T> adapter;
    public final Gson gson;

    public JsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter, MediaType type) {
        this.gson = gson;
        this.adapter = adapter;
        this.mediaType = type;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        Buffer buffer = new Buffer();
        Writer writer = new OutputStreamWriter(buffer.outputStream(), utf8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing the JsonWriter also closes and flushes the underlying writer, so the buffer
        // holds every byte before it is read out.
        jsonWriter.close();
        return RequestBody.create(mediaType, buffer.readByteString());
    }
}
