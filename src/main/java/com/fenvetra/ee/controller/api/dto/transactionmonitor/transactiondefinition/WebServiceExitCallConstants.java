/*
 * Each constant names one property and carries no data or behaviour beyond its name and ordinal.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The properties that identify a web service backend.
 */
public enum WebServiceExitCallConstants {
    SERVICE_NAME, OPERATION_NAME, SOAP_ACTION, TRANSPORT_URL, VENDOR_NAME
}
