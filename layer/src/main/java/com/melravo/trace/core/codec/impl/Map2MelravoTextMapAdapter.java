package com.melravo.trace.core.codec.impl;

import com.melravo.trace.core.span.MelravoTextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * A {@link MelravoTextMap} over a map: reads its entries and puts into it.
 */
public class Map2MelravoTextMapAdapter implements MelravoTextMap {

    private final Map<String, String> map;

    public Map2MelravoTextMapAdapter(Map<String, String> map) {
        // Keeps the map itself, not a copy, so injected entries land in the caller's map and
        // extract sees its current entries.
        this.map = map;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return map.entrySet().iterator();
    }

    @Override
    public void put(String key, String value) {
        map.put(key, value);
    }
}
