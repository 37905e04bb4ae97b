/*
 * Maps the level of a java.util.logging record to a detail string, letting only SEVERE and WARNING
 * records through to an error rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class JulLevelLogInterceptor
        extends AbstractStubLogInterceptor {
    private static final String[] strings = new String[]{decode(""), decode("")};

    @Override
    protected String extractDetail(Object o, String methodName, String msg, Object[] param, int result) {
        // param[0] is expected to be the LogRecord being published. Level.equals compares numeric
        // values, so a custom level sharing SEVERE's value also matches.
        Level level = ((LogRecord)param[0]).getLevel();
        if (level.equals(Level.SEVERE)) {
            return strings[1];
        }
        if (level.equals(Level.WARNING)) {
            return strings[0];
        }
        // Any other level, such as INFO, returns null, and reportInterception drops the call.
        return null;
    }

    // XOR-decodes an obfuscated string literal with a five-value rotating key.
    private static String decode(String s) {
        char[] cc = s.toCharArray();
        for (int i = 0; i < cc.length; ++i) {
            int n = i;
            cc[n] = (char)((char)cc[n] ^ (i % 5 == 0 ? 23 : (i % 5 == 1 ? 51 : (i % 5 == 2 ? 43 : (i % 5 == 3 ? 98 : 76)))));
        }
        return new String(cc).intern();
    }
}
