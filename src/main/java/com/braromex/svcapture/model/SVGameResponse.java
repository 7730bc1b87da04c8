/*
 * The response of the for-scoring endpoint, holding games and events lists. A list is null when
 * its key is absent.
 */
package com.braromex.svcapture.model;

import java.util.List;

public class SVGameResponse {
    List<Game> games;
    List<Event> events;

    public List<Game> getGames() {
        return games;
    }

    public List<Event> getEvents() {
        return events;
    }
}
