/*
 * Web-service exit point that builds call details only when the method execution has an invoked
 * object. getCallDetails wraps the execution environment in a WebServiceCallContext.
 * createExitCallFor then pairs that environment with the context in a SpringWsServiceEnvironment.
 * The name and description are fixed at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

/**
 * Web service exit point that builds call details only when an invoked object is present.
 */
public class WebServiceExitPointDefinition extends WebServiceExitPoint {

    private static final String interceptorName;

    static {


        interceptorName = decodeString(decodeChars(""));


        // This assigns a static final field declared further down. That is legal because the field
        // is only written here, never read, before its declaration.
        interceptorDescription = decodeString(decodeChars(""));

    }

    private static final String interceptorDescription;


    @Override
    protected CallContext getCallDetails(final MethodExecutionEnvironment ctx) {

        // With no invoked object there is nothing to read details from, so the method returns null
        // instead of a context.
        if (ctx.getInvokedObject() == null) {
            return null;
        }

        return new WebServiceCallContext(ctx);
    }

    @Override
    protected ExitCall createExitCallFor(final MethodExecutionEnvironment ctx,
                                                       CallContext callDetailsObjectTheNameOfThisVariableIsTooLong) {

        return new SpringWsServiceEnvironment(ctx, callDetailsObjectTheNameOfThisVariableIsTooLong);
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * XORs each char in place with 0x73, 0x7d, 0x5b, 0x30 or 0x6b, chosen by index mod 5, and
     * returns the interned String.
     */
    private static String decodeString(char[] param0) {
        int defaultEncOffset = 0;
        int len = param0.length;

        for (int offset = defaultEncOffset; offset < len; offset++) {
            char d2 = param0[offset];
            switch (offset % 5) {
                case 0: {
                    param0[offset] = (char) (d2 ^ 0x73);
                    break;
                }
                case 1: {
                    param0[offset] = (char) (d2 ^ 0x7d);
                    break;
                }
                case 2: {
                    param0[offset] = (char) (d2 ^ 0x5b);
                    break;
                }
                case 3: {
                    param0[offset] = (char) (d2 ^ 0x30);
                    break;
                }
                default: {
                    param0[offset] = (char) (d2 ^ 0x6b);
                }
            }
        }

        return new String(param0).intern();
    }

    /**
     * Unlike the other classes' decodeChars, this one gives a single-char literal no extra XOR.
     */
    private static char[] decodeChars(String param2) {
        return param2.toCharArray();
    }
}
