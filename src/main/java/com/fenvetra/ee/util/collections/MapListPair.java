/*
 * Holds one map and one list, given to the constructor and handed back unchanged by the two
 * getters.
 */
package com.fenvetra.ee.util.collections;

import java.util.List;
import java.util.Map;

/** A map and a list returned together. */
public class MapListPair {
    private final Map map;
    private final List list;

    public MapListPair(Map map, List list) {
        this.map = map;
        this.list = list;
    }

    public Map getMap() {
        return map;
    }

    public List getList() {
        return list;
    }
}
