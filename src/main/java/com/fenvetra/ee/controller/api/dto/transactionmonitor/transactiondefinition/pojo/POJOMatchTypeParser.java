/*
 * A stateless helper whose private constructor keeps it from being instantiated.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/**
 * Reads a {@link POJOMatchType} from its name in a configuration.
 */
public final class POJOMatchTypeParser {

    private POJOMatchTypeParser() {
    }

    /**
     * @return the match type of that name, case and surrounding blanks aside
     * @throws IllegalArgumentException when no match type has that name
     */
    public static POJOMatchType parse(String name) {
        // A null name throws NullPointerException before valueOf is reached. "
        // implements_interface " becomes IMPLEMENTS_INTERFACE.
        return POJOMatchType.valueOf(name.trim().toUpperCase());
    }
}
