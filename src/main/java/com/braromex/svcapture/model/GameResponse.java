/*
 * A response wrapper holding a success flag and a list of games. An absent key leaves false or
 * null.
 */
package com.braromex.svcapture.model;

import java.util.List;

public class GameResponse {
    private boolean success;
    private List<Game> games;

    public boolean isSuccess() {
        return success;
    }

    public List<Game> getGames() {
        return games;
    }
}
