/*
 * Plugs an exit-point type into the generic exit-point machinery by reporting a type string, a
 * name and AWSCurrentExitCall as the class that represents its calls. On start it logs a message,
 * builds a RuleApplier over the instrumentation context and applies it. When counting is enabled,
 * start also raises a shared counter in AgentFlags. The logger name and message strings are built
 * when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

public class AWSExitPointDelegate extends AGenericExitPointDelegate {
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private static final String[] messages2 = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private RuleApplier ruleApplier;

    @Override
    public String getGenericExitPointType() {
        return messages2[1];
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall() {
        // This ties the delegate to AWSCurrentExitCall and, through it, to the reflective endpoint
        // and service lookups.
        return AWSCurrentExitCall.class;
    }

    @Override
    public void start(InstrumentationContext ictx, SnapshotManager sctx) {
        // The counter is read before the rules are applied and written back afterwards as that
        // value plus one, so any change made to it during apply is replaced. With counting
        // disabled it is left as it is.
        int count = AgentFlags.counter;
        logger.info(messages2[0]);

        // The applier is kept in a field, so a later start call replaces it with one built from
        // the newer context.
        this.ruleApplier = new RuleApplier(ictx);

        this.ruleApplier.apply();

        if (AgentFlags.countingEnabled) {
            AgentFlags.counter = count + 1;
        }
    }

    @Override
    protected String getName() {
        return messages2[2];
    }

    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is XORed with 38 here and then with 99 at index 0 in decodeString,
        // which gives a net XOR of 69.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 38);
        }

        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] result = chars;

        for (int i = 0; length > i; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 99;
                    break;
                }
                case 1: {
                    key = 63;
                    break;
                }
                case 2: {
                    key = 79;
                    break;
                }
                case 3: {
                    key = 124;
                    break;
                }
                default: {
                    key = 38;
                }
            }

            result[i] = (char) (result[i] ^ key);
        }

        return (new String(result)).intern();
    }
}
