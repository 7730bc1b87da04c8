package com.braromex.svcapture.ui.selectgame;

import com.braromex.svcapture.model.Momentable;

import java.util.ArrayList;

/**
 * One row of the game list: a local date key (yyyyMMdd) and the games and events of that day.
 */
public class EventItem {
    private String date;
    private ArrayList<Momentable> events;

    public EventItem(String date, ArrayList<Momentable> events) {
        this.date = date;
        this.events = events;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<Momentable> getEvents() {
        return events;
    }
}
