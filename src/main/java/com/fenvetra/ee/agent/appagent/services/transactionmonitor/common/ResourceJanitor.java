package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.javaspecific.Task;

/**
 * A periodic clean-up of cached state: scheduled on the agent's scheduler, and told when the service properties that
 * bound it (its timeouts) change.
 */
public interface ResourceJanitor extends Task, ServicePropertyListener {
}
