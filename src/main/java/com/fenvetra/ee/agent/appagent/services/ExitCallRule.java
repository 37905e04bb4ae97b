package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.ServiceUplinkChannel;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.Task;

import java.util.Set;

/**
 * Runs the log-tail operations the controller queued, a moment after they came, and sends what they answer
 * up the channel they came with.
 */
class ExitCallRule implements Task {

    private final LogTailService service;
    private final Set<TransientEvent> operations;
    private final ServiceUplinkChannel channel;

    ExitCallRule(LogTailService service, Set<TransientEvent> operations, ServiceUplinkChannel channel) {
        this.service = service;
        this.operations = operations;
        this.channel = channel;
    }

    public void run() {
        Set<TransientEventData> results = service.processOperations(operations);
        if (results != null && !results.isEmpty() && channel != null) {
            channel.sendResults(results);
        }
    }
}
