/*
 * Starts or joins transaction tracking when an instrumented method is entered, using the method's
 * first argument. On entry, if no transaction is active on the thread and ExitCallNameCache has a
 * name for that argument, it passes the name to TransactionDefinitionSet. It then runs the begin
 * step of a PojoEntryPointInterceptor and wraps that step's state in a TrackedState. On exit it
 * unwraps that state and runs the delegate's end step. The name, description, log messages, logger
 * and interceptor id are all set once by the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.util.ResultWrapper;
import org.apache.log4j.Logger;

public class AkkaActorConsumerInterceptor extends AbstractBciInterceptor {

    private static Logger log;

    private final static int interceptorId;
    private final static String name;
    private final static String description;

    /**
     * Used here only to check whether the current thread already has a transaction.
     */
    private final TransactionMonitor monitor;
    /**
     * Delegate that does the entry-point begin and end work; one instance is shared by all calls
     * through this interceptor.
     */
    private final PojoEntryPointInterceptor txnState;

    public AkkaActorConsumerInterceptor() {
        this.txnState = new PojoEntryPointInterceptor();
        this.monitor = TransactionMonitorService3.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        // Stays null when arguments are missing, a transaction is already running, or no cached
        // name exists; a null begin state makes the end hook do nothing.
        Object tracker = null;
        if (!AgentState.isSuppressed()) {
            // Only start a transaction when none is active on this thread
            if (paramValues != null && paramValues.length > 0 && paramValues[0] != null && monitor.getCurrentTransaction() == null) {
                String display = ExitCallNameCache.getCachedName(paramValues[0]);
                if (display != null) {
                    log.debug(strings[0]);
                    // The header-processing result is kept with the delegate's result through
                    // ResultWrapper, so both travel to the end hook together.
                    boolean startedTxn = TransactionDefinitionSet.processIncomingHeader(display);
                    Object result = txnState.onMethodBeginTracked(invokedObject, className, methodName, paramValues, siteId);
                    tracker = new TrackedState(ResultWrapper.wrap(result, startedTxn));
                }
            }
        } else {
            // A distinct marker instead of null lets the end hook tell a suppressed call apart
            // from a call that simply was not tracked.
            tracker = AgentState.SUPPRESSED_MARKER;
        }
        return tracker;
    }

    @Override
    public void onMethodEndTracked(Object beginState, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int siteId) {
        // The instanceof test also rejects null, so both untracked and suppressed calls skip the
        // delegate's end step.
        if (beginState != AgentState.SUPPRESSED_MARKER && beginState instanceof TrackedState) {
            log.debug(strings[1]);
            TrackedState state = (TrackedState) beginState;
            // Passes the delegate's own begin state, not the wrapper, so the delegate sees the
            // same object it returned at begin.
            txnState.onMethodEndTracked(state.delegateState, invokedObject, className, methodName, paramValues, thrownException, returnValue, siteId);
        }
    }


    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Must stay true or the end hook never runs and delegate begins are left unmatched.
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Required because the begin hook reads paramValues[0].
        return true;
    }

    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        // Input of exactly one character gets an extra XOR with 35 before the main pass.
        if (result.length == 1) {
            result[0] = ((char) (result[0] ^ 35));
        }
        return result;
    }

    // Decodes an XOR-obfuscated string constant
    private static String decodeXorString(char[] s) {
        int l = s.length;
        for (int i = 0; i < l; ++i) {
            // The key depends on the index modulo 5, so characters 0 and 5 use the same key; the
            // array is changed in place.
            s[i] = (char) (s[i] ^
                    ((i % 5 == 0) ? 85 :
                            (i % 5 == 1) ? 83 :
                                    (i % 5 == 2) ? 117 :
                                            (i % 5 == 3) ? 19 :
                                                    35)
            );
        }
        return (new String(s)).intern();
    }

    private static final String[] strings;

    static {
        name = decodeXorString(toXorChars(""));
        description = decodeXorString(toXorChars(""));
        strings = new String[2];
        strings[0] = decodeXorString(toXorChars(""));
        strings[1] = decodeXorString(toXorChars(""));
        log = Logger.getLogger(decodeXorString(toXorChars("")));
        // The id is the ordinal of this interceptor's entry in the registry enum.
        interceptorId = FastInterceptorClassRegistry.Id.AkkaLocalActorConsumerInterceptor.ordinal();
    }
}
