/*
 * Discovers Spring bean business transactions by supplying a SpringBeanMatcher and the SPRING_BEAN
 * business-transaction and entry-point types to AbstractTransactionDiscoverer. An entry point
 * matches only when the RmiEventSink singleton holds a correlation string, and that string is then
 * handed to processCorrelationString, whose result decides the match. Without a correlation string
 * the check fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiEventSink;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

/** Discovers Spring bean business transactions. */
public class SpringBeanTransactionDiscovery extends AbstractTransactionDiscoverer {

    private static final Logger logger;

    private static final String[] strings;

    /**
     * Created once per discoverer in the constructor and returned by every getMatchPointMatcher
     * call.
     */
    private MatchPointMatcher discoverer;
    static {
        String[] dc = new String[3];
        dc[0] = decodeString(xorToChars(""));
        dc[1] = decodeString(xorToChars(""));
        dc[2] = decodeString(xorToChars(""));
        strings = dc;

        logger = Logger.getLogger(decodeString(xorToChars("")));
    }

    public SpringBeanTransactionDiscovery(TransactionMonitor agentContext) {
        super(agentContext);
        discoverer = new SpringBeanMatcher();
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.SPRING_BEAN;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SPRING_BEAN;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return discoverer;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext2 context) {
        // Logging is guarded, so the messages are built only when trace or debug level is on.
        if (logger.isTraceEnabled()) logger.trace(strings[2]);
        // The correlation string comes from the shared RmiEventSink, not from the context passed
        // in.
        RmiEventSink sink = RmiEventSink.getInstance();
        String data = sink.getCorrelationString();
        if (data != null) {
            if (logger.isDebugEnabled()) logger.debug(strings[0] + data + "");
            // The outcome of processCorrelationString is the match result.
            return processCorrelationString(data);
        } else {
            if (logger.isDebugEnabled()) logger.debug(strings[1]);
            // No correlation string means no entry point, whatever the context holds.
            return false;
        }
    }

    private static char[] xorToChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x63;
        }
        return cs;
    }

    // Reverses the XOR masking of the string constants.
    private static String decodeString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 99;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
