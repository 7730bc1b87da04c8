/*
 * Pairs an event name with a payload map, which some publishers leave null.
 */
package app.camera.util;

import java.util.HashMap;

public final class EventMessage {
    public String name;
    public HashMap<String, Object> payload;

    public EventMessage(String name, HashMap<String, Object> payload) {
        this.name = name;
        this.payload = payload;
    }
}
