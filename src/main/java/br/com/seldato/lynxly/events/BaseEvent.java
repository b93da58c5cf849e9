package br.com.seldato.lynxly.events;

import java.util.Map;

/**
 * An event posted on the bus: an action name and optional string data.
 */
public class BaseEvent {
    public String type;
    public Map<String, String> data;

    public BaseEvent(String type, Map<String, String> data) {
        this.type = type;
        this.data = data;
    }
}
