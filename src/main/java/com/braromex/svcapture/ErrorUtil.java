package com.braromex.svcapture;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * Turns a failed request into the text shown to the user: the server's "message" when an HTTP
 * error body carries one, else the throwable's own message.
 */
public class ErrorUtil {

    public static ErrorInfo getError(Throwable throwable) {
        String description = throwable.getLocalizedMessage();
        if (throwable instanceof HttpException) {
            try {
                ResponseBody body = ((HttpException) throwable).response().errorBody();
                JsonElement message = JsonParser.parseString(body.string()).getAsJsonObject().get("message");
                if (message != null && !message.isJsonNull()) {
                    description = message.getAsString();
                }
            } catch (Exception e) {
                // No body, or not a JSON object: the exception's message stays.
                Util.log("ErrorUtil", "Unreadable error body", e);
            }
        }
        return new ErrorInfo(description);
    }

    public static class ErrorInfo {
        private final String description;

        ErrorInfo(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
