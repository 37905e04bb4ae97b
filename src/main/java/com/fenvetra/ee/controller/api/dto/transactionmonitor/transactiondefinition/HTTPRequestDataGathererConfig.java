package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * A data collector that gathers parts of an HTTP request.
 */
public class HTTPRequestDataGathererConfig extends ADataGathererConfig {
}
