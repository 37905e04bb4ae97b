/*
 * Reports calls to custom exit points through a single shared instance. reportExit asks
 * ClassNameResolver for a class, calls a no-argument method on the invoked object when it is an
 * instance of that class, and stores the result (or a default) as the record's name. It then hands
 * the call to the inherited processExitCall. The overridden hooks return a fixed default property
 * map, an identifying map that holds the record's resolved name under stringTable[0], and a
 * display name read back from that same key, so the two must keep using the same key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.ConfigKeys;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallProcessor;
import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class CustomExitPointInterceptor2 extends AbstractExitCallProcessor {

    private static final Logger logger;
    private static final CustomExitPointInterceptor2 instance;
    private static final String[] emptyNames;
    /**
     * Holds one entry, filled once in the constructor; getDefaultProperties returns this same map
     * instance on every call rather than a copy.
     */
    private final Map<String, String> exitProperties = new HashMap<String, String>( 1);
    /**
     * Wraps the class logger in a ConfigLogListener when the singleton is built.
     */
    private final ConfigLogListener logSink;
    // Strings are stored XOR-encoded and decoded on class load.
    private static final String[] stringTable = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
        // The singleton must be built after stringTable is filled, because the constructor reads
        // stringTable[1]. Static initializers run in textual order, and the table's initializer
        // comes first.
        instance = new CustomExitPointInterceptor2();
        // A shared zero-length array, so newValueArray allocates nothing per call.
        emptyNames = new String[0];
    }

    private CustomExitPointInterceptor2(){
        // The value is the configuration key that ConfigKeys derives from CUSTOM as both exit type
        // and subtype.
        exitProperties.put(stringTable[1], ConfigKeys.keyFor(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM));
        logSink = new ConfigLogListener(logger);
    }

    public static CustomExitPointInterceptor2 getInstance(){
        return instance;
    }

    @Override
    public String[] newValueArray() { return emptyNames; }

    @Override
    public String getOldFashionedCacheKey(TransactionRecord tx, Object invoked) {
        // No cache key is produced for custom exits.
        return  null;
    }

    @Override
    protected String generateDisplayName(Object instance, String className, String method,
                                         Object[] params, Throwable ex, Object incomingData,
                                         TransactionRecord currentRecord,
                                         Map<String, String> newProps,
                                         Map<String, String> mappedProps) {
        // Reads the entry that generateIdentifyingProperties stores under stringTable[0]; the
        // result is null if newProps lacks that key.
        return newProps.get(stringTable[0]);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> getDefaultProperties(Object instance, String className, String methodName, Object[] params, Throwable exception, Object initData, TransactionRecord currentRecord) throws Exception {
        return exitProperties;
    }

    /**
     * Resolves the target name, stores it on the record and processes the exit call.
     */
    @Override
    public void reportExit(Object instance, String className, String method, Object[] params, Throwable ex,
                           Object initData, ExitCallFrame currentFrame, TransactionRecord tx) {
        try{
            // Any exception from resolving the name or from processExitCall is only logged as a
            // warning. A failure inside processExitCall leaves the name already set on tx.
            String targetIdentifier = resolveTargetName(instance);
            tx.setName(targetIdentifier);
            super.processExitCall( instance, className, method, params, ex, initData, tx, targetIdentifier);
        }  catch (Exception e) {
            logger.warn(stringTable[2], e);
        }
    }

    /**
     * Resolves a name for the target through reflection, falling back to a default.
     * @param target The transaction object
     * @return The resolved name or the default
     * @throws ClassNotFoundException Class marked for resolution isn't found
     * @throws ReflectionException2  Couldn't obtain the name through reflection
     */
    private String resolveTargetName(Object target)
            throws ReflectionException2, ClassNotFoundException {
        // Default name, returned when no class resolves, the object is not an instance of it, or
        // the reflective call returns null.
        String identity = stringTable[3];

        // A null target is dereferenced by getClass when a class resolves; the resulting
        // NullPointerException reaches reportExit's catch.
        Class<?> txClass = ClassNameResolver.resolveClass( target, logger);
        if(null != txClass && txClass.isAssignableFrom( target.getClass())){
            // Calls the no-argument method named stringTable[4]; a non-String result fails the
            // cast with ClassCastException.
            String simpleName = (String) ReflectionUtil.invokeMethod(txClass, target, stringTable[4],
                    ReflectionConstants.NO_PARAM_TYPES, ReflectionConstants.NO_ARGS);
            if(null != simpleName) identity = simpleName;
        }

        return identity;
    }

     @Override
     protected Map<String, String> generateIdentifyingProperties(Object instance, String className, String methodName, Object[] arguments, Throwable ex, Object initData, TransactionRecord currentRecord) throws Exception {
         Map<String, String> props = new HashMap<String, String>( 1);
         // Stores the record's resolved name, which generateDisplayName later reads back.
         props.put(stringTable[0], currentRecord.getResolvedName());
         return props;
     }

    @Override
    public String getRuntimeValue(ExitCallProperty label, TransactionRecord txData, Object invoked) { return null;}

    /**
     * A one-char string is XORed with 0xf here and again with key 1 in decode, a net XOR of 14;
     * longer or empty strings pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Rewrites the array in place, XORing each char with a key picked by index mod 5. For
        // example, index 7 gives 7 % 5 = 2 and uses key 125, so the five keys repeat every five
        // chars.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
