/*
 * Describes one property of a backend identity: resolve maps the exit call's raw value to its part
 * of the identity or to null, getSeparator joins the parts it extracts, and the flag and naming
 * pairs carry the rule option's settings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * One identity property of a backend discovery rule (host, port, URL, queue...): how the exit call's value of that
 * property is turned into the backend's identity. Made by {@link BackendIdentityResolver#createIdentity}.
 */
public interface ExitCallProperty {

    /** The property's name (the identity option's). */
    String getName();

    /** The identity the property's value gives, or null when it gives none. */
    String resolve(String value);

    /** What joins the parts of an identity this property extracts. */
    String getSeparator();

    boolean isEnabled();

    NameValuePair[] getNamingActions();

    NameValuePair[] getNamingOptions();
}
