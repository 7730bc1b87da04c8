/*
 * Holds the device model, device id and an OS descriptor built from the OS version; the request
 * header interceptor reads the model, os.version and deviceId fields.
 */
package app.camera.util;

public class DeviceInfo {

    public String model;
    public String deviceId;
    public OsInfo os;

    /**
     * Only model, deviceId and osVersion are kept; the other arguments are not stored.
     */
    public DeviceInfo(String release, String display, String model, String device, String deviceUniqueIdentifier, String deviceId, String osVersion) {
        this.model = model;
        this.deviceId = deviceId;

        this.os = new OsInfo("android", osVersion);
    }


    public class OsInfo {
        public String version;

        public OsInfo(String name, String version) {
            this.version = version;
            version.substring(0, 1);
        }
    }

}
