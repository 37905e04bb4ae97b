/*
 * Gives every logger call the same detail string, so rules built through it differ only by logger
 * name, id and frame type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public class FixedNameLogInterceptor
        extends AbstractStubLogInterceptor {
    private static final String fixedName = decode("");

    /**
     * All arguments are ignored and the returned detail is never null, so this step never drops a
     * call.
     */
    @Override
    protected String extractDetail(Object o, String methodName, String msg, Object[] param, int result) {
        return fixedName;
    }

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decode(String s) {
        char[] cc = s.toCharArray();
        for (int i = 0; i < cc.length; ++i) {
            int n = i;
            cc[n] = (char)((char)cc[n] ^ (i % 5 == 0 ? 4 : (i % 5 == 1 ? 18 : (i % 5 == 2 ? 17 : (i % 5 == 3 ? 112 : 89)))));
        }
        return new String(cc).intern();
    }
}
