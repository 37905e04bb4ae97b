/*
 * Configures an AbstractEntryPointDetector for the PYTHON_WEB business transaction and entry point
 * types, reports a name built once at class load, and supplies a default endpoint strategy.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.proto.EndpointStrategy;
import com.fenvetra.proto.DefaultEndpointStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractEntryPointDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class PythonWebProxy
extends AbstractEntryPointDetector {
    private static final String ENTRY_POINT_NAME;

    public PythonWebProxy() {
        super(BusinessTransactionType.PYTHON_WEB, TransactionEntryPointType.PYTHON_WEB);
    }

    @Override
    protected String getName() {
        return ENTRY_POINT_NAME;
    }

    @Override
    protected EndpointStrategy createEndpointStrategy() {
        return new DefaultEndpointStrategy();
    }

    static {
        // The XOR key repeats every five characters, and the interned result becomes the name that
        // getName returns.
        char[] cArray = "".toCharArray();
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4 = n3++;
            cArray[n4] = (char)(cArray[n4] ^ (n4 % 5 == 0 ? (char)22 : (n4 % 5 == 1 ? (char)66 : (n4 % 5 == 2 ? (char)20 : (n4 % 5 == 3 ? (char)67 : (char)119)))));
        }
        ENTRY_POINT_NAME = new String(cArray).intern();
    }
}
