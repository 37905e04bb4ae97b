/*
 * Supplies the fixed name, description and interceptor id for the registration that
 * JdbcDynamicMonitor binds for prepared statements. The static initializer unmasks the name,
 * creates a logger under that name, and takes the id as an enum ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import org.apache.log4j.Logger;

public class PreparedStatementInterceptorRegistration extends AbstractInterceptorRegistration {
    private static final String name;
    private static final Logger log;
    private static final int interceptorId;

    static {
        // the name is stored masked: each char is XORed with a repeating five-value key
        String legacyName = "".intern();
        int i0 = 0;
        // The variable i0 is reused. The loop condition stores the length in it, the body loads
        // char i and XORs it with the key chosen by i % 5, and the final substring call resets it
        // to the length. For example, index 7 uses key 25 because 7 % 5 is 2.
        for (int i = i0; i < (i0 = legacyName.length()); i++) {
            i0 = legacyName.charAt(i);
            switch (i % 5) {
                case 0:
                    i0 ^= 7;
                    break;
                case 1:
                    i0 ^= 63;
                    break;
                case 2:
                    i0 ^= 25;
                    break;
                case 3:
                    i0 ^= 123;
                    break;
                default:
                    i0 ^= 87;
                    break;
            }
            legacyName = new StringBuilder().append(legacyName.substring(0, i)).append((char) i0).append(legacyName.substring(i + 1, i0 = legacyName.length())).toString();
        }
        name = legacyName.intern();
        log = Logger.getLogger(name);
        // An ordinal follows the declaration order of the enum constants, so reordering
        // FastInterceptorClassRegistry.Id changes this id.
        interceptorId = FastInterceptorClassRegistry.Id.JdbcPreparedStatementIdInterceptor.ordinal();
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The description is the same string as the name.
     */
    @Override
    public String getDescription() {
        return name;
    }
}
