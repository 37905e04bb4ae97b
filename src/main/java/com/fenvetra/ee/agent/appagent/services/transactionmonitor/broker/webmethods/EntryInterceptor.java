/*
 * Static pair of helpers for carrying a transaction GUID on an event. The reader looks up a field
 * named as the correlation header and returns its string form, and the writer stores the GUID
 * under the same name. Both return early on null input and log only at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpCorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceReflectionAccessor;
import org.apache.log4j.Logger;

/**
 * The transaction GUID a webMethods Broker event carries from its publisher (WebMethodsBrokerExitInterceptor) to its
 * subscriber (WebMethodsBrokerEntryInterceptor): a named field of the event, named as the correlation header, read
 * and written through the message's named-property accessors ({@link WebServiceReflectionAccessor}). Both the field
 * name and the accessors are hidden names of the first commit, so on a real event the GUID is neither found nor set.
 */
public final class EntryInterceptor {

    private EntryInterceptor() {
    }

    /** The GUID the event carries, or null. */
    public static String getTransactionGuid(Logger logger, Object event) {
        if (event == null) {
            return null;
        }
        // The accessor is given the header name as the field name. Its result is only converted
        // with toString, never otherwise checked.
        Object guid = WebServiceReflectionAccessor.readField(event, HttpCorrelationHeader.HEADER_NAME);
        if (logger.isDebugEnabled()) {
            logger.debug("broker event GUID: " + guid);
        }
        // A value of any type is turned into text with toString, and null stays null.
        return guid != null ? guid.toString() : null;
    }

    /** Puts the current transaction's GUID into the event about to be published. */
    public static void applyTransactionGuid(Logger logger, Object event, String guid) {
        // A missing event or GUID writes nothing and logs nothing.
        if (event == null || guid == null) {
            return;
        }
        // Written under the same name the reader uses, so this is the value getTransactionGuid
        // reads back on the receiving side.
        WebServiceReflectionAccessor.writeField(event, HttpCorrelationHeader.HEADER_NAME, guid);
        if (logger.isDebugEnabled()) {
            logger.debug("broker event GUID set: " + guid);
        }
    }
}
