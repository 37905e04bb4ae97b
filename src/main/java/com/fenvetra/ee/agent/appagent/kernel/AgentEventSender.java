/*
 * A one-shot task carrying one event. send either schedules it with zero delay on the given
 * executor or, when there is no executor, runs it at once on the caller's thread.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentEventHandle;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

/**
 * Sends one agent event to the controller off the caller's thread: on the given executor, the kernel's event
 * publisher takes it.
 */
public class AgentEventSender implements AgentEventHandle, Task {

    private static final Logger logger = Logger.getLogger(AgentEventSender.class.getName());

    /**
     * The message type and id appear only in log lines; the three-argument constructor sets both
     * to 0.
     */
    private final int messageType;
    private final long id;
    private final AgentEventData eventData;
    private final ServiceContext services;
    private final EnvironmentInfo executor;

    public AgentEventSender(AgentEventData eventData, ServiceContext services, EnvironmentInfo executor) {
        this(0, 0L, eventData, services, executor);
    }

    public AgentEventSender(int messageType, long id, AgentEventData eventData, ServiceContext services,
                            EnvironmentInfo executor) {
        this.messageType = messageType;
        this.id = id;
        this.eventData = eventData;
        this.services = services;
        this.executor = executor;
    }

    public void send() {
        if (executor != null) {
            executor.schedule(this, 0L, AgentTimeUnit.MILLISECONDS);
        } else {
            run();
        }
    }

    public void run() {
        IAgentKernel kernel = services != null ? services.getKernel() : null;
        // Without a kernel or a lifecycle manager, the event is dropped after a warning, and
        // nothing tries again.
        if (kernel == null || kernel.getLifeCycleManager() == null) {
            logger.warn("no kernel to send the agent event of type " + messageType + ", id " + id + " to");
            return;
        }
        // The guard avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("sending agent event of type " + messageType + ", id " + id);
        }
        // The kernel is looked up at run time, not at construction, so a kernel that started after
        // the sender was made is still used.
        kernel.getLifeCycleManager().getEventPublisher().getReporter().publishEvent(eventData);
    }
}
