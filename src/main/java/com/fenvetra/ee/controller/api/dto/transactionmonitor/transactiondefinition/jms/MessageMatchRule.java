/*
 * Describes one message entry point rule as a destination test, a correlation ID test, a body test
 * and an array of property tests. It also holds enabled and excluded flags and an id. Only id has
 * a setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessageMatchRule implements IMatchPointRule {

    private DestinationMatchData destination;
    private StringMatch jmsCorrelationID;
    private MessageContentMatchData messageContent;
    /**
     * Property tests reuse MessagePropertyMatchData, the same type used for map body entries.
     */
    private MessagePropertyMatchData[] messageProperties;
    private boolean enabled;
    private boolean excluded;
    private long id;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DestinationMatchData getDestination() {
        return destination;
    }

    public StringMatch getJmsCorrelationID() {
        return jmsCorrelationID;
    }

    public MessageContentMatchData getMessageContent() {
        return messageContent;
    }

    public MessagePropertyMatchData[] getMessageProperties() {
        return messageProperties;
    }
}
