package com.zentevan.svane.svaneremote.helpers;

import java.util.HashMap;

/**
 * A saved bed position: the bytes read from each section, keyed "HEAD" and "FEET".
 */
public class BedPositionMemory {

    private final HashMap<String, byte[]> bedPositions = new HashMap<>();

    public void addValues(String section, byte[] position) {
        bedPositions.put(section, position);
    }

    public HashMap<String, byte[]> getBedPositions() {
        return bedPositions;
    }
}
