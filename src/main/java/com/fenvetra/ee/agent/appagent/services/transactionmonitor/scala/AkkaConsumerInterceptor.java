/*
 * Starts a transaction on method entry only when the current thread has none, and tears the thread
 * state down on exit. onMethodBeginTracked returns null at once if monitor.getCurrentTransaction()
 * is non-null, and otherwise defers to the superclass. onMethodEndTracked does nothing when the
 * caller argument is null. Otherwise it lets the superclass finish and then resets the thread
 * context. When debug is enabled, each superclass call is bracketed by a TransactionStateLogger
 * state dump. The name, description, logger name and messages are decoded from XOR-transformed
 * constants when the class is initialized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStateLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import org.apache.log4j.Logger;

public class AkkaConsumerInterceptor extends TransactionMonitorInterceptor
{
    /**
     * The monitor is fetched once per instance, and both callbacks read and reset the thread state
     * through it.
     */
    private final TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
    private static Logger logger = Logger.getLogger(xorToString(toXorChars("")));
    private static final String name = xorToString(toXorChars(""));
    private static final String description = xorToString(toXorChars(""));
    /**
     * The ordinal of this class's entry in the registry enum, which getInterceptorId returns.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaConsumerInterceptor.ordinal();

    /**
     * Entries 2 and 3 bracket the begin path, and entries 1 and 0 bracket the end path.
     */
    private static final String[] messages = { 
    		xorToString(toXorChars("")), 
    		xorToString(toXorChars("")), 
    		xorToString(toXorChars("")), 
    		xorToString(toXorChars("")) };

    @Override
    public Object onMethodBeginTracked(Object caller, String className, String method, Object[] params, int methId)
    {
        // An existing transaction means no new one is started, and null is returned in place of
        // the superclass result.
        if (this.monitor.getCurrentTransaction() != null) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            TransactionStateLogger.log(logger, messages[2], this.monitor);
        }
        Object result = super.onMethodBeginTracked(caller, className, method, params, methId);
        if (logger.isDebugEnabled()) {
            TransactionStateLogger.log(logger, messages[3], this.monitor);
        }
        return result;
    }

    @Override
    public void onMethodEndTracked(Object caller, Object returnValue, String className, String methodName, Object[] params, Throwable t, Object retState, int methId)
    {
        // A null caller ends the call with no logging, no superclass end handling and no
        // thread-context reset.
        if (caller == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            TransactionStateLogger.log(logger, messages[1], this.monitor);
        }
        super.onMethodEndTracked(caller, returnValue, className, methodName, params, t, retState, methId);
        if (logger.isDebugEnabled()) {
            TransactionStateLogger.log(logger, messages[0], this.monitor);
        }
        // The reset runs after the superclass end handling. If that handling throws, the reset is
        // skipped.
        this.monitor.getThreadContext().reset();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    private static char[] toXorChars(String arg)
    {
        char[] chars = arg.toCharArray();
        // Only a single-character input gets this extra XOR with a fixed character, applied in
        // place to the array from toCharArray. Longer inputs pass through unchanged.
        if (chars.length == 1)
            chars[0] = ((char)(chars[0] ^ '5'));
        return chars;
    }

    // XOR-decodes a string constant with a five-character key
    private static String xorToString(char[] arr)
    {
        char[] xorChars = arr;
        // Walks from the last index down to 0, XORing each char with the key char at idx % 5. For
        // example, index 7 uses key position 2. The array is changed in place and the result is
        // interned.
        for (int len = xorChars.length; len > 0; len--) {
            int idx = len - 1;
            xorChars[idx] = ((char)(xorChars[idx] ^ "4@%(5".charAt(idx % 5)));
        }
        return new String(xorChars).intern(); } }
