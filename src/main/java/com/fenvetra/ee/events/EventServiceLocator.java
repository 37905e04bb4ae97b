/*
 * Eager singleton that gives every caller the same EventService, which holds no state of its own
 * and so can be shared.
 */
package com.fenvetra.ee.events;

/**
 * Where the agent's event helpers are found.
 */
public final class EventServiceLocator {

    private static final EventServiceLocator INSTANCE = new EventServiceLocator();

    private final EventService eventService = new EventService();

    private EventServiceLocator() {
    }

    public static EventServiceLocator getInstance() {
        return INSTANCE;
    }

    public EventService getEventService() {
        return eventService;
    }
}
