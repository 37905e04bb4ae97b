/*
 * Holds an operation's numeric id and three GUID strings, readable only. Unset, the id reads 0 and
 * the strings read null.
 */
package com.fenvetra.ee.controller.api.dto;

public class AppAgentOperation {

    private String actionGUID;
    private String eventGUID;
    private long id;
    private String rsdGUID;

    public String getActionGUID() {
        return actionGUID;
    }

    public String getEventGUID() {
        return eventGUID;
    }

    public long getId() {
        return id;
    }

    public String getRsdGUID() {
        return rsdGUID;
    }
}
