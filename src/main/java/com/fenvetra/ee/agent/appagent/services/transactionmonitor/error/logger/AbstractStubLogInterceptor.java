/*
 * Supplies throwing defaults for the identity getters and for extractName and extractMessage. A
 * subclass of AbstractLogInterceptor2 then only needs to write extractDetail plus whichever
 * members its callers actually reach.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public abstract class AbstractStubLogInterceptor
        extends AbstractLogInterceptor2 {
    private static final String[] strings = new String[]{decode(""), decode("")};

    public int getInterceptorId() {
        throw new IllegalStateException(strings[0]);
    }

    public String getName() {
        throw new IllegalStateException(strings[0]);
    }

    public String getDescription() {
        throw new IllegalStateException(strings[0]);
    }

    /**
     * reportInterception calls this whenever it receives a null lName. Subclasses that keep this
     * body must be driven with a name already supplied, or each such call ends in
     * IllegalStateException.
     */
    @Override
    protected String extractName(Object o, String methodName, Object[] param, int result) {
        throw new IllegalStateException(strings[1]);
    }

    @Override
    protected String extractMessage(Object o, Object[] param) {
        throw new IllegalStateException(strings[1]);
    }

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decode(String s) {
        char[] cc = s.toCharArray();
        for (int i = 0; i < cc.length; ++i) {
            int n = i;
            cc[n] = (char)((char)cc[n] ^ (i % 5 == 0 ? 43 : (i % 5 == 1 ? 46 : (i % 5 == 2 ? 22 : (i % 5 == 3 ? 88 : 120)))));
        }
        return new String(cc).intern();
    }
}
