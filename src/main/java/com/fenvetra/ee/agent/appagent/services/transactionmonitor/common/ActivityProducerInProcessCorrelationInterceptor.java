/*
 * Correlates calls to configured custom activity methods with the current transaction: each
 * intercepted method's begin and end go to one shared routine that acts in only one of the two
 * phases. That routine passes a chain of guards (special thread, activity match, phase, active
 * transaction, existing context for the object, call depth) before starting a custom activity exit
 * call. It then optionally binds the sampled transaction, and bumps the processing-time counter
 * and exit-call properties created for that call. Log text and the interceptor's name and
 * description come from a static string table built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContextUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityDefinition;
import org.apache.log4j.Logger;

public class ActivityProducerInProcessCorrelationInterceptor
        extends AbstractBciInterceptor
{
    /**
     * Shared by every instance; getLogger returns it, so subclasses that override getLogger
     * redirect all messages except the call-depth one, which uses this field directly.
     */
    private static final Logger log;
    public static final String NAME;
    public static final String DESCRIPTION;
    /**
     * Message table filled once in the static block; index 10 is the separator placed between the
     * exit call and the method name in the counter debug lines.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[11];
        DESCRIPTION = decode(toChars(""));
        NAME = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        decoded[4] = decode(toChars(""));
        decoded[5] = decode(toChars(""));
        decoded[6] = decode(toChars(""));
        decoded[7] = decode(toChars(""));
        decoded[8] = decode(toChars(""));
        decoded[9] = decode(toChars(""));
        decoded[10] = decode(toChars(""));
        strings = decoded;
        log = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Returns no state object, so onMethodEndTracked gets null and looks its configuration up
     * again by pojoIndex; any Throwable is logged and swallowed so the instrumented method is not
     * disturbed.
     */
    public Object onMethodBeginTracked(Object target, String methodName, String methodDesc, Object[] params, int pojoIndex)
    {
        try
        {
            ExitCallConfig config = CustomActivityUtil.findPojoConfigAt(pojoIndex);
            trackMethod(config, target, methodName, methodDesc, params, null, null, pojoIndex, false);
        } catch (Throwable t) {
            getLogger().error(strings[1], t);
        }
        return null;
    }

    /**
     * Mirrors the begin handler but passes the thrown exception and return value along with onEnd
     * set to true, which trackMethod uses to decide whether this is the phase to act in.
     */
    public void onMethodEndTracked(Object state, Object target, String methodName, String methodDesc, Object[] _method_param_desc_binding, Throwable _method_unique_unchecked_exceptions, Object _method_retval_binding, int pojoIndex)
    {
        try
        {
            ExitCallConfig config = CustomActivityUtil.findPojoConfigAt(pojoIndex);
            trackMethod(config, target, methodName, methodDesc, _method_param_desc_binding, _method_unique_unchecked_exceptions, _method_retval_binding, pojoIndex, true);
        } catch (Throwable t) {
            getLogger().error(strings[0], t);
        }
    }

    /**
     * The guards run in a fixed order and each one returns early, so work is done only when every
     * check passes; cc__ and ret_val are null when called from the begin handler.
     */
    protected void trackMethod(ExitCallConfig ecConfig, Object pojo, String methodName, String methodDesc, Object[] params, Throwable cc__, Object ret_val, int pojoIndex, boolean onEnd)
            throws ReflectionException2, ClassNotFoundException
    {
        boolean debug = getLogger().isDebugEnabled();

        // Calls made on these threads are skipped before any matching, so the agent does not track
        // its own activity.
        if (CustomActivityUtil.isSpecialThread())
        {
            if (debug) {
                getLogger().debug(strings[8] + methodName + "" + methodDesc);
            }

            return;
        }

        // Matching happens in both phases; a non-matching call returns here before the phase test.
        if (!CustomActivityUtil.matchesActivity(ecConfig.getActivity(), pojo, methodName, methodDesc, params, null, null))
        {
            if (debug) {
                getLogger().debug(strings[5] + methodName + "" + methodDesc);
            }

            return;
        }

        // Only act in the phase (begin or end) that the configuration asks for.
        if ((ecConfig.isCapturedOnMethodEnd() && onEnd) || (!ecConfig.isCapturedOnMethodEnd() && !onEnd))
        {
            // Reached only when isCapturedOnMethodEnd equals onEnd, so exactly one of the two
            // calls for a method does the work.
            TransactionMonitor agentContext = TransactionMonitorService3.getTransactionMonitor();
            TransactionContext5 txContext = agentContext.getCurrentTransaction();
            if (txContext == null) {
                // The exception is never thrown; it only gives the debug message a stack trace
                // showing where tracking ran without a transaction.
                Exception ex = new Exception(strings[9]);
                getLogger().debug(strings[3], ex);
                return;
            }

            // A context already tied to this object means it is handled elsewhere, so no second
            // activity is started for it.
            Object callerObj = agentContext.getContextFor(pojo, false);
            if (callerObj != null) {
                getLogger().debug(strings[6]);
                return;
            }

            CustomActivityDefinition namedActivity = ecConfig.getActivity();

            // The test is strictly greater than: with a maximum of 10, depth 10 still proceeds and
            // depth 11 returns.
            if (txContext.getCallDepth() > agentContext.getMaxCallDepth()) {
                if (log.isDebugEnabled()) {
                    log.debug(strings[7] + agentContext.getMaxCallDepth());
                }

                return;
            }

            if (ecConfig.isNamedActivity())
            {
                CustomActivityUtil.runNamedActivity(namedActivity, txContext, pojo, methodName, methodDesc, params, cc__, ret_val, ecConfig, getLogger());
                // When secondaryFlag is zero, running the named activity is the whole handling and
                // no exit call is started.
                if (AgentFlags.secondaryFlag == 0) {
                    return;
                }
            }

            ExitCallContext2 cc = CustomActivityUtil.startCustomActivity(namedActivity, txContext, ecConfig, pojo, methodName, methodDesc, params, cc__, ret_val, getLogger());

            // Binding happens only for a sampled transaction, and the same sampled result selects
            // the variant of the exit call properties fetched below.
            boolean sampled = ExitCallSupport.markSampled(txContext);
            if (sampled) {
                ExitCallSupport.bindTransaction(txContext, cc);
            }

            AsyncProcessingTimeCounter ptCounter = TransactionContextUtil.getOrCreateContext(txContext, cc, getLogger(), agentContext.getConfigurationChannel(), TransactionMonitorService3.responseTimeEnabled);
            ExitCallProperties ecp = TransactionContextUtil.getOrCreateExitCall(sampled, txContext, cc, getLogger(), TransactionMonitorService3.getActiveMonitor());

            // The counter is incremented only when it is the instance held by cc, so a counter
            // that belongs to another call is left unchanged.
            if ((ptCounter != null) && (ptCounter == cc.getAsyncProcessingTimeCounter())) {
                if (debug) {
                    // The identity hash tells object instances apart in the log without calling
                    // the object's own hashCode.
                    int t = System.identityHashCode(pojo);

                    getLogger().debug(strings[4] + cc + strings[10] + methodName + "" + t + "");
                }

                ptCounter.addCount(1);
            }

            if ((ecp != null) && (ecp == cc.getExitCallProperties())) {
                if (debug) {
                    int t = System.identityHashCode(pojo);
                    getLogger().debug(strings[2] + cc + strings[10] + methodName + "" + t + "");
                }

                ecp.addCount(1);
            }

            // Runs last, after both counts are updated.
            TransactionContextUtil.applyConfig(cc);
        }
    }

    protected Logger getLogger()
    {
        return log;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistryBoot.getActivityProducerInProcessCorrelationInterceptorId();
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * These three flags make the engine deliver parameters to the begin handler and both the
     * return value and the end call itself, which trackMethod relies on for end-phase capture.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public int getPriority() {
        return 5000;
    }

    /**
     * A one-character input gets its character XORed with 2 here, in addition to the per-position
     * key applied afterward in decode.
     */
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(char[] chars)
    {
        // The key cycles with index modulo 5; for example index 7 gives 7 % 5 = 2 and key 116.
        // Interning makes equal results share one String instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
