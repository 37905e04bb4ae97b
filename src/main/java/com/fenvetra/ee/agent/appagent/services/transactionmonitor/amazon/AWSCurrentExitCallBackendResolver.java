/*
 * Maps a requested exit-call property to a value taken from an AWSCurrentExitCall. One property
 * name yields the endpoint, one the service and one the vendor, checked in that order so the first
 * match wins. Any other name raises IllegalStateException, with the name placed between two fixed
 * message strings. All five names are built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperty;

public class AWSCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {
    private static final String[] keys = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};

    public AWSCurrentExitCallBackendResolver(AGenericExitPointDelegate delegate) {
        super(delegate);
    }

    @Override
    public String getRuntimeValue(ExitCallProperty property, TransactionRecord record, Object context) {
        // The record must be an AWSCurrentExitCall, otherwise the cast throws ClassCastException
        // before any name is compared.
        AWSCurrentExitCall call = (AWSCurrentExitCall) record;
        if (property.getName().equals(keys[1])) {
            return call.getEndpoint();
        }
        if (property.getName().equals(keys[4])) {
            return call.getService();
        }
        if (property.getName().equals(keys[0])) {
            return call.getVendor();
        }
        // keys[2] and keys[3] serve only as message text that brackets the unmatched property
        // name.
        throw new IllegalStateException(keys[2] + property.getName() + keys[3]);
    }

    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;

        // Each character of the fresh array from toCharArray is XORed with a key chosen by index
        // modulo 5; both index 3 and index 8 use key 102, since 8 % 5 = 3.
        for (int i = 0; length > i; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 91;
                    break;
                }
                case 1: {
                    key = 62;
                    break;
                }
                case 2: {
                    key = 126;
                    break;
                }
                case 3: {
                    key = 102;
                    break;
                }
                default: {
                    key = 34;
                }
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return (new String(chars)).intern();
    }
}
