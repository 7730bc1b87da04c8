package live.fantag.fantagcapture.uploader.model;

/**
 * A video resource as sent to and returned by the capture service under ApiRequest's data: its
 * type ("videos"), the id the service gives it (null when creating) and its attributes.
 */
public class CreateVideoRequest {

    public String type;
    public String id;
    public VideoAttributes attributes;

    public CreateVideoRequest(String type, String id, VideoAttributes attributes) {
        this.type = type;
        this.id = id;
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }
}
