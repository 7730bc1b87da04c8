package app.upload.convert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * <p>
 * Converter factory which uses GSON to serialize and deserialize JSON with the vnd.api+json media type.
 * <p>
 */
public class JsonConverterFactory extends Converter.Factory {

    public final Gson gson;
    public final MediaType mediaType;

    public JsonConverterFactory(Gson gson) {
        this.gson = gson;
        // Every request body built by this factory is sent with the vnd.api+json media type.
        this.mediaType = MediaType.get("application/vnd.api+json");
    }

    /**
     * Create an instance using a default Gson instance for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8.
     */
    public static JsonConverterFactory createDefault() {
        // Uses plain Gson with no custom adapters or naming policy.
        return new JsonConverterFactory(new Gson());
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {

        // The adapter is chosen from the declared parameter type; annotations are not consulted.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonRequestBodyConverter<>(gson, adapter, mediaType);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // Response bodies are parsed as JSON whatever media type the server reports.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonResponseBodyConverter<>(gson, adapter);
    }
}
