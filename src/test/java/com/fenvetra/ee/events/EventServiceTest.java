/*
 * Checks that toEventProperties turns the instance fields of an object, inherited ones included,
 * into a map of strings.
 */
package com.fenvetra.ee.events;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventServiceTest {

    static class Base {
        /**
         * Static fields are skipped even when set.
         */
        static final String IGNORED = "static";
        String name = "cache";
    }

    static class Details extends Base {
        int size = 3;
        /**
         * Left null, so it produces no entry. That is why the map holds only size and name.
         */
        String summary;
    }

    @Test
    void detailsBecomePropertiesOfTheirSetFields() {
        Map<String, String> properties = EventServiceLocator.getInstance().getEventService()
                .toEventProperties(new Details());
        // Values are stored as text, so the int 3 becomes "3".
        assertEquals("3", properties.get("size"));
        assertEquals("cache", properties.get("name"));
        assertEquals(2, properties.size());
    }
}
