/*
 * Switches a memory structure monitor between two modes and reports each switch as an
 * informational memory event through the injected event service. start() clears the shared static
 * enabled flag, halts monitoring and hands the current custom cache configurations to the monitor
 * together with that flag. stop() acts only while the flag is false: it sets the flag back,
 * refreshes and restarts monitoring, and purges the memory service. startIfEnabled() calls start()
 * only when collection monitoring is enabled in configuration, and shutdown() delegates to stop().
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdConfig;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.events.AgentEventData;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryMonitorController {

    private static final Logger log;
    private MemoryStructureMonitor monitor;

    /**
     * Static, so every controller instance shares one flag; it starts as true, and stop() reads it
     * to decide whether there is anything to undo.
     */
    public static AtomicBoolean enabled;

    private CommonServices eventService;
    private static final String[] strings = {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};

    static {
        log = Logger.getLogger(decodeString(toXorChars("")));
        enabled = new AtomicBoolean(true);
    }

    public MemoryMonitorController(MemoryStructureMonitor monitor, CommonServices eventService) {
        this.monitor = monitor;
        this.eventService = eventService;
    }

    public void start() {
        boolean flag = AgentFlags.flipSwitch;
        log.info(strings[2]);
        // Cleared before the configurations are pushed, so the monitor receives false as the
        // enabled argument on this path.
        enabled.set(false);
        monitor.stopMonitoring();
        // Configurations are read fresh from ThresholdConfig on each call, so a later start()
        // picks up any changes made since the previous one.
        CustomCacheConfiguration[] configurations = ThresholdConfig.getCustomCacheConfigurations();
        monitor.updateConfigurations(configurations, enabled.get());
        String eventMessage = strings[3];
        log.info(eventMessage);
        sendEvent(eventMessage);
        if (flag) {
            AgentFlags.switchState = !AgentFlags.switchState;
        }
     }

    public void stop() {
        // Guards against repeated calls: refresh, restart and purge run at most once per start(),
        // and a stop() before any start() returns here because the flag begins true.
        if (enabled.get()) {
            return;
        }
        enabled.set(true);
        monitor.refresh();
        monitor.startMonitoring();
        // Purges through the memory service obtained from ObjectMonitorService, not through the
        // injected monitor.
        ObjectMonitorService.getMemoryService().purgeMemory();
        String eventMessage = strings[1];
        log.info(eventMessage);
        sendEvent(eventMessage);
    }

    public void startIfEnabled() {
        // Reads the setting on each call; when it is off nothing changes, and the flag keeps
        // whatever value it already had.
        boolean moved = ObjectMonitorConfig.isCollectionMonitoringEnabled();
        if (moved) {
            start();
        }
    }

    public void shutdown() {
        stop();
    }

    /**
     * Builds an INFO event of type MEMORY stamped with the current wall-clock time and an empty
     * attribute map, sets a fixed sub-type and publishes it through the constructor-supplied
     * service.
     */
    private void sendEvent(String message) {
        AgentEventData ed = new AgentEventData(System.currentTimeMillis(),
                NotificationSeverity.INFO,
                EventType.MEMORY,
                Collections.<String, String>emptyMap(),
                message);
        ed.setSubType(strings[0]);
        eventService.publishEvent(ed);
    }
    /**
     * Input of exactly one character gets one extra XOR before decodeString runs; any other length
     * passes through unchanged.
     */
    private static char[] toXorChars(String plaintext)
    {
    char[] chars = plaintext.toCharArray();
    if (chars.length == 1) {
        chars[0] = (char) (chars[0] ^ 29);
    }
    return chars;
    }
    /**
     * XORs each character in place with an operand that cycles every five positions and returns
     * the interned result; the caller's array is modified.
     */
    private static String decodeString(char[] obfchars)
    {
        for (int i = 0, len = obfchars.length; i < len; i++)  {
            switch (i % 5) {
            case 0: obfchars[i] = (char) (obfchars[i] ^ 59); break;
            case 1: obfchars[i] = (char) (obfchars[i] ^ 68); break;
            case 2: obfchars[i] = (char) (obfchars[i] ^ 15); break;
            case 3: obfchars[i] = (char) (obfchars[i] ^ 85); break;
            default: obfchars[i] = (char) (obfchars[i] ^ 29); break;
            }
        }
        return (new String(obfchars)).intern();
    }
}
