/*
 * Intercepts instrumented method calls that are set up as custom exit points. For each such call
 * inside an active transaction that has no record yet, it reports an external call and tries to
 * inject correlation data into it. The begin and end hooks both lead into handleMethodCall, which
 * looks up the ExitCallSettings for the interceptor id and checks that the configured gatherer
 * phase matches the current phase. It then extracts a correlation value and hands each element of
 * a collection or array, or the single value, to sendExitCall. sendExitCall wraps the injection
 * between beginExternalCall and endExternalCall, and names the call through resolveCallName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import org.apache.log4j.Logger;

import java.util.Collection;

public class CustomXmlExitInterceptor extends AbstractBciInterceptor {

    /**
     * Texts filled once by the static block at class load; each use refers to a fixed index in
     * this array.
     */
    private static final String[] messages;
    private static final Logger LOG;
    /**
     * One ExitInterceptor shared by every instance and thread; it performs the actual correlation
     * injection in sendExitCall.
     */
    static ExitInterceptor sender = new ExitInterceptor();

    /**
     * Returning Boolean.TRUE as the state marks the call as handled at entry, so
     * onMethodEndTracked skips it; null lets the exit hook try instead.
     */
    public Object onMethodBeginTracked(Object inst, String className, String methodName, Object params[], int id) {
        if (this.handleMethodCall(inst, className, methodName, params, null, null, false, id)) {
            return Boolean.TRUE;
        } else return null;
    }

    public void onMethodEndTracked(Object state, Object inst, String className, String methodName, Object params[], Throwable exception, Object returnValue, int id) {
        // A non-null state means entry already reported the exit call, so each invocation is
        // reported at most once. Example: a gatherer set for entry succeeds at begin, the state is
        // TRUE and end does nothing; for an exit gatherer begin returns null and end does the
        // work.
        if (state == null) {
            this.handleMethodCall(inst, className, methodName, params, returnValue, exception, true, id);
        }
    }

    /**
     * Do the real work for the interceptor
     *
     * @param inst          the inst param from onMethodBeginTracked() or onMethodEndTracked()
     * @param className     the className param from onMethodBeginTracked() or onMethodEndTracked()
     * @param methodName    the methodName param from onMethodBeginTracked() or onMethodEndTracked()
     * @param params        the params param from onMethodBeginTracked() or onMethodEndTracked()
     * @param returnValue   the returnValue param from onMethodEndTracked(), or null in onMethodBeginTracked()
     * @param exception     the exception param from onMethodEndTracked(), or null in onMethodBeginTracked()
     * @param onExit        true when called from onMethodEndTracked()
     * @param interceptorId the id used to look up the exit call settings
     * @return true to begin the correlation tracking, or false to ignore the call (if no data was configured or
     *         if it could not be correlated)
     */
    private boolean handleMethodCall(Object inst, String className, String methodName, Object params[],
                                     Object returnValue, Throwable exception, boolean onExit, int interceptorId) {
        // With no current transaction there is nothing to correlate with, so the call is ignored.
        TransactionContext3 tcs = TransactionMonitorService3.getTransactionContext();
        if (tcs.getTransaction() == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[1]);
            }
            return false;
        }
        // A transaction that already has a record is skipped too, so no exit call is reported for
        // it here.
        if (tcs.getTransaction().getRecord() != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[6]);
            }
            return false;
        }

        // Settings are looked up by the instrumentation id; an unknown id falls through to return
        // false.
        ExitCallSettings settings = InterceptorStateHolder.findWrapped(interceptorId);
        if (settings != null) {
            MethodInvocationDataGathererConfig config = settings.getCorrelationConfig();
            // only gather when the call phase matches the configured gatherer type
            if (onExit == config.getGathererType().equals(messages[8])) {
                // On entry returnValue and exception are null, so only the instance, class, method
                // and params are available for extraction.
                Object correlationValue = TransactionDataExtractor.extractValue(inst, className, methodName,
                        params, returnValue, config);
                // Injection of a real value needs both a non-null value and correlation enabled;
                // otherwise the else branch below still reports the call.
                if (correlationValue != null && settings.isCorrelationEnabled()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(messages[7] + correlationValue.getClass().getName());
                    }

                    // Collections and object arrays give one exit call per element, so a list of
                    // three ids yields three begin/end external call pairs, unless
                    // AgentFlags.controlFlag stops the loop after the first element.
                    if (correlationValue instanceof Collection) {
                        for (Object corrVal : (Collection) correlationValue) {
                            sendExitCall(corrVal, settings, tcs.getTransaction(), inst, className,
                                    methodName, params, exception, returnValue);
                            if (AgentFlags.controlFlag) {
                                break;
                            }
                        }
                    } else if (correlationValue.getClass().isArray()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(messages[10] + correlationValue.getClass().getName());
                        }
                        for (Object corrVal : (Object[]) correlationValue) {
                            sendExitCall(corrVal, settings, tcs.getTransaction(), inst, className,
                                    methodName, params, exception, returnValue);
                            if (AgentFlags.controlFlag) {
                                break;
                            }
                        }
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(messages[2]);
                        }
                        // A single value that is neither a collection nor an array yields exactly
                        // one exit call.
                        sendExitCall(correlationValue, settings, tcs.getTransaction(), inst, className,
                                methodName, params, exception, returnValue);
                    }
                    return true;
                } else {
                    // When nothing was extracted or correlation is disabled, the exit call is
                    // still reported once with that value, and the phase still counts as handled
                    // by returning true.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(messages[4] + (correlationValue == null ?
                                messages[11] : correlationValue.getClass().getName()));
                    }
                    sendExitCall(correlationValue, settings, tcs.getTransaction(), inst, className, methodName,
                            params, exception, returnValue);
                    return true;
                }
            } else {
                // Phase mismatch: the call is left for the other hook, and the debug text names
                // the seen and the expected phase.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(messages[9] + (onExit ? messages[12] :
                            messages[5]) + messages[3] + (onExit ? messages[5] :
                            messages[12]));
                }
            }
        }
        return false;
    }

    /**
     * Reports one external call for a single correlation value and tries to inject that value
     * through the shared sender.
     */
    private void sendExitCall(Object correlationValue, ExitCallSettings settings,
                              TransactionContext5 transactionContext,
                              Object inst, String className, String methodName, Object[] params,
                              Throwable exception, Object returnValue) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(messages[16] + (correlationValue == null ?
                    messages[11] : correlationValue.getClass().getName()));
        }

        ITransactionDemarcator exitPoint = AgentDelegate.getTransactionDemarcator();
        // resolve the external call name from the configured destination data
        String name = resolveCallName(settings, correlationValue, inst, className, methodName, params,
                exception, returnValue);
        // The resolved name is passed as both name arguments; the returned exit call name is what
        // the injection is bound to.
        String exitCallName = exitPoint.beginExternalCall(name, name, false);
        try {
            // mark the call name when custom configuration is present
            if (settings.hasCustomConfiguration()) {
                // The suffix is added only to the local name given to the sender, after the
                // external call has already begun under the plain name.
                exitCallName += messages[18];
            }
            // The result only feeds the debug log; a failed injection does not change what
            // handleMethodCall returns.
            boolean sent = sender.tryInjectCorrelation(transactionContext, settings.getInjectionConfig(), correlationValue, exitCallName);
            if (LOG.isDebugEnabled()) {
                LOG.debug(messages[17] + sent);
            }
        } finally {
            // Runs in finally so the external call begun above is closed even if the injection
            // throws.
            exitPoint.endExternalCall(false, null);
        }
    }

    /**
     * Picks the destination name by the configured source. A fixed custom destination is returned
     * as is, without the prefix; otherwise a value is extracted from the correlation value or from
     * the invocation and turned into text.
     */
    private String resolveCallName(ExitCallSettings settings, Object correlationValue,
                                   Object inst, String className, String methodName, Object[] params,
                                   Throwable exception, Object returnValue) {
        String destinationData = null;
        MethodInvocationDataGathererConfig destinationDataConfig = settings.getDestinationConfig();
        if (settings.getDestinationSource().equals(messages[14])) {
            return settings.getCustomDestination();
        } else if (settings.getDestinationSource().equals(messages[15])) {
            // Extraction here works on the correlation value alone, with no class, method, params
            // or return value; String.valueOf turns a null result into the text "null".
            destinationData = String.valueOf(TransactionDataExtractor.extractValue(correlationValue, null, null,
                    null, null, destinationDataConfig));
            // When AgentFlags.controlFlag is set, the result above is replaced by extraction from
            // the invocation, as in the default branch.
            if (AgentFlags.controlFlag) {
                destinationData = String.valueOf(TransactionDataExtractor.extractValue(inst, className,
                        methodName, params, returnValue, destinationDataConfig));
            }
        } else {
            // using invocation entry/exit
            destinationData = String.valueOf(TransactionDataExtractor.extractValue(inst, className,
                    methodName, params, returnValue, destinationDataConfig));
        }

        // Example: prefix "db:" and extracted value "orders" give "db:orders".
        if (settings.getDestinationPrefix() != null) {
            destinationData = settings.getDestinationPrefix() + destinationData;
        }
        return destinationData;
    }

    /**
     * The id is the ordinal of the enum constant, so it depends on the declaration order in
     * FastInterceptorClassRegistry.Id.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.CustomXMLExitInterceptor.ordinal();
    }

    public String getName() {
        return messages[13];
    }

    public String getDescription() {
        return messages[0];
    }

    public int getPriority() {
        return 6003;
    }

    /**
     * These three flags ask the engine for params on entry, for the end callback and for the
     * return value on exit, all of which handleMethodCall uses.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    static {
        // Each entry is built at class load by passing its literal through decodeChars and then
        // decodeString; the order of entries fixes the indexes used above.
        messages = new String[]{decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))};
        LOG = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * Only a one-character input is changed here, by XOR with 0x1e; longer inputs pass unchanged
     * to decodeString.
     */
    private static char[] decodeChars(String string) {
        char chars[] = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, with 30 for the
     * fifth slot, and interns the result so equal texts share one instance.
     */
    private static String decodeString(char[] chars) {
        char[] arrc = chars;
        int n = arrc.length;
        char[] arrc2 = arrc;
        for (int i = 0; i < (n = n); ++i) {
            char c = arrc2[i];
            int keyIndex = i % 5;
            int keyChar = 30;
            switch (keyIndex) {
                case 0: {
                    keyChar = '`';
                    break;
                }
                case 1: {
                    keyChar = 'J';
                    break;
                }
                case 2: {
                    keyChar = '}';
                    break;
                }
                case 3: {
                    keyChar = 'E';
                    break;
                }
            }
            arrc2[i] = (char) (c ^ keyChar);
        }
        return new String(arrc2).intern();
    }
}
