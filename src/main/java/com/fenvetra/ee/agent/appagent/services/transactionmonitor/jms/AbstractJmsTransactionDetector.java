/*
 * Gives the generic transaction discoverer its JMS behavior. It reports JMS as both the business
 * transaction type and the entry point type. It also extends exit-point parsing so that a
 * correlation header can add one JMS exit point. The two header property names it reads are
 * decoded once, when the class loads. The base class drives the flow, and the overrides here only
 * answer or add to its calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.List;

public abstract class AbstractJmsTransactionDetector extends AbstractTransactionDiscoverer {
    /**
     * The value at index 0 is split into the list of calling keys. The value at index 1 is read as
     * a boolean, and when it is true no JMS exit point is appended.
     */
    private static final String[] PROPERTY_NAMES;

    public AbstractJmsTransactionDetector(TransactionMonitor context) {
        super(context);
    }

    public AbstractJmsTransactionDetector(TransactionMonitor context, AgentContext aKernel) {
        super(context, aKernel);
    }

    @Override
    protected List<ExitPointDescriptor> parseExitPoints(CorrelationHeader txnObj) {
        // add is later called on the list that the base class returns, so the extra exit point
        // goes into that same list.
        List<ExitPointDescriptor> dips = super.parseExitPoints(txnObj);
        // The default of false means the JMS exit point is appended unless the flag reads as true.
        if (!StringUtils.parseBoolean(txnObj.get(PROPERTY_NAMES[1]), false)) {
            List<String> currentKeys = splitList(txnObj.get(PROPERTY_NAMES[0]));
            // A null or empty key list appends nothing, and the base exit points are returned
            // unchanged.
            if (currentKeys != null && currentKeys.size() > 0) {
                // Only the last key is used: for keys [a, b, c] the calling key is c.
                String callingKey = currentKeys.get(currentKeys.size() - 1);
                // The calling key fills both the second and the fourth argument, and the first
                // argument comes from getJmsKey.
                dips.add(new ExitPointDescriptor(this.getJmsKey(), callingKey, TransactionExitPointType.JMS, callingKey));
            }
        }
        return dips;
    }

    /**
     * Subclasses can override this to change the first value of each appended exit point. By
     * default it is the component id string.
     */
    protected String getJmsKey() {
        return TransactionMonitorService3.getComponentIdString();
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.JMS;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.JMS;
    }

    static {
        // Both names are decoded once at class load, before any instance can call parseExitPoints.
        String[] names = new String[2];
        names[0] = decode("".toCharArray());
        names[1] = decode("".toCharArray());
        PROPERTY_NAMES = names;
    }

    // XORs each character with a five-value rotating key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position: for index 7, 7 % 5 is 2, so key 84 applies.
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded names share one object.
        return new String(chars).intern();
    }
}
