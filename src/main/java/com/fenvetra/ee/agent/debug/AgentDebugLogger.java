/*
 * Logs each event's toString at info level, so events appear only while this class's log4j logger
 * allows info.
 */
package com.fenvetra.ee.agent.debug;

import org.apache.log4j.Logger;

/**
 * Writes the debug events to the agent's log, under this class's logger.
 */
public class AgentDebugLogger implements DebugEventSink {

    private static final Logger logger = Logger.getLogger(AgentDebugLogger.class);

    public void onEvent(AgentDebugEvent event) {
        logger.info(event);
    }
}
