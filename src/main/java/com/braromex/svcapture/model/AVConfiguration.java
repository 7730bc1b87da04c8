/*
 * The Gson-bound shape of the AV configuration response. It holds four lists of controllers,
 * display devices, switchers and video sources, and each nested type copies the JSON keys field
 * for field. The nested types have only private fields and no accessors, so their values are
 * reachable only by reflection.
 */
package com.braromex.svcapture.model;

import java.util.List;

public class AVConfiguration {

    /**
     * No SerializedName is used, so each field name must match its JSON key exactly. A list is
     * null when its key is absent.
     */
    private List<ControlUnit> precision_control_units;
    private List<DisplayDevice> display_devices;
    private List<AVSwitch> av_switchers;
    private List<VideoSurface> video_sources;

    public List<ControlUnit> getPrecision_control_units() {
        return precision_control_units;
    }

    public List<DisplayDevice> getDisplay_devices() {
        return display_devices;
    }

    public List<AVSwitch> getAv_switchers() {
        return av_switchers;
    }

    public List<VideoSurface> getVideo_sources() {
        return video_sources;
    }


    public class ControlUnit {
        private int id;
        private String name;
        private String ip_address;
        private String model;
    }

    public class DisplayDevice {
        private int id;
        private String name;
        private String type;
        private String board_type;
        /**
         * pitch is read as a float, so fractional values from the JSON are kept.
         */
        private float pitch;
        private int resolution_width;
        private int resolution_height;
        private String split_board_orientation;
    }

    public class AVSwitch {
        private int id;
        private String name;
        private String model;
        private int max_brightness;
    }

    public class VideoSurface {
        private int id;
        private String name;
        private String model;
        private String display_app_time_zone;
        private String local_ip_address;
        private String configured_ip_address;
        private String serial_number;
    }


}
