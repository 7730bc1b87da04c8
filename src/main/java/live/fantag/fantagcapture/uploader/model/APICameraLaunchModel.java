/*
 * Payload for reporting a camera launch, nested as data, then attributes plus type. The
 * constructor takes flat arguments and builds both inner objects itself, so callers need not
 * assemble them. The event, device id and metadata go into the attributes, while eventType becomes
 * the type beside them.
 */
package live.fantag.fantagcapture.uploader.model;

public class APICameraLaunchModel {

    public CameraLaunchRequestModel data;

    /**
     * The argument order differs from the nested constructor's. Here it is event, deviceId,
     * eventType, metadata; there it is event, deviceId, metadata, with eventType sent to the outer
     * request model instead.
     */
    public APICameraLaunchModel(String event, String deviceId ,String eventType, VideoAttributes.VideoMetaData videoMetaData) {
        CameraLaunchAttributes cameraLaunchAttributes = new CameraLaunchAttributes(event, deviceId,videoMetaData);
        this.data = new CameraLaunchRequestModel(cameraLaunchAttributes, eventType);
    }

    public static class CameraLaunchAttributes {

        public CameraLaunchAttributes(String event, String deviceId ,VideoAttributes.VideoMetaData metaData) {
            this.deviceId = deviceId;
            this.event = event;
            this.metadata = metaData;
        }

        public String deviceId;
        public String event;

        public VideoAttributes.VideoMetaData metadata;

    }

    public static class CameraLaunchRequestModel {

        public CameraLaunchAttributes attributes;

        public String type;

        public CameraLaunchRequestModel(CameraLaunchAttributes cameraLaunchAttributes, String eventType) {
            this.attributes = cameraLaunchAttributes;
            this.type = eventType;
        }
    }

}
