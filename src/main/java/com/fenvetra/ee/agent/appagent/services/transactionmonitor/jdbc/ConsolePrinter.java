/*
 * Listens to bytecode-instrumentation events and writes one line to standard output for each
 * processed class. The line is a fixed prefix followed by the class name. Events for individual
 * instrumentation points are accepted but produce nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;

class ConsolePrinter
        implements BciEventListener
{
    /**
     * Built once when the class is initialized, so every printed line starts with the same prefix.
     */
    private static final String prefix = decode("".toCharArray());

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] paramArrayOfChar)
    {
        char[] arrayOfChar = paramArrayOfChar;
        int i = arrayOfChar.length;
        for (int j = 0; i > j; j++) {
            // Every branch of the switch assigns k before it is used, so the key depends only on
            // the position modulo 5.
            int k = 63;
            switch (j % 5)
            {
                case 0:
                    k = 2;
                    break;
                case 1:
                    k = 115;
                    break;
                case 2:
                    k = 127;
                    break;
                case 3:
                    k = 20;
                    break;
                default:
                    k = 45;
                    break;
            }
            arrayOfChar[j] = ((char)(arrayOfChar[j] ^ k));
        }


        return new String(arrayOfChar).intern();
    }

    /**
     * Runs once per processed class. The output goes directly to System.out rather than through a
     * logger, so it appears whatever the logging configuration.
     */
    public void classProcessed(BciClassContext classContext, BciContext context) {
        StringBuilder line = new StringBuilder();
        line.append(prefix).append(classContext.getClassName()).append("");

        System.out.println(line);
    }


    /**
     * Left empty, so individual instrumentation points add no console output.
     */
    public void pointProcessed(BciClassContext classContext, BciInstrumentationPoint point, BciTransformation transformation, BciContext context)
    {
    }


}
