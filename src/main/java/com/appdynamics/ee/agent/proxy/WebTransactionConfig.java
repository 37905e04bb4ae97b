/*
 * Entry point detector for web business transactions. The constructor registers the WEB
 * transaction and entry point types with AbstractEntryPointDetector. getName returns a constant
 * unmasked once at class load, and createEndpointStrategy hands back the default endpoint
 * strategy.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractEntryPointDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class WebTransactionConfig extends AbstractEntryPointDetector {

    private static final String STRING = decode("");

    public WebTransactionConfig() {
        super(BusinessTransactionType.WEB, TransactionEntryPointType.WEB);
    }

    @Override
    protected String getName() {
        return STRING;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        // Creates a new strategy object on every call rather than sharing one.
        return new DefaultEndpointStrategy();
    }

    // Reverses the XOR masking applied to embedded string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys cycle with the character index modulo 5, so characters 0 and 5 share a key, and
            // a string of any length is unmasked in one pass.
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
