/*
 * Payload for reporting an app event, shaped like the camera-launch model: data holds attributes
 * and a type. The constructor wraps the raw label map in a VideoMetaData itself, so callers pass
 * labels rather than a metadata object.
 */
package live.fantag.fantagcapture.uploader.model;

import java.util.Map;

public class ReportEventModel {

    public ReportEventRequestModel data;

    /**
     * ReportEventAttributes takes deviceId before event, the reverse of this constructor's order.
     */
    public ReportEventModel(String event,String deviceId, String eventType,Map<String,Object> labels  ) {
        ReportEventAttributes reportEventAttributes = new ReportEventAttributes(deviceId,event,labels);
        this.data = new ReportEventRequestModel(reportEventAttributes, eventType);
    }

    /**
     * The nested classes are inner, not static, so each instance holds a reference to its
     * enclosing ReportEventModel and can only be created through one, as the constructor does.
     */
    public class ReportEventRequestModel {
        public ReportEventAttributes attributes;

        public String type;

        public ReportEventRequestModel(ReportEventAttributes reportEventAttributes, String eventType) {
            this.attributes = reportEventAttributes;
            this.type = eventType;
        }
    }

    public class ReportEventAttributes {

        public String deviceId;
        public String event;
        public VideoAttributes.VideoMetaData metadata;
        public ReportEventAttributes(String deviceId,String event,Map<String,Object> labels) {
            this.deviceId = deviceId;
            this.event = event;
            // A null labels map still yields a non-null metadata object whose labels are null.
            this.metadata = new VideoAttributes.VideoMetaData(labels);
        }


    }
}
