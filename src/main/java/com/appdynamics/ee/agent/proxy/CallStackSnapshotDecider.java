/*
 * Decides whether a transaction gets a call-stack snapshot by comparing counters held in fields of
 * the FullCallStackMode superclass against limits read from SnapshotService, and reports itself as
 * inactive. On the non-exception path a refusal is logged at debug level from the strings table
 * and raises the inherited overflowFlag.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.FullCallStackMode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.EnvironmentInfo;
import org.apache.log4j.Logger;

public final class CallStackSnapshotDecider extends FullCallStackMode {

    private final static Logger logger2;

    static {
        // Decode the message strings first, then the logger name
        String[] data = new String[6];
        data[0] = decodeString(decodeChars(""));
        data[1] = decodeString(decodeChars(""));
        data[2] = decodeString(decodeChars(""));
        data[3] = decodeString(decodeChars(""));
        data[4] = decodeString(decodeChars(""));
        data[5] = decodeString(decodeChars(""));
        // strings is declared at the end of the class, and Java allows this plain assignment
        // before that declaration; it must be filled before shouldSnapshot builds its debug line.
        strings = data;
        logger2 = Logger.getLogger(decodeString(decodeChars("")));
    }

    public CallStackSnapshotDecider(EnvironmentInfo info, SnapshotManager2 manager,
                                    CommonServices service) {
        super(info, manager, service);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean shouldSnapshot(boolean slowOrError, boolean exception, TransactionContext5 tctx) {
        int checkCount = AgentFlags.checkCount;
        // Exceptions are decided only by stackCounter against exitCallLimit and return at once, so
        // they never touch overflowFlag.
        if (exception) {
            return stackCounter.get() < SnapshotService.exitCallLimit;
        }
        boolean shouldSnapshot;
        decided: {
            // For a slow or erroring call the first result tests secondaryCounter against
            // pageCache. It stands only when AgentFlags.checkCount read at entry is zero;
            // otherwise the depth and flush checks below replace it.
            if (slowOrError) {
                shouldSnapshot = !context.isRunning() && secondaryCounter.get() < SnapshotService.pageCache.get();
                if (checkCount == 0) {
                    break decided;
                }
                AgentFlags.flipFlag = !AgentFlags.flipFlag;
            }

            int sampleCount = SnapshotService.sampleCount;
            shouldSnapshot = !context.isRunning() &&
                    depthCounter2.get() < sampleCount &&
                    tertiaryCounter.get() < SnapshotService.flushLimit;

            if (!shouldSnapshot && logger2.isDebugEnabled()) {
                logger2.debug(strings[1] + context.isRunning() +
                        strings[5] + depthCounter2.get() + strings[4] + sampleCount + strings[3] + strings[2]
                        + tctx.getGuid() + strings[0] + tctx.getDescription());
            }
        }
        // compareAndSet only moves overflowFlag from false to true, so repeated refusals leave it
        // set and never clear it.
        if (!shouldSnapshot) {
            overflowFlag.compareAndSet(false, true);
        }
        return shouldSnapshot;
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, so index 7 uses the
     * case 2 key. A one-character input is XORed twice, once by the length check and once as index
     * 0. Because XOR undoes itself, a second pass restores the input.
     */
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length == 1) {
            ac[0] = (char) (ac[0] ^ '@');
        }
        for (int j = 0; j < ac.length; j++) {
            switch (j % 5) {
                case 0:
                    ac[j] = (char) (ac[j] ^ '\034');
                    break;

                case 1:
                    ac[j] = (char) (ac[j] ^ '-');
                    break;

                case 2:
                    ac[j] = (char) (ac[j] ^ '!');
                    break;

                case 3:
                    ac[j] = (char) (ac[j] ^ 'q');
                    break;

                default:
                    ac[j] = (char) (ac[j] ^ '@');
                    break;
            }
        }

        return ac;
    }
    
    private static String decodeString(char[] chars) {
        return new String(chars).intern();
    }

    private static final String strings[];
}
