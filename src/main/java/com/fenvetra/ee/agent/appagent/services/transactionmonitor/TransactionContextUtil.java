/*
 * Static helpers that attach per-transaction objects to an exit call context. An async processing
 * time counter and exit call properties are created once, stored on the transaction state and
 * handed to each exit call in that transaction. Other helpers copy configuration from the active
 * monitor, set a priority on both objects, and debug-log an exit call's async settings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext2;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import org.apache.log4j.Logger;

public class TransactionContextUtil {
    /**
     * Debug message texts filled by the static block: indexes 1 and 2 serve getOrCreateContext, 0
     * serves getOrCreateExitCall and 3 serves logAsyncConfig.
     */
    private static final String[] messages = new String[4];

    // Decodes the obfuscated log messages.
    static {
        for (int index = 0; index < messages.length; index++) {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int energy;
                switch (i % 5) {
                    case 0:
                        energy = 13;
                        break;
                    case 1:
                        energy = 79;
                        break;
                    case 2:
                        energy = 60;
                        break;
                    case 3:
                        energy = 11;
                        break;
                    default:
                        energy = 106;
                        break;
                }
                chars[i] = (char) (chars[i] ^ energy);
            }
            messages[index] = new String(chars).intern();
        }
    }

    /**
     * Reuses the counter already on the transaction state. Only when there is none and b is true
     * is a new one built from the transaction's start time and guid and stored there, so later
     * exit calls in the same transaction get the same counter.
     */
    public static AsyncProcessingTimeCounter getOrCreateContext(TransactionContext5 transactionContext5, ExitCallContext2 exitCallContext2, Logger log, IConfigurationChannel configChannel, boolean b) {
        AsyncProcessingTimeCounter out = transactionContext5.getTransactionState().getAsyncCounter();

        if (out == null) {
            // With no counter and b false, the exit call context is explicitly given null and null
            // is returned, and nothing is created.
            if (!b) {
                exitCallContext2.setAsyncProcessingTimeCounter(out);
                return out;
            }
            out = new AsyncProcessingTimeCounter(transactionContext5.getStartTime(), transactionContext5.getGuid(), configChannel);

            if (log.isDebugEnabled()) {
                log.debug(messages[1] + out.getId());
            }
            transactionContext5.getTransactionState().setAsyncCounter(out);
            exitCallContext2.setAsyncProcessingTimeCounter(out);
            return out;
        }
        if (log.isDebugEnabled()) {
            log.debug(messages[2] + out.getId());
        }
        exitCallContext2.setAsyncProcessingTimeCounter(out);
        return out;
    }

    public static void applyConfig(ExitCallContext2 exitCallContext2) {
        // Without an active monitor the method returns and the context keeps whatever configs it
        // already had.
        TransactionConfigManager configManager = TransactionMonitorService3.getActiveMonitor();
        if (configManager == null) {
            return;
        }
        exitCallContext2.setConfigs(configManager.getConfigs(exitCallContext2.getConfigKey()));
    }

    /**
     * Either target may be null; the priority is set on each one that is present.
     */
    public static void setPriority(AsyncProcessingTimeCounter asyncProcessingTimeCounter, ExitCallProperties exitCallProperties, int priority) {
        if (asyncProcessingTimeCounter != null) {
            asyncProcessingTimeCounter.setPriority(priority);
        }
        if (exitCallProperties != null) {
            exitCallProperties.setPriority(priority);
        }
    }

    /**
     * When create is false nothing is looked up or set and null is returned. Otherwise existing
     * properties on the transaction state are reused, and missing ones are made by configManager
     * and stored there before being put on the context.
     */
    public static ExitCallProperties getOrCreateExitCall(boolean create, TransactionContext5 transactionContext5, ExitCallContext2 exitCallContext2, Logger log, TransactionConfigManager configManager) {
        ExitCallProperties out = null;
        if (create) {
            out = transactionContext5.getTransactionState().getExitCallProperties();

            if (out == null) {
                out = configManager.getOrCreateEntry(transactionContext5);

                if (log.isDebugEnabled()) {
                    log.debug(messages[0] + out.getId());
                }
                transactionContext5.getTransactionState().setExitCallProperties(out);
            }
            exitCallContext2.setExitCallProperties(out);
        }
        return out;
    }

    public static void logAsyncConfig(Logger logger, ExitCallContext2 exitCallContext2, TransactionContext5 exitCallContext3, TransactionContext3 exitCallRegistry) {
        if (exitCallContext2 == null) {
            return;
        }
        // Logs only for async exit calls whose elapsed time from exitCallRegistry is zero or more,
        // and only when debug is on. messages[3] is used as a format taking the business
        // transaction name and the config.
        if (exitCallContext2.isAsync() && exitCallRegistry.getElapsedTime(exitCallContext2) >= 0L && logger.isDebugEnabled()) {
            AsyncTransactionConfig asyncTxConfig = exitCallContext2.getAsyncTransactionConfig();
            if (asyncTxConfig != null && exitCallContext3 != null) {
                logger.debug(String.format(messages[3], exitCallContext3.getBusinessTransaction().getName(), asyncTxConfig));
            }
        }
    }
}
