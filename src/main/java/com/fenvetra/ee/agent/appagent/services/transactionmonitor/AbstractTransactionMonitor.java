/*
 * Base for monitors that each carry a fixed business transaction type and entry-point type and
 * pass the monitor from TransactionMonitorService3 to the parent service. Each monitor starts
 * enabled or disabled according to isEnabledByDefault. initialize and shutdown do nothing here,
 * and instrument only writes info messages about the monitor, so any real instrumentation belongs
 * to subclasses. The log messages and the logger name are built in the static block by passing
 * strings through decodeChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

/**
 * The Transaction Monitor service.
 *
 */
public abstract class AbstractTransactionMonitor extends AbstractTransactionService {

    private static final Logger logger;
    /**
     * Two suffixes that instrument appends to getName(): index 0 for the enabled message and index
     * 1 for the closing message.
     */
    private static final String[] strings;
    static {
        strings = new String[]{
                decodeString(decodeChars("")), decodeString(decodeChars(""))
        };

        logger = org.apache.log4j.Logger.getLogger(decodeString(decodeChars("")));
    }


    private final BusinessTransactionType businessTransactionType;
    private final TransactionEntryPointType entryPointType;

    /**
     * Leaves both types null, so the two getters return null for monitors built this way.
     */
    protected AbstractTransactionMonitor() {
        this(null, null);
    }

    /** A monitor of the transactions of one entry-point type (those a language agent reports, for instance). */
    protected AbstractTransactionMonitor(BusinessTransactionType businessTransactionType, TransactionEntryPointType entryPointType) {
        // The parent receives the shared monitor before this class's fields are assigned.
        super(TransactionMonitorService3.getTransactionMonitor());
        this.businessTransactionType = businessTransactionType;
        this.entryPointType = entryPointType;
        // This calls an overridable method from the constructor, so an override runs before the
        // subclass's own fields are initialized and cannot rely on them.
        setEnabled(isEnabledByDefault());
    }

    /** Whether the monitor is enabled before any configuration enables or disables it. */
    public boolean isEnabledByDefault() {
        // Returns true here, and subclasses override it to start disabled.
        return true;
    }

    public BusinessTransactionType getBusinessTransactionType() {
        return businessTransactionType;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    @Override
    public void initialize(ConfigData config, IConfigManager configMan) {
        // do nothing
    }

    /**
     * When enabled and info logging is on, it logs the enabled message, returns if
     * AgentFlags.monitorFlag is 0, and otherwise flips AgentFlags.toggle and logs the closing
     * message. When disabled, it logs only the closing message, if info logging is on.
     */
    @Override
    protected void instrument(InstrumentationContext ctx, SnapshotManager snapshotContext) {

        boolean enabled = isEnabled();
        if (enabled) {
            // Returning here also skips the closing message.
            if (!logger.isInfoEnabled()) {
                return;
            }
            logger.info(getName() + strings[0]);
            if (AgentFlags.monitorFlag == 0) {
                return;
            }
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        if (logger.isInfoEnabled()) {
            logger.info(getName() + strings[1]);
        }
    }

    @Override
    public void shutdown() {
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed, by XOR with 50. Longer input is returned as its
        // char array unchanged.
        if (chars.length == 1) {
            chars[0] = ((char) (chars[0] ^ 50));
        }
        return chars;
    }

    // XOR with a repeating five-character key
    private static String decodeString(char[] chars) {
        int len$ = chars.length;
        // Each char is XORed in place with the key char at i % 5, so index 7 uses key position 2.
        // Interning lets equal results share one instance.
        for (int i = 0; len$ > i; i++) chars[i] = ((char) (chars[i] ^ "\052\146\141\150\062".charAt(i % 5)));
        return new String(chars).intern();
    }


}
