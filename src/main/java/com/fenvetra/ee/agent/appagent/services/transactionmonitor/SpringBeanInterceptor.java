/*
 * Watches calls that expose a Spring bean object as their first parameter and records which bean
 * classes exist. onMethodBeginTracked reflectively reads a class name from that bean and picks a
 * display name, taken from the second parameter when detached snapshots are enabled. It registers
 * included, non-framework classes as SPRING_BEAN call types with the snapshot manager. The first
 * time an included, non-ignored class is seen, it adds the class to the binding registry and
 * remembers its name in a static map that resolveBeanAlias reads. The include list comes from
 * configuration at class load, and an empty list includes every class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpringBeanInterceptor extends AbstractBciInterceptor {

    private static final int interceptorId;
    private static final Logger logger;
    private static final String interceptorName;
    private static final String description;
    /**
     * beanClassPrefix and the keys below are decoded in the static block and exposed as public
     * constants.
     */
    public static final String beanClassPrefix;
    public static final String beanNamePrefix;
    public static final String[] ignoredPackagePrefixes;
    public static final String includePackagesKey;
    public static final String unusedKey;
    public static final String beanNameAccessor;
    /**
     * A shared ExcludedClassFilter2 created at class load.
     */
    public static final ExcludedClassFilter2 sharedState;
    /**
     * Prefixes loaded from the includePackagesKey property; a zero-length array makes
     * isIncludedPackage accept every class.
     */
    private static String[] includedPackages;
    /**
     * Class name to bean name. It is filled only after registerBean succeeds, so a class whose
     * registration throws is retried on its next call.
     */
    private static Map<String, String> beanNamesByClass;

    /**
     * Stays null when no SPRING_BEAN handler exists. registerBean then throws
     * NullPointerException, which the outer catch in onMethodBeginTracked logs at debug level.
     */
    private TransactionMonitorService5 bindingRegistry;

    private static final String[] stringTable;

    // Strings are stored XOR-encoded and decoded on class load.
    static {
        String[] table = new String[10];
        description = decode(toChars(""));
        unusedKey = decode(toChars(""));
        includePackagesKey = decode(toChars(""));
        beanClassPrefix = decode(toChars(""));
        beanNamePrefix = decode(toChars(""));
        interceptorName = decode(toChars(""));
        beanNameAccessor = decode(toChars(""));
        table[0] = decode(toChars(""));
        table[1] = decode(toChars(""));
        table[2] = decode(toChars(""));
        table[3] = decode(toChars(""));
        table[4] = decode(toChars(""));
        table[5] = decode(toChars(""));
        table[6] = decode(toChars(""));
        table[7] = decode(toChars(""));
        table[8] = decode(toChars(""));
        table[9] = decode(toChars(""));
        stringTable = table;
        interceptorId = FastInterceptorClassRegistry.Id.BeanResolveInterceptor.ordinal();
        logger = Logger.getLogger(interceptorName);
        // The last two prefixes are the same two that isFrameworkPackage tests, so framework
        // classes are also ignored.
        ignoredPackagePrefixes = new String[]{decode(toChars("")), stringTable[8], stringTable[9]};
        sharedState = new ExcludedClassFilter2();
        includedPackages = null;
        includedPackages = TransactionMonitorService3.getTransactionMonitor().getPropertyValues(includePackagesKey);
        // The chosen prefixes are logged at info level only when at least one is configured.
        if (includedPackages.length > 0) {
            logger.info(decode(toChars(""))
                    + Arrays.toString(includedPackages));
        }
        beanNamesByClass = new ConcurrentHashMap<String, String>();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Parameters must be supplied, because onMethodBeginTracked reads methodParams[0] and, in
     * detached mode, methodParams[1].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public static String resolveBeanAlias(String className) {
        // Falls back to the class name itself for classes never recorded.
        String name = beanNamesByClass.get(className);
        if (name != null) return name;
        else return className;
    }

    public SpringBeanInterceptor() {
        // The cast assumes that the SPRING_BEAN handler is a SpringBeanContext.
        SpringBeanContext spc = (SpringBeanContext) TransactionMonitorService3.getEntryPointHandler(TransactionEntryPointType.SPRING_BEAN);
        if (spc != null) bindingRegistry = spc.getBindingRegistry();
    }

    public Object onMethodBeginTracked(Object invoked, String className,
                                       String methodName, Object[] methodParams, int flags) {

        try {
            Object verifiedInstance = methodParams[0];
            String beanClass = null;

            try {
                // A null bean leaves beanClass null. The later prefix tests then throw
                // NullPointerException on startsWith, which the outer catch logs at debug level.
                if (verifiedInstance != null) {
                    beanClass = (String) ReflectionUtil.invokeMethod(verifiedInstance, beanNameAccessor);
                    // A null class name ends the call. A warning names the bean's runtime class
                    // unless that class falls under an ignored prefix.
                    if (beanClass == null) {
                        final String remoteExceptionClass = verifiedInstance.getClass().getName();
                        if (!isIgnoredPackage(remoteExceptionClass)) {
                            logger.warn(stringTable[0] + remoteExceptionClass);
                        }
                        return null;
                    }
                }
            } catch (Throwable e) {
                // Any Throwable from the reflective read is logged as a warning and stops
                // processing.
                logger.warn(stringTable[1], e);
                return null;
            }

            String beanName;
            // take the bean name from the second parameter when detached snapshots are enabled
            if (SnapshotService.isDetachedEnabled())
                beanName = (String) methodParams[1];

                // else use the beanClass
            else
                beanName = beanClass;

            // Call-type registration does not consult the ignored list. A class under the first
            // ignored prefix that is not a framework class is still registered here, but the next
            // block does not register it as a bean.
            if (isIncludedPackage(beanClass) && !isFrameworkPackage(beanClass)) {
                SnapshotManager snapshotManager = TransactionMonitorService3.getTransactionMonitor().getSnapshotManager();
                snapshotManager.registerCallType(beanClass, CallType.SPRING_BEAN, beanNamePrefix + beanName);
            }

            if (!isIgnoredPackage(beanClass) && isIncludedPackage(beanClass)) {
                // The check-then-put runs registerBean only when the class is not yet recorded.
                if (!beanNamesByClass.containsKey(beanClass)) {
                    registerBean(beanClass, beanName);
                    if (logger.isDebugEnabled())
                        logger.debug(stringTable[3] + beanClass
                                + stringTable[2] + beanName + "");
                    beanNamesByClass.put(beanClass, beanName);
                }
            } else if (logger.isTraceEnabled())
                logger.trace(stringTable[4] + beanClass
                        + "");

        } catch (Exception e) {
            if (logger.isDebugEnabled())
                logger.debug(stringTable[5] + e.getMessage() + "", e);
        }

        // Always returns null, so no per-call state reaches onMethodEndTracked.
        return null;
    }

    private boolean isFrameworkPackage(String calledClassName) {
        if (calledClassName.startsWith(stringTable[8]) || calledClassName.startsWith(stringTable[9])) {
            return true;
        }
        return false;
    }

    private boolean isIgnoredPackage(String beanClass) {
        // With singlePass set, the loop stops after index 0. For example, with three prefixes only
        // ignoredPackagePrefixes[0] is tested.
        boolean singlePass = AgentFlags.singlePass;
        int index = 0;
        while (index < ignoredPackagePrefixes.length) {
            if (beanClass.startsWith(ignoredPackagePrefixes[index]))
                return true;
            index++;
            if (singlePass)
                break;
        }
        return false;
    }

    public void onMethodEndTracked(Object invoked, Object returned, String className,
                                   String methodName, Object[] methodParams, Throwable exception, Object data, int flags) {
    }

    private void registerBean(String beanClass, String beanName) {
        // Only the class name is added to the registry; the bean name appears only in the debug
        // message.
        bindingRegistry.addTransactionName(beanClass);
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[7] + beanClass + stringTable[6]
                    + beanName + "");
        }
    }

    private boolean isIncludedPackage(String className) {
        boolean singlePass = AgentFlags.singlePass;
        // An empty include list accepts every class.
        if (includedPackages.length == 0)
            return true;
        int index = 0;
        while (index < includedPackages.length) {
            if (className.startsWith(includedPackages[index]))
                return true;
            index++;
            // As in isIgnoredPackage, singlePass limits the test to includedPackages[0].
            if (singlePass)
                break;
        }
        return false;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return description;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Single-char input gets a net XOR of 0x2f ^ 75 = 100 after decode's index-0 key.
        if (chars.length == 1) {
            chars[0] ^= 0x2f;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Keys cycle every five chars by index mod 5. For example, index 2 uses 121, and the array
        // is rewritten in place before interning.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
