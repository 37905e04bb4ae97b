/*
 * Carries a set of config objects; nothing in the class assigns it.
 */
package com.fenvetra.ee.rest.controller.request;

import java.util.Set;

public class LatestConfigChangeInfo {

    private Set configObjects;

    public Set getConfigObjects() {
        return configObjects;
    }
}
