/*
 * Turns games, events and organizations into one sortable, parcelable entry with a type, id, start
 * time, sport, location, term and a generic details map. The Game and Event constructors copy
 * selected fields, then write the source to JSON with Gson and read it back, so details holds
 * every JSON key. compareTo orders organizations first and all other entries by start time.
 */
package com.braromex.svcapture.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braromex.svcapture.Util;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Momentable implements Parcelable, Comparable<Momentable> {

    private MomentableType type;
    private int id;
    private Date startTime;
    private String sport;
    private String location;
    private String term;
    private Map<String, Object> details;

    /**
     * An Organization orders before every other entry. Otherwise entries order by ascending
     * startTime, which must be non-null on this object.
     */
    @Override
    public int compareTo(Momentable momentable) {
        // Two Organizations compare as 0. An Organization compared with a Game gives -1 from the
        // Organization's side and 1 from the Game's side.
        if (momentable.type == MomentableType.Organization) {
            return type == MomentableType.Organization ? 0 : 1;
        }
        if (type == MomentableType.Organization) {
            return -1;
        }
        return startTime.compareTo(momentable.startTime);
    }

    /**
     * One formatter is shared by every Game constructor, and the zone is set to UTC before each
     * parse. The Z in the pattern is quoted, so it is matched as a literal letter and not read as
     * a zone.
     */
    static SimpleDateFormat cloudDateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public Momentable(Game game) {
        try {
            cloudDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A start time that does not match the pattern is logged, and startTime is left null.
            startTime = cloudDateFormat.parse(game.getStart_time());
        } catch (ParseException e) {
            Util.log("Momentable", "Bad game:", e);
        }
        type = MomentableType.Game;
        id = game.getId();
        sport = game.getSport();
        // location is taken from the game's details_string.
        location = game.getDetails_string();
        term = game.getTerm_name();
        // Writing the Game to JSON and reading it back keys details by JSON names, so the
        // question-mark keys from SerializedName appear as written. Gson reads numbers into an
        // Object map as Double, so id 7 comes back as 7.0.
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        String json = new Gson().toJson(game);
        details = new Gson().fromJson(json, mapType);
        Log.i("TAG", "TAG");
    }

    public Momentable(Event event) {
        type = MomentableType.Event;
        id = event.getId();
        startTime = new Date(event.getStart_time());
        sport = null;
        location = event.getLocation();
        // Term is optional, and without it term stays null.
        if (event.getTerm() != null) {
            term = event.getTerm().getName();
        }
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        String json = new Gson().toJson(event);
        details = new Gson().fromJson(json, mapType);
    }


    /**
     * getName returns the same text as the constant's own name.
     */
    public enum MomentableType {
        Game("Game"),
        Event("Event"),
        Organization("Organization");

        private String name;

        MomentableType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public MomentableType getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getSport() {
        return sport;
    }

    public String getLocation() {
        return location;
    }

    public String getTerm() {
        return term;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    /**
     * startTime is set to now so the field is non-null. For organizations, compareTo always
     * returns before reading the start time. details holds a single Integer entry.
     */
    public Momentable(int organization_id) {
        type = MomentableType.Organization;
        id = organization_id;
        startTime = new Date();
        sport = null;
        location = null;
        term = null;
        details = new HashMap<>();
        details.put("organization_id", organization_id);
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only id, sport, location and term are written, and the Parcel constructor must read them in
     * this same order. type, startTime and details are not carried, so they are null on the
     * rebuilt object.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(sport);
        dest.writeString(location);
        dest.writeString(term);
    }

    protected Momentable(Parcel in) {
        id = in.readInt();
        sport = in.readString();
        location = in.readString();
        term = in.readString();
    }

    /**
     * Android reads this static CREATOR field to rebuild entries from a Parcel.
     */
    public static final Creator<Momentable> CREATOR = new Creator<Momentable>() {
        @Override
        public Momentable createFromParcel(Parcel in) {
            return new Momentable(in);
        }

        @Override
        public Momentable[] newArray(int size) {
            return new Momentable[size];
        }
    };
}
