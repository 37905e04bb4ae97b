/*
 * Plugs Cassandra CQL calls into the generic exit-point handling by overriding three hooks of
 * AGenericExitPointDelegate. The generic type label and the delegate name come from two decoded
 * constants, and ACassandraCurrentExitCall is the record class for this exit type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

public class CQLExitPointDelegate extends AGenericExitPointDelegate {

    private static final String[] propertyNames = new String[]{
            decode("".toCharArray()),
            decode("".toCharArray()),
    };

    @Override
    public String getGenericExitPointType() {
        return propertyNames[0];
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall() {
        return ACassandraCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return propertyNames[1];
    }

    // Restores an obfuscated string constant with a repeating five-key XOR
    private static String decode(char[] chars) {
        int strLen = chars.length;
        // Keys cycle every five characters through 57, 73, 73, 117, 120, and the passed array is
        // overwritten in place.
        for (int i = 0; i < strLen; i++)
            switch (i % 5) {
                case 0:
                    chars[i] ^= 57;
                    break;
                case 1:
                    chars[i] ^= 73;
                    break;
                case 2:
                    chars[i] ^= 73;
                    break;
                case 3:
                    chars[i] ^= 117;
                    break;
                default:
                    chars[i] ^= 120;
            }
        return (new String(chars)).intern();
    }
}
