/*
 * Decides whether an EJB invocation is a business transaction entry point by looking for a
 * correlation string held by the RmiEventSink singleton. The overridden hooks supply the EJB
 * business transaction type, the EJB entry point type and a matcher shared across instances.
 * matchesEntryPoint passes a found string to the inherited processCorrelationString and returns
 * its answer, and returns false when there is none.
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

public class EjbTransactionDiscoverer extends AbstractTransactionDiscoverer {

    public EjbTransactionDiscoverer(TransactionMonitor agentContext) {
        super(agentContext);
    }

    static Logger logger = Logger.getLogger(decode(""));


    /**
     * Static, so every discoverer instance shares one EjbTransactionMatcher.
     */
    private static MatchPointMatcher matchPointMatcher = new EjbTransactionMatcher();

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.EJB;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.EJB;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return matchPointMatcher;
    }
    @Override
    protected boolean matchesEntryPoint(TransactionContext2 transactionContext) {
        if(logger.isTraceEnabled()) {
            logger.trace(messages[2]);
        }

        // A null here takes the else branch, so the entry point is never matched without a
        // correlation string.
        String value = RmiEventSink.getInstance().getCorrelationString();
        if(value != null) {
            if(logger.isDebugEnabled()) {
                logger.debug(messages[1] + value + "");
            }
            return processCorrelationString(value);
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug(messages[0]);
            }
            return false;
        }
    }
    /**
     * Static initializers run in textual order, so this array is built after the logger, and both
     * go through decode.
     */
    private static final String[] messages = { decode(""), decode(""), decode("")};

    // Restores a string constant stored in masked form.
    private static String decode(String s) {
        char[] underlying = s.toCharArray();
        // A one-character string is masked twice: once here and once more inside the loop.
        if(underlying.length == 1)
            underlying[0] ^= 39;
        int j = underlying.length;
        // The key cycles through five values chosen by position modulo 5.
        for(int k = 0;k < j;k++)
            underlying[k] = (char)(underlying[k] ^ ((k % 5 != 3) ? ((k % 5 != 2) ? ((k % 5 != 1) ? ((k % 5 != 0) ? 39 : 56) : 78) : 105) : 126));
        // Interning makes equal restored constants share one String instance.
        return (new String(underlying)).intern();
    }
}
