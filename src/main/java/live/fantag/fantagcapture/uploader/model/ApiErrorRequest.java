/*
 * Wraps a list of ErrorRequest entries, each with string title, detail, status and code, plus a
 * metaData map that neither constructor sets.
 */
package live.fantag.fantagcapture.uploader.model;

import java.util.HashMap;
import java.util.List;

public class ApiErrorRequest {
    public static class ErrorRequest {
        public String detail, title, status, code;
        public HashMap<String, Object> metaData;

        public ErrorRequest(String title, String detail, String status, String code) {
            this.title = title;
            this.detail = detail;
            this.status = status;
            this.code = code;
        }

        /**
         * Fields are remapped, not copied by name. The error's type becomes status, and its int
         * status becomes code as text; for example, status 404 gives code "404".
         */
        public ErrorRequest(ApiError error){
            this.title = error.title;
            this.detail = error.detail;
            this.status = error.type;
            this.code = String.valueOf(error.status);
        }
    }

    public List<ErrorRequest> errors;
}
