package com.melravo.trace.core.span;

import java.util.Iterator;
import java.util.Map;

/**
 * The TextMap interface normalizes system-specific metadata-passing mechanisms to the notion of a
 * &quot;text map&quot;: a set of string key/value pairs.
 */
public interface MelravoTextMap extends Iterable<Map.Entry<String, String>> {

    /**
     * @return an iterator of key:value items
     */
    @Override
    Iterator<Map.Entry<String, String>> iterator();

    /**
     * Writes one string pair into the carrier, and iterator() reads the pairs back.
     */
    void put(String key, String value);

}
