// Stand-in for com.pili.pldroid.player.AVOptions (Pili player SDK): the SDK is not served by any
// registry. Keeps the player options its callers set, by name.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {

    private final Map<String, Object> _options = new HashMap<>();

    public void setInteger(String key, int value) {
        _options.put(key, value);
    }

    public void setString(String key, String value) {
        _options.put(key, value);
    }
}
