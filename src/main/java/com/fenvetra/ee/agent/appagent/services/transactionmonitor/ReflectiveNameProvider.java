/*
 * Supplies a name for a transaction record by reading a field of the target object through
 * reflection, and keeps the first non-null result for later calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class ReflectiveNameProvider extends TransactionRecord {

    private static final String[] messages6;
    private final Object target;
    private String cachedName;

    public ReflectiveNameProvider(AbstractExitPointInterceptor interceptor, Object target) {
        super(interceptor);
        this.target = target;
    }

    /**
     * A null name is never kept, so when the target is null or the field read fails, the lookup
     * and its error log repeat on every call.
     */
    public String resolveName(Logger logger) {
        if (cachedName != null) {
            return cachedName;
        }
        String name = null;
        if (target != null) {
            try {
                name = (String) ReflectionUtil.getFieldValue(target, messages6[1]);
            } catch (ReflectionException2 e) {
                logger.error(messages6[0], e);
            }
        }
        cachedName = name;
        return name;
    }

    static {

        // Built at class load: index 1 holds the field name read in resolveName, index 0 the error
        // message logged on failure.
        messages6 = new String[]{
                decodeString("".toCharArray()),
                decodeString("".toCharArray())
        };
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= (0 == i % 5) ? 51 : ((1 == i % 5) ? 99 : ((2 == i % 5) ? 10 : ((3 == i % 5) ? 21 : 126)));
        }
        return new String(chars).intern();
    }
}
