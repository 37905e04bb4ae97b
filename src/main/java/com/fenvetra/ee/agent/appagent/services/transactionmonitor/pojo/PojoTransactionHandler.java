/*
 * Discovers POJO business transactions by plugging fixed POJO transaction and entry-point types
 * and a SplitRuleMatcher into AbstractTransactionDiscoverer, built around the transaction monitor
 * given to the constructor. A static initializer builds the logger name by XORing a char array
 * with a key that repeats every five positions, then interns it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

public class PojoTransactionHandler extends AbstractTransactionDiscoverer {

    private static final Logger LOG;
        static {
        String decodedClassName;

            char[] decodedChars = "".toCharArray();

        int decodeSize = decodedChars.length;

        // Each char is XORed with the key char picked by its index modulo 5, changing the array in
        // place before it becomes the String.
        for (int i = 0; i < decodeSize; i++) {
           switch (i % 5) {

               case 0:
                   decodedChars[i] = (char) (decodedChars[i] ^ '\f');
                   break;
               case 1:
                   decodedChars[i] = (char) (decodedChars[i] ^ '3');
                   break;
               case 2:
                   decodedChars[i] = (char) (decodedChars[i] ^ 'e');
                   break;
               case 3:
                   decodedChars[i] = (char) (decodedChars[i] ^ '!');
                   break;
               default:
                   decodedChars[i] = (char) (decodedChars[i] ^ '6');
           }
       }

        decodeSize = decodedChars.length;
        decodedClassName = new String(decodedChars).intern();
        LOG = Logger.getLogger(decodedClassName);
    }

    /**
     * One matcher per handler instance, created at construction and handed out unchanged by
     * getMatchPointMatcher.
     */
    private MatchPointMatcher matchRules = new SplitRuleMatcher();


    public PojoTransactionHandler(TransactionMonitor ctx) {
        super(ctx);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return matchRules;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext2 ctx) {
        return false;
    }
}
