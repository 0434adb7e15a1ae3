// Stand-in for the Elderex indoor-location engine's zone (closed SDK, not available here): a named
// area of a map, shown by its name.
package com.elderex.indoorlocation;

public class ElderexZone {
    private final String name;

    public ElderexZone(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
