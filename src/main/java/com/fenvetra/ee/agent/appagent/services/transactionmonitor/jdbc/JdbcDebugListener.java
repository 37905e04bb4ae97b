/*
 * Bytecode-instrumentation listener that prints a message and the name of each processed class to
 * standard output. It ignores individual instrumentation points.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;

class JdbcDebugListener implements BciEventListener {
    /**
     * Private, so instances can only be created from inside this class.
     */
    private JdbcDebugListener() {
    }

    /**
     * Does nothing for single points; only whole processed classes are reported.
     */
    public void pointProcessed(BciClassContext bciClassContext, BciInstrumentationPoint bciInstrumentationPoint, BciTransformation bciTransformation, BciContext bciContext) {
    }

    /**
     * Prefix decoded once at class load and reused for every printed line.
     */
    private static final String message = decodeString("".toCharArray());

    public void classProcessed(BciClassContext bciClassContext, BciContext bciContext) {
        // Writes straight to System.out rather than through log4j, so the line appears whatever
        // the logger configuration is.
        System.out.println(message + bciClassContext.getClassName() + "");
    }

    /**
     * XORs each char in place with one of five keys chosen by index modulo 5, then interns the
     * result.
     */
    private static String decodeString(char[] array) {
        char[] newArray = array;
        for (int i = 0, len = newArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    newArray[i] = (char) (newArray[i] ^ 124);
                    break;
                case 1:
                    newArray[i] = (char) (newArray[i] ^ 28);
                    break;
                case 2:
                    newArray[i] = (char) (newArray[i] ^ 13);
                    break;
                case 3:
                    newArray[i] = (char) (newArray[i] ^ 125);
                    break;
                default:
                    newArray[i] = (char) (newArray[i] ^ 4);
                    break;
            }
        }
        return new String(newArray).intern();
    }
}
