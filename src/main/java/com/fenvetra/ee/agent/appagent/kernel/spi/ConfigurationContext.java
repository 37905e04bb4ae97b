/*
 * Registration code reads the re-register ticket and whether a full registration is needed, and
 * uses the setter to flag that a re-register is needed.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;

/**
 * What a node registration needs from the registration state.
 */
public interface ConfigurationContext {

    ReregisterNodeTicket getReregisterNodeTicket();

    boolean isFullRegistrationRequired();

    void setReregisterRequired(boolean required);
}
