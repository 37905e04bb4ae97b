/*
 * Correlates the current transaction with a name taken from an intercepted method, through begin
 * and end callbacks of an instrumentation entry point. onMethodBeginTracked looks up the per-call
 * context by handling id, extracts a value through TransactionDataExtractor and turns it into a
 * name with CorrelationUtils. It then stores that name as the correlation string, correlates with
 * it, or both. For one gatherer type it returns a sentinel instead, so onMethodEndTracked does the
 * work once the return value exists; whatever begin returns comes back to the end callback as its
 * tracking object and picks the path taken there. AgentFlags.controlFlag decides whether storing
 * the correlation string ends the work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class CustomCorrelationInterceptor extends PojoEntryPoint {


    /**
     * Ordinal of this interceptor's entry in the registry enum, computed once at class load.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationIncomingInterceptor.ordinal();
    /**
     * Identity marker that begin returns for the deferred gatherer type; because it is not a Byte,
     * the end callback skips the superclass path and goes on to extraction.
     */
    private static final Object sentinel = new Object();

    /**
     * Delay passed to scheduleExpiry on the outgoing context after correlation at method end:
     * 30000 ms is 30 seconds.
     */
    private static final long timeoutMillis = 30000L;
    private static final Logger log = Logger.getLogger(decodeXor(toXorChars("")));

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Extracts a value according to the gatherer config and marks the transaction for correlation
     * when it yields a non-empty transaction name. For one gatherer type the work is deferred to method end.
     */
    @Override
    public Object onMethodBeginTracked(Object object, String className, String methodName, Object[] paramValues, int handlingId){
        if (CorrelationUtils.isCorrelationDisabled()) {
            return null;
        }
        // Stays null unless correlate succeeds, and a null return makes the end callback return at
        // once.
        Byte toReturn = null;

        final TrackedMethodContext context = TransactionHandleHolder.findHandle(handlingId);
        final MethodInvocationDataGathererConfig config = context.getGathererConfig();
        // The gatherer type held in strings[4] is handled only at method end, where the extractor
        // also receives the method's return value.
        if (config != null && config.getGathererType().equals(strings[4])) {
            return sentinel;//sentinel value, fire on method end
        }
        if (log.isDebugEnabled()) {
            log.debug(strings[0] +
                    MethodExecutionEnvironment.toString(object, className, methodName, paramValues));
            log.debug(strings[7] + config);
        }

        // With no gatherer config nothing is extracted and null is returned.
        if (config != null) {
            String customName = context.getCorrelationConfig().getCustomName();
            // An empty custom name is turned into null before extraction.
            if (StringUtils.isEmpty(customName)) {
                customName = null;
            }
            // The return value argument is null because the method has not returned yet.
            final Object transactionNameObject = TransactionDataExtractor.extractValueOfType(object, className, methodName, paramValues, null, config, customName);
            if (log.isDebugEnabled()) {
                log.debug(strings[3] + transactionNameObject);

            }
            if (transactionNameObject != null) {
                try {
                    final String transactionBaseName = CorrelationUtils.toTransactionName(transactionNameObject, context.getCorrelationConfig());

                    if (log.isDebugEnabled()) {
                        log.debug(strings[6] + transactionBaseName+"");
                    }
                    //check for non-empty transaction name
                    if (!StringUtils.isEmpty(transactionBaseName)) {
                        // With assign-to-context on, the name is stored as the correlation string;
                        // unless controlFlag is set, the method returns null here and correlate is
                        // skipped.
                        if(context.getCorrelationConfig().isAssignToContext()) {
                            if (log.isDebugEnabled()) {
                                log.debug(strings[5]);
                            }
                            TransactionMonitorService3.getTransactionMonitor().setCorrelationString(transactionBaseName);
                            if (!AgentFlags.controlFlag) {
                                return toReturn;
                            }
                        }
                        // Only a successful correlate yields a Byte tracking object, which sends
                        // the end callback to the superclass handling.
                        if (TransactionMonitorService3.getTransactionMonitor().correlate(transactionBaseName)) {
                            toReturn = toByte((byte) 1);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(strings[2]);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure while naming or correlating is logged as a warning, and the
                    // method still returns whatever toReturn holds.
                    log.warn(strings[1] + MethodExecutionEnvironment.toString(object, className, methodName, paramValues), e);
                }
            }
        }
        return toReturn;
    }

    /**
     * Finishes the work begun at method start: a Byte tracking object goes to the superclass end
     * handling, while the sentinel path extracts the name now that returnValue is known,
     * correlates and schedules expiry of the outgoing context.
     */
    @Override
    public void onMethodEndTracked(Object trackingObject, Object object, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, int handlingId) {
        // The flag is read once, so every check below sees the same value.
        int controlFlag = AgentFlags.controlFlag ? 1 : 0;
        if (CorrelationUtils.isCorrelationDisabled()) {
            return;
        }
        // Null means begin found correlation disabled or had no successful correlate, so there is
        // nothing to finish.
        if (trackingObject == null) {
            return;
        }
        // A Byte comes from a successful correlate at begin; without controlFlag the superclass
        // call is all that happens.
        if (trackingObject instanceof Byte) {
            super.onMethodEndTracked(trackingObject, object, className, methodName, paramValues, throwable, returnValue, handlingId);

            if (controlFlag == 0) {
                return;
            }
        }
        try {
            final TrackedMethodContext context = TransactionHandleHolder.findHandle(handlingId);
            final MethodInvocationDataGathererConfig config = context.getGathererConfig();
            // Only the deferred gatherer type goes on; for any other type the work was already
            // done at begin.
            if (!config.getGathererType().equals(strings[4])) {
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug(strings[12] +
                        MethodExecutionEnvironment.toString(object, className, methodName, paramValues));
                log.debug(strings[8] + config);
            }
            final String customName = context.getCorrelationConfig().getCustomName();
            String customNameFix = StringUtils.isEmpty(customName) ? null : customName;
            // Unlike begin, the return value is passed, so the extractor can take the name from
            // it.
            final Object
                    transactionNameObject =
                    TransactionDataExtractor.extractValueOfType(object, className, methodName, paramValues, returnValue, config, customNameFix);
            if (log.isDebugEnabled()) {
                log.debug(strings[3] + transactionNameObject);
                if (transactionNameObject != null) {
                    log.debug(transactionNameObject.getClass().getName());
                }
            }


            if (transactionNameObject != null) {
                final String transactionBaseName = CorrelationUtils.toTransactionName(transactionNameObject, context.getCorrelationConfig());

                if (log.isDebugEnabled()) {
                    log.debug(strings[6] + transactionBaseName+ "");
                }
                final TransactionMonitor transactionMonitor = TransactionMonitorService3.getTransactionMonitor();
                if (!StringUtils.isEmpty(transactionBaseName)) {
                    if(context.getCorrelationConfig().isAssignToContext()) {
                        if (log.isDebugEnabled()) {
                            log.debug(strings[13]);
                        }
                        TransactionMonitorService3.getTransactionMonitor().setCorrelationString(transactionBaseName);
                        //lets now just try to merge with existing transaction if any
                        final TransactionContext5 currentWithTx = transactionMonitor.getCurrentTransaction();
                        OutgoingCorrelationContext outgoingCurrentWithTx = currentWithTx.getOutgoingContext();
                        final TrackedTransaction tracked = currentWithTx.getTrackedTransaction();
                        if (tracked != null) {
                            if (log.isDebugEnabled()) {
                                log.debug(strings[11] + tracked.getId());
                            }
                            if (outgoingCurrentWithTx != null) {
                                tracked.setMerged(true);
                                tracked.getMergedData().add(outgoingCurrentWithTx.getCorrelationData());
                                transactionMonitor.mergeTransaction(tracked, CallStackCollector.DEFAULT);
                                if (controlFlag != 0) {
                                    log.debug(strings[10]);
                                }
                            } else {
                                log.debug(strings[10]);
                            }
                        }
                        // Without controlFlag, storing the correlation string and merging end the
                        // work, and correlate and expiry scheduling are skipped.
                        if (controlFlag == 0) {
                            return;
                        }
                    }
                    transactionMonitor.correlate(transactionBaseName);
                    final TransactionContext5 currentTc = transactionMonitor.getCurrentTransaction();
                    // The outgoing context of the transaction that is current after correlate is
                    // set to expire after timeoutMillis.
                    currentTc.getOutgoingContext().scheduleExpiry(timeoutMillis, currentTc);
                }
            }

        } catch (Throwable e) {
            // Errors from lookup, extraction or merging are logged as warnings rather than thrown
            // into the instrumented method.
            log.warn(strings[9] +
                    MethodExecutionEnvironment.toString(object, className, methodName, paramValues), e);
        }
    }

    public String getName() {
        return name;
    }

    private static final String description;
    private static final String name;
    private static final String[] strings;

    public String getDescription() {
        return description;
    }

    @Override
    public int getPriority() {
        return 10000;
    }

    static{
        // The name, the description and the strings table are filled once at class load; the code
        // reads strings by position, so entry order matters.
        description=decodeXor(toXorChars(""));
        name=decodeXor(toXorChars(""));
        strings=new String[]{
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars("")),
                decodeXor(toXorChars(""))
        };
    }
    /**
     * Prepares input for decodeXor: a one-character value gets an extra XOR with 0x66 on top of
     * the positional key, while empty or longer values pass through unchanged.
     */
    private static char[] toXorChars(String value){
        char[] chars=value.toCharArray();
        if(chars.length == 1)chars[0]^=0x66;
        return chars;
    }
    /**
     * Decodes in place by XORing each char with a key that repeats every five positions, so
     * positions 0 and 5 both use 0x37 and position 1 uses 0x64; the result is interned, so equal
     * strings share one instance.
     */
    private static String decodeXor(char[] chars){
        for(int x=0,y=chars.length;x<y;x++){
            chars[x]^=x%5==0?0x37:x%5==1?0x64:x%5==2?0x3e:x%5==3?0x5:0x66;
        }
        return new String(chars).intern();
    }
}
