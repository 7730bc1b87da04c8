package live.fantag.fantagcapture.uploader.model;

import java.util.Map;

//This exposes the upload URL and info about when it expires.
public class VideoUrlResponse {
    public VideoUrlAttributes attributes;
    public String type;

    public static class VideoUrlAttributes {
        public Map<String, String> headers;
        public String httpMethod;
        public String expiresAt;
        public String url;

        @Override
        public String toString() {
            // Prints only method and URL; headers and expiresAt are left out.
            return "METHOD :" + httpMethod + " URL :" + url;
        }
    }
}
