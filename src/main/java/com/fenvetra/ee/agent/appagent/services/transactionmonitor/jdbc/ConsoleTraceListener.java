/*
 * Listens to bytecode engine events and, for every class it finishes, writes the class name behind
 * a fixed prefix to standard output. Per-point callbacks are left empty. The prefix is computed
 * once when the class loads and shared by all calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciTransformation;

class ConsoleTraceListener implements BciEventListener
{
    private static final String prefix;
    
    static {
        prefix = new String(decodeChars("")).intern();
    }
    
    /**
     * Empty, so per-point events produce no output at all.
     */
    public void pointProcessed(final BciClassContext classContext, final BciInstrumentationPoint point, final BciTransformation transform, final BciContext context) {
    }
    
    public void classProcessed(final BciClassContext classContext, final BciContext context) {
        // Prints one line per processed class, with the prefix placed before the name.
        System.out.println(ConsoleTraceListener.prefix + classContext.getClassName() + "");
    }
    
    // XOR-decodes the characters with a repeating five-value key.
    private static char[] decodeChars(final String str) {
        final char[] cArray = str.toCharArray();
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            // Each char is XORed with the key at position i % 5, so index 6 reuses the key of
            // index 1.
            cArray[i] ^= (char)switch (i % 5) {
                case 0 -> '\u0019';
                case 1 -> '9';
                case 2 -> '\u001b';
                case 3 -> 'E';
                default -> 'T';
            };
        }
        return cArray;
    }
}
