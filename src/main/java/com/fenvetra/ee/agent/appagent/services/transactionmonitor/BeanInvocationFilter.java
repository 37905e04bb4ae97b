/*
 * Selects classes for the second interceptor binding built by TransactionMonitorConfigurator. A
 * class matches only when its name starts with one configured prefix and its class loader's
 * runtime class has exactly one configured name. All instances compare equal and share one hash
 * code, so collections treat any two filters as the same one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;

/**
 * Class filter used by the transaction monitor configurator to select instrumentation targets.
 */
class BeanInvocationFilter extends AbstractClassFilter {

    private static final String[] strings;

    final TransactionMonitorConfigurator owner;

    static {
        strings = new String[] {decodeString(""), decodeString("")};
    }

    BeanInvocationFilter(TransactionMonitorConfigurator owner) {
        this.owner = owner;
    }

    public boolean matches(BciClassContext ctx) {
        // Both tests must pass; the loader test compares the loader class's full name exactly, not
        // by prefix.
        return ctx.getClassName().startsWith(strings[0])
                && ctx.getClassLoader().getClass().getName().equals(strings[1]);
    }

    public void preloadTargetClass() throws ClassNotFoundException {
        // Loads BciClassContext by name, which also initializes that class before matching begins.
        Class.forName(BciClassContext.class.getName());
    }

    @Override
    public int hashCode() {
        // Hashes on the runtime class to stay consistent with equals, which ignores the owner.
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return getClass().equals(obj.getClass());
    }

    // Reverses the XOR masking of the string constants.
    private static String decodeString(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 103;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
