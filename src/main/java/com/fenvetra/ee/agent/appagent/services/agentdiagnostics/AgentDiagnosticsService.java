/*
 * start needs the scheduler from setServiceContext and the interval from configure, so both calls
 * must come before it. start schedules one repeating task, and stop cancels it. hotDisable and
 * hotEnable flip a volatile flag that the task checks on every run, so a disabled service keeps
 * its schedule but skips reporting.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * Reports the agent's diagnostics: every interval (property {@code reportIntervalMinutes}, 60 by default) in
 * which entries were added to the diagnostics store, the error report task writes them out.
 */
public class AgentDiagnosticsService implements AgentService {

    private EnvironmentInfo scheduler;
    private int intervalMinutes = 60;
    private volatile boolean enabled = true;
    private ScheduledTask task;

    public String getName() {
        return AgentDiagnosticsService.class.getSimpleName();
    }

    public void setServiceContext(ServiceContext context) {
        scheduler = context.getEnvironmentInfo();
    }

    public void configure(ConfigData config) {
        // The current value is passed to parseInt as the fallback for a missing property; a value
        // of "15" gives 15 minutes, which is 900 seconds for both the first delay and the period.
        intervalMinutes = StringUtils.parseInt(config.getProperties().get("reportIntervalMinutes"), intervalMinutes);
    }

    public void start() {
        // Multiplying by 60L keeps the seconds a long.
        task = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (enabled && DiagnosticsXmlStore.hasEntries()) {
                    new ErrorReportTask(AgentDiagnosticsService.this).run();
                }
            }
        }, intervalMinutes * 60L, intervalMinutes * 60L, AgentTimeUnit.SECONDS);
    }

    public void allServicesStarted() {
        // Sets the flag back to true even if hotDisable was called before all services started.
        enabled = true;
    }

    public void stop() {
        // task is null when start never ran, so calling stop first does nothing.
        if (task != null) {
            task.cancel(false);
        }
    }

    public void hotDisable() {
        enabled = false;
    }

    public void hotEnable() {
        enabled = true;
    }
}
