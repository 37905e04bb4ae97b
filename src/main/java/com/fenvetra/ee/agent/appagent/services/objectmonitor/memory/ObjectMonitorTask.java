/*
 * Keeps a bounded set of class ids and, on a fixed schedule, applies the configured minimum and
 * maximum ages to each of them through the attached tracking manager's age tracker. The
 * constructor reads the interval, minimum age and maximum age from the settings map, passing 30
 * minutes, 60 seconds and 120 seconds as parser defaults, and registers for changes to those three
 * properties. attach() must be called before the task runs, since it stores the manager and
 * creates the schedule. A change to the interval cancels the schedule and creates a new one, and
 * run() wraps processTracked() so that any failure is logged instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectTrackingManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedHashSet;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ObjectMonitorTask implements ObjectTracker, ServicePropertyListener, Task {
    private static Logger log;
    private final static int defaultIntervalMinutes = 30;
    private final static int defaultMinAgeSeconds = 60;
    private final static int defaultMaxAgeSeconds = 120;
    private static final String[] strings = {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};

    static {
        log = Logger.getLogger(decodeString(toXorChars("")));
    }

    private final ServiceContext kernel;
    /**
     * Capped at 500 ids by BoundedHashSet and filled through track() and untrack().
     */
    private final Set<Long> trackedIds;
    private ScheduledTask scheduledTask;
    private int intervalMinutes;
    private int minAgeSeconds;
    private int maxAgeSeconds;
    private ObjectTrackingManager monitor;

    public ObjectMonitorTask(ServiceContext kernel, Map<String, String> settings) {
        this.kernel = kernel;
        this.trackedIds = new BoundedHashSet(500, strings[13], strings[12]);
        String[] propertyNames = new String[]{strings[4], strings[3], strings[2]};
        kernel.getKernel().getConfigManager().registerConfigPropertyChangeListener(strings[13], propertyNames, this);
        loadSettings(settings);
    }

    private void loadSettings(Map<String, String> settings) {
        intervalMinutes = StringUtils.parseInt(settings.get(strings[4]), defaultIntervalMinutes);
        minAgeSeconds = StringUtils.parseInt(settings.get(strings[3]), defaultMinAgeSeconds);
        maxAgeSeconds = StringUtils.parseInt(settings.get(strings[2]), defaultMaxAgeSeconds);
    }

    public void attach(ObjectTrackingManager monitor) {
        this.monitor = monitor;
        scheduleTask();
    }

    private void scheduleTask() {
        // The initial delay and the period are both the interval converted to seconds, so with the
        // default of 30 minutes the first run comes 1800 seconds after scheduling and repeats
        // every 1800 seconds.
        scheduledTask = AgentConfiguration.getScheduler().schedule(this,
                intervalMinutes * 60,
                intervalMinutes * 60, AgentTimeUnit.SECONDS);
    }

    /**
     * Follows the Set contract: returns false when the id is already tracked, and untrack()
     * returns false when it is absent.
     */
    public boolean track(long classId) {
        return trackedIds.add(classId);
    }

    public boolean untrack(long classId) {
        return trackedIds.remove(classId);
    }

    public void clearTracked() {
        trackedIds.clear();
    }

    @Override
    public void servicePropertyChanged(String s, String key, String value) {
        int flag = AgentFlags.controlCounter;
        log.info(strings[1] + key + strings[5] + value + "");

        if (strings[4].equals(key)) {
            // The current interval is passed as the parser default.
            intervalMinutes = StringUtils.parseInt(value, intervalMinutes);
            // Before attach() there is no schedule, so the new interval is only stored and takes
            // effect when attach() schedules the task.
            if (scheduledTask == null) {
                return;
            }
            log.info(strings[0] + intervalMinutes);
            // The old schedule is cancelled with false as its argument, and scheduleTask() then
            // creates a fresh one with the new period.
            scheduledTask.cancel(false);
            scheduleTask();
            if (flag == 0) {
                return;
            }
        }
        if (strings[3].equals(key)) {
            // The age fields are read on the next processTracked() pass, so a change needs no
            // rescheduling.
            minAgeSeconds = StringUtils.parseInt(value, minAgeSeconds);
            if (flag == 0) {
                return;
            }
        }
        if (strings[2].equals(key)) {
            maxAgeSeconds = StringUtils.parseInt(value, maxAgeSeconds);
        }

    }

    @Override
    public void run() {
        // Catching Throwable keeps any exception or error from escaping to the scheduler.
        try {
            processTracked();
        } catch (Throwable t) {
            log.error(strings[11], t);
        }
    }

    /**
     * Applies the minimum and maximum ages to every tracked id while the agent is enabled.
     */
    public void processTracked() {
        int flag = AgentFlags.controlCounter;
        // Skips the whole pass unless the config channel reports that it is initialized and the
        // agent is enabled; tracked ids are kept for the next run.
        if (!kernel.getKernel().getConfigManager().getIConfigChannel().isInitializedAndAgentEnabled()) {
            return;
        }

        if (trackedIds.size() > 0) {
            // Iterates a copy, so track or untrack calls made during the loop do not change which
            // ids this pass processes.
            Set<Long> currentMembers = new HashSet<Long>(trackedIds);
            log.info(strings[8] + currentMembers + strings[6] +
                    minAgeSeconds + strings[9] +
                    maxAgeSeconds + "");

            for (Long classId : currentMembers) {
                // Ages are converted to milliseconds in int arithmetic, so 60 seconds becomes
                // 60000, and any value above 2147483 seconds wraps around. The last argument is
                // -1L for both the minimum and the maximum.
                monitor.getAgeTracker().setMinimumAge(classId, strings[7], minAgeSeconds * 1000, -1L);
                monitor.getAgeTracker().setMaximumAge(classId, strings[10], maxAgeSeconds * 1000, -1L);
                if (flag != 0) {
                    return;
                }
            }
        }
    }
    private static char[] toXorChars(String plaintext)
    {
    char[] chars = plaintext.toCharArray();
    if (chars.length == 1) {
        chars[0] = (char) (chars[0] ^ 77);
    }
    return chars;
    }
    /**
     * XORs each character in place with an operand that cycles every five positions and returns
     * the interned string.
     */
    private static String decodeString(char[] obfchars)
    {
        for (int i = 0, len = obfchars.length; i < len; i++)  {
            switch (i % 5) {
            case 0: obfchars[i] = (char) (obfchars[i] ^ 77); break;
            case 1: obfchars[i] = (char) (obfchars[i] ^ 33); break;
            case 2: obfchars[i] = (char) (obfchars[i] ^ 3); break;
            case 3: obfchars[i] = (char) (obfchars[i] ^ 103); break;
            default: obfchars[i] = (char) (obfchars[i] ^ 77); break;
            }
        }
        return (new String(obfchars)).intern();
    }
}
