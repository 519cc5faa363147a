/*
 * Stand-in for the script-bridge host's JSON object (the host is served by no registry): the host
 * fills it from a script object; toMap gives its entries in insertion order.
 */
package io.dcloud.uts;

import java.util.LinkedHashMap;
import java.util.Map;

public class UTSJSONObject {
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public void set(String key, Object value) {
        entries.put(key, value);
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(entries);
    }
}
