/*
 * A Gson-bound event record read from the games response, with read-only accessors. The start and
 * end times are longs, and Momentable passes start_time straight to Date as epoch milliseconds.
 */
package com.braromex.svcapture.model;

public class Event {
    private int id;
    private String name;
    private String description;
    private String location;
    private long start_time;
    private long end_time;
    private boolean fan_app_visible;
    private Term term;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public long getStart_time() {
        return start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public boolean isFan_app_visible() {
        return fan_app_visible;
    }

    public Term getTerm() {
        return term;
    }

    /**
     * Term is package-private, so code outside the package reaches it only through getTerm.
     * getTerm returns null when the JSON has no term.
     */
    class Term {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
