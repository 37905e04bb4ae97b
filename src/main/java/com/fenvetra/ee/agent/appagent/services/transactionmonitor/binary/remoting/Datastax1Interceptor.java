/*
 * Supplies the hooks that DatastaxExitPointInterceptor asks for, using reflection on the
 * intercepted call. The intercepted object itself serves as the connection and no target is
 * reported. The primary argument is a field read from the first call argument, and isJdbcObject
 * returns the result of a no-argument method invoked on the connection. The name, description,
 * logger name and reflected member names are all built once at class load through encode and
 * decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class Datastax1Interceptor extends DatastaxExitPointInterceptor {

    /**
     * Reflected member names: index 0 is the field read by getPrimaryArgument, and index 1 is the
     * method invoked by isJdbcObject.
     */
    private static final String[] decodedStrings = new String[]{
            decode(encode("")),
            decode(encode(""))
    };

    private static final String interceptorDescription = decode(encode(""));
    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry, returned by
     * getInterceptorId.
     */
    private static final int interceptorId3 = FastInterceptorClassRegistry.Id.Datastax1ExitPointInterceptor.ordinal();
    private static final String interceptorName = decode(encode(""));

    private static final Logger logger8 = Logger.getLogger(decode(encode("")));

    public Datastax1Interceptor() {
    }

    @Override
    public int getInterceptorId() {
        return interceptorId3;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    protected Object getConnection(Object executable, Object[] args) {
        // The intercepted object is used directly as the connection, so no lookup or reflection
        // happens here.
        return executable;
    }

    @Override
    protected Object getTarget(Object obj, Object[] args) {
        return null;
    }

    @Override
    protected Object getPrimaryArgument(Object connection, Object[] args) throws ReflectionException2 {

        // A call with a null or empty argument array yields null instead of failing on args[0].
        if (args == null || args.length < 1) {
            return null;
        }

        // Reflection failures propagate to the caller as ReflectionException2; they are not caught
        // here.
        return ReflectionUtil.getFieldValue(args[0], decodedStrings[0]);

    }

    @Override
    protected Object isJdbcObject(Object connection) throws ReflectionException2 {
        // Returns whatever the reflected no-argument method returns; no Boolean is built here.
        return ReflectionUtil.invokeMethod(connection, decodedStrings[1]);
    }

    /**
     * In-place XOR with five keys cycled by index mod 5; for example index 3 uses key 116. The
     * result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 109;
                    break;
                case 1:
                    c ^= 18;
                    break;
                case 2:
                    c ^= 121;
                    break;
                case 3:
                    c ^= 116;
                    break;
                default:
                    c ^= 52;
                    break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-character string is altered: it is XORed with 52, the key decode applies where
     * index mod 5 is 4. Longer and empty strings pass through unchanged.
     */
    private static char[] encode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 52;
        return chars;
    }
}
