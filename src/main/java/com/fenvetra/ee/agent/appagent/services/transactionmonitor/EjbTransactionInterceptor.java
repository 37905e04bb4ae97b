/*
 * Intercepts EJB invocations and feeds them into transaction tracking. On method begin it
 * reflectively reads a value from the second parameter, passes any non-null result to RmiEventSink
 * as a correlation header, and then defers to the inherited entry-point logic. createTransaction
 * builds an EjbInvocationContext, and bindEntryPoint later casts the context back to read the
 * call's parameters. From the bean in the first parameter it derives a class name and a JNDI name
 * through method chains, caching the JNDI name per class in a static concurrent map. It then
 * registers both the bean class and the method name as EJB call types with the snapshot manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EjbInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiEventSink;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EjbTransactionInterceptor extends EjbEntryPoint {
    /**
     * Ordinal of the WLSEJBInterceptor id in FastInterceptorClassRegistry, returned by
     * getInterceptorId.
     */
    private static final int interceptorId;
    private static final Logger logger;
    public static boolean debugEnabled;

    /**
     * Shared across threads and never cleared here, so it gains one entry per distinct bean class
     * seen.
     */
    private static Map<String, String> beanNameCache;

    /**
     * Method names called in sequence by invokeMethodChain, each on the result of the previous
     * call, to reach the bean class name; jndiNameAccessors does the same for the JNDI name.
     */
    private static final String[] beanNameAccessors;
    private static final String[] jndiNameAccessors;

    // Strings are stored XOR-encoded and decoded on class load.
    private static final String[] stringTable = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        interceptorId = FastInterceptorClassRegistry.Id.WLSEJBInterceptor.ordinal();
        logger = Logger.getLogger(decode(toChars("")));
        debugEnabled = false;
        beanNameCache = new ConcurrentHashMap<String, String>(128);
        beanNameAccessors = new String[]{decode(toChars("")), decode(toChars(""))};
        jndiNameAccessors = new String[]{decode(toChars("")), decode(toChars(""))};
    }

    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 context, Object invoked, String className, String method, Object[] args, int flags) {
        // getOrCreate reuses an EjbInvocationContext already held by the context, so nested calls
        // share it.
        EjbInvocationContext ec = context.getOrCreate(EjbInvocationContext.class);
        return ec.createInvocation(invoked, className, method, args);
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return stringTable[1];
    }

    public String getDescription() {
        return stringTable[0];
    }

    @Override
    public Object onMethodBeginTracked(Object invoked, String className,
                                       String methodName, Object[] methodParams, int flags) {
        // Requires at least two parameters; an ArrayIndexOutOfBoundsException here is not caught,
        // since the catch handles only ReflectionException2.
        Object invocationContext = methodParams[1];
        try {
            // Invokes the method named stringTable[6] with the single int argument 31.
            Object jndiName = ReflectionUtil.invokeMethod(invocationContext, stringTable[6], ReflectionConstants.INT_PARAM_TYPES, new Object[]{31});
            if (jndiName != null) {
                RmiEventSink.getInstance().handleCorrelationHeader(jndiName.toString());
                if (logger.isDebugEnabled()) {
                    logger.debug(stringTable[5] + jndiName);
                }
            }
        } catch (ReflectionException2 e) {
            // Suppressed reflection failures are not logged. In both cases processing continues
            // into the inherited begin logic.
            if (!e.isSuppressed()) {
                logger.error(stringTable[4] + MethodExecutionEnvironment.toString(invoked, className, methodName, methodParams), e);
            }
        }
        return super.onMethodBeginTracked(invoked, className, methodName, methodParams, flags);
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 context, String methodName, TransactionContext2 txContext) {
        // Safe only because createTransaction returned an EjbInvocationContext for this entry
        // point.
        EjbInvocationContext ec = (EjbInvocationContext) txContext;
        MethodExecutionEnvironment mEnv = ec.getExecutionEnvironment();
        Object[] args = mEnv.getParamValues();
        Object targetBean = args[0];
        // Without a bean in the first parameter nothing is registered.
        if (targetBean == null) return;
        String beanClass;
        try {
            beanClass = (String) ReflectionUtil.invokeMethodChain(targetBean, beanNameAccessors);
            // ConcurrentHashMap rejects null keys and values, so a null class name or JNDI name
            // throws NullPointerException. The catch below logs it, and both registrations are
            // skipped.
            String beanJndiName = beanNameCache.get(beanClass);
            if (beanJndiName == null) {
                beanJndiName = (String) ReflectionUtil.invokeMethodChain(targetBean, jndiNameAccessors);
                beanNameCache.put(beanClass, beanJndiName);
            }
            SnapshotManager snapshotManager = TransactionMonitorService3.getTransactionMonitor().getSnapshotManager();
            // Registers two call types with the same stringTable[3] prefix: the bean class with
            // its JNDI name, and the method name with itself.
            snapshotManager.registerCallType(beanClass, CallType.EJB, stringTable[3] + beanJndiName);
            snapshotManager.registerCallType(methodName, CallType.EJB, stringTable[3] + methodName);
        } catch (Exception e) {
            logger.error(stringTable[2] + mEnv.toString(), e);
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Single-char input gets a net XOR of 0x71 ^ 20 = 101 once decode applies its index-0
            // key.
            chars[0] ^= 0x71;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Same in-place scheme as elsewhere, with keys chosen by index mod 5. For example, index 3
        // uses key 58.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
