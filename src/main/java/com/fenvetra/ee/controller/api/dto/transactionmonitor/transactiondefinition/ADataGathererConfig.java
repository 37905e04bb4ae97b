/*
 * Base for data gatherer configs, holding only a name that has no setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ADataGathererConfig {

    private String name;

    public String getName() {
        return name;
    }
}
