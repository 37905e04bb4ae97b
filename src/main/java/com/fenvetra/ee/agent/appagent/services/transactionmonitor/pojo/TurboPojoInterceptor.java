/*
 * Drives a POJO entry point from a DataGathererConfigHolder bound to the class's interceptor,
 * which findRule returns as the first matching handle or null. shouldSkipEntry skips when there is
 * no holder or it declines to sample. createEntryPoint hands excluded classes a shared no-op entry
 * and otherwise defers to PojoEntryPoint. shouldProceed names the business transaction from the
 * holder, finds or creates it in the monitor's registry and starts it, returning true only when a
 * transaction was actually started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandle;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class TurboPojoInterceptor extends PojoEntryPoint {

    final static Logger logger;
    /**
     * One NoOpTrackingEntry instance is returned for every excluded call, so it is shared across
     * all threads and invocations.
     */
    private static final TransactionContext2 noOpEntry;
    /**
     * Indexes 8 and 9 hold the name and description; the others are debug-log texts used by
     * shouldProceed.
     */
    private static final String[] strings = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    static {
        logger = Logger.getLogger(decode(toChars("")));
        noOpEntry = new NoOpTrackingEntry();
    }

    @Override
    protected boolean isPolicyDisabled() {
        return true;
    }

    @Override
    public TransactionContext2 createEntryPoint(TransactionContext3 parentContext, Object target, String
            declaringClass,
                                               String methodName, Object[] params, boolean isInterCepted, int
                                                       metadataId) {
        // The holder found here decides the path: an excluded holder gets noOpEntry, which never
        // reaches the parent's entry-point creation.
        DataGathererConfigHolder holder = findRule(metadataId);
        if (holder.isExcluded()) {
            return noOpEntry;
        } else {
            return super.createEntryPoint(parentContext, target, declaringClass, methodName, params, isInterCepted,
                    metadataId);
        }
    }

    @Override
    protected boolean shouldSkipEntry(int classMetaDataId) {
        // A class with no holder is skipped, as is one whose holder's shouldSample returns false.
        DataGathererConfigHolder holder = findRule(classMetaDataId);
        return holder == null || !holder.shouldSample();
    }

    /**
     * Returns the first binding handle that is a DataGathererConfigHolder, or null if none is;
     * when AgentFlags.turboGuard is true, only the first binding is examined.
     */
    private DataGathererConfigHolder findRule(int classMetaDataId) {
        boolean i = AgentFlags.turboGuard;
        for (InterceptorBinding binding : TransactionMonitorService3.getTransactionMonitor().getBciEngine().getInterceptorRegistry()
                .getInterceptor(classMetaDataId).getBindings()) {

            InterceptorHandle handle = binding.getHandle();
            if (handle instanceof DataGathererConfigHolder) {
                return (DataGathererConfigHolder) handle;
            }
            if (i) break;
        }
        return null;
    }

    /**
     * Resolves the transaction name in priority order: a non-empty holder name wins. Otherwise, a
     * holder config combined with an EjbInvocationContext extracts the name from the invoked
     * object, class, method, parameters and return value. In every other case the name stays null
     * and false is returned.
     */
    @Override
    protected boolean shouldProceed(TransactionContext2 context, int classMetadataId, boolean doDetect) {
        boolean i = AgentFlags.turboGuard;
        boolean isDebug = logger.isDebugEnabled();
        DataGathererConfigHolder holder = findRule(classMetadataId);
        if (isDebug) {
            logger.debug(strings[7] + holder);
        }

        if (holder != null) {
            TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();

            String transactionName = null;
            if (StringUtils.isNotEmpty(holder.getName())) {
                transactionName = holder.getName();
            } else if (holder.getConfig() != null) {
                if (context instanceof EjbInvocationContext) {
                    EjbInvocationContext ejbContext = (EjbInvocationContext) context;
                    if(isDebug) {
                        logger.debug(strings[6] + ejbContext + "");
                    }

                    MethodExecutionEnvironment env = ejbContext.getExecutionEnvironment();
                    transactionName = TransactionDataExtractor.extractString(env.getInvokedObject(),
                            env.getClassName(), env.getMethodName(), env.getParamValues(), env.getReturnValue(),
                            holder.getConfig());
                } else {
                    if(isDebug) {
                        logger.debug(strings[1]);
                        if(i) {
                            logger.debug(strings[0], new Throwable());
                        }
                    }
                }
            } else {
                if (isDebug) {
                    logger.debug(strings[0], new Throwable());
                }
            }
            if(isDebug) {
                logger.debug(strings[2] + transactionName + "");
            }
            // A null or empty name skips the registry entirely and ends at the final return false.
            if (StringUtils.isNotEmpty(transactionName)) {
                BusinessTransactionRegistry registry = monitor.getTransactionRegistry();
                AgentBusinessTransaction myTransaction = registry.getOrCreateTransaction(transactionName, TransactionEntryPointType.POJO, null);

                // A found or newly created transaction is started on this thread right away, with
                // its detected flag and the thread's in-detection flag both cleared first.
                if (myTransaction != null) {
                    myTransaction.setDetected(false);
                    if (isDebug) {
                        logger.debug(strings[4] + myTransaction);
                    }

                    monitor.getThreadContext().setInDetection(false);

                    monitor.startTransaction(myTransaction);
                    return true;
                } else {
                    if (isDebug) {
                        logger.debug(strings[5] + transactionName);
                    }
                    // When getOrCreateTransaction gives null, the name is registered through
                    // getOrCreateNamed with POJO entry and transaction types, the metrics tracker
                    // and the component id, but nothing is started for this call.
                    registry.getOrCreateNamed(transactionName, null, TransactionEntryPointType.POJO,
                            BusinessTransactionType.POJO, TransactionMonitorService3.getTransactionMonitor().getMetricsTracker(),
                            TransactionMonitorService3.getComponentId());
                    monitor.getThreadContext().setInDetection(false);
                    if(!i) {
                        return false;
                    }
                }
            }
            if (isDebug) {
                logger.debug(strings[3], new Throwable());
            }
        }
        return false;
    }

    public String getDescription() {
        return strings[9];
    }

    public String getName() {
        return strings[8];
    }

    /**
     * Computed on each call from the enum ordinal rather than cached in a static field.
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.TurboPOJOIdentifier.ordinal();
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x29;
        }
        return chars;
    }

    /**
     * Rewrites the array in place with five keys cycled by index modulo 5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
