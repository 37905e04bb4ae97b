/*
 * Asks for a snapshot of every transaction while enabled and within SnapshotConfig.startupWindow
 * of lastChangeTime, which is first set at construction. The first decision made after the window
 * turns the policy off. It can be switched on again by setEnabled, which also restarts the window,
 * or by a service property change, which alters only the flag.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticMode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

/**
 * Takes snapshots during a time window after startup.
 */
public class StartupSnapshotPolicy implements SnapshotListener, ServicePropertyListener {
    Logger logger = Logger.getLogger(StartupSnapshotPolicy.strings[0]);
    private boolean enabled;
    /**
     * Start of the current window; only setEnabled moves it after construction.
     */
    private long lastChangeTime = Clock.now();
    private static final String[] strings;

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    public StartupSnapshotPolicy(boolean enabled) {
        // DiagnosticMode.active turns the policy on whatever the argument says.
        this.enabled = DiagnosticMode.active || enabled;
        logger.info(strings[1] + this.enabled);
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.APPLICATION_STARTUP;
    }

    public void updateConfigurations(BTConfigurations btConfigurations) {
    }

    public SnapshotSettings getDecision(TransactionContext5 context5, long id) {
        if (enabled) {
            // Example: with a window of W clock units, a call made W - 1 after lastChangeTime gets
            // a snapshot and a call made W after it does not.
            if (Clock.now() - lastChangeTime < SnapshotConfig.startupWindow) {
                return new SnapshotSettings(true, DecisionReason.startup());
            }
            // Stays off until setEnabled or a matching property change turns it back on.
            enabled = false;
        }
        return SnapshotSettings.defaults;
    }

    public void servicePropertyChanged(String servicePropName, String propName, String propValue) {
        // Only the property named by entry 3 has an effect, and the current flag is passed as
        // parseBoolean's second argument. The window is not restarted here, so if the window has
        // already passed, turning the policy on this way is undone by the next decision.
        if (propName.equals(strings[3])) {
            enabled = StringUtils.parseBoolean(propValue, enabled);
        }
        // Logged for every property change, whether or not the name matched.
        logger.info(strings[4] + propName + strings[2] + propValue + "");
    }

    /**
     * Enables or disables snapshots and restarts the startup window.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The window restarts even when the policy is being turned off.
        lastChangeTime = Clock.now();
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        // Copies the input into a new array, XORs each character with the key for its index modulo
        // 5, and interns the result.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 11;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
