/*
 * A Gson-bound game record from the for-scoring endpoint, with read-only accessors. It has a
 * no-argument constructor and a partial constructor for building a Game in code. Times are kept as
 * strings, and Momentable parses start_time with its UTC pattern. fan_app_visible and
 * is_being_scored come from JSON keys that end in a question mark.
 */
package com.braromex.svcapture.model;

import com.google.gson.annotations.SerializedName;

public class Game {
    private int id;
    private int location_id;
    private int status;
    private long user_id;
    private long term_id;
    private String name;
    private String start_time;
    private String end_time;
    private String sport;
    private String details_string;
    private String producer_details_string;
    private String term_name;
    private String team_info_string;
    private String away_team_name;
    private String home_team_name;
    /**
     * user_can_score is held as a String, not a boolean, so its JSON value is kept as text.
     */
    private String user_can_score;

    /**
     * The JSON keys end in "?", which a Java field name cannot contain, so SerializedName maps
     * them onto these fields.
     */
    @SerializedName("fan_app_visible?")
    private boolean fan_app_visible;

    @SerializedName("is_being_scored?")
    private boolean is_being_scored;

    public int getId() {
        return id;
    }

    public int getLocation_id() {
        return location_id;
    }

    public int getStatus() {
        return status;
    }

    public long getUser_id() {
        return user_id;
    }

    public long getTerm_id() {
        return term_id;
    }

    public String getName() {
        return name;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getSport() {
        return sport;
    }

    public String getDetails_string() {
        return details_string;
    }

    public String getProducer_details_string() {
        return producer_details_string;
    }

    public String getTeam_info_string() {
        return team_info_string;
    }

    public String getTerm_name() {
        return term_name;
    }

    public String getAway_team_name() {
        return away_team_name;
    }

    public String getHome_team_name() {
        return home_team_name;
    }

    public String getUser_can_score() {
        return user_can_score;
    }

    public boolean isFan_app_visible() {
        return fan_app_visible;
    }

    public boolean isIs_being_scored() {
        return is_being_scored;
    }

    public Game() {

    }

    /**
     * Every field not passed in stays at its default of zero, false or null. For example, getSport
     * returns null here, so a Momentable built from this Game has a null sport.
     */
    public Game(int id, String name, String start_time, String details_string, String term_name, String away_team_name, String home_team_name) {
        this.id = id;
        this.name = name;
        this.start_time = start_time;
        this.details_string = details_string;
        this.term_name = term_name;
        this.away_team_name = away_team_name;
        this.home_team_name = home_team_name;
    }
}
