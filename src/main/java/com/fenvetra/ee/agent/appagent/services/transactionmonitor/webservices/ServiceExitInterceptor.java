/*
 * An exit point for service calls. It pairs ServiceExitCallInfo, which reads service, operation
 * and URL from the intercepted object, with SoapRequestCorrelator as the exit call.
 * createExitCallFor receives a CallContext as its second argument and passes it to
 * SoapRequestCorrelator unchanged. Name and description are fixed strings produced once in the
 * static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class ServiceExitInterceptor extends WebServiceExitPoint {

    private static final String name;
    private static final String description;

    static {
        // Both strings are produced by the same in-place loop. It XORs each char with one of five
        // keys chosen by index modulo 5 (index 3 uses '=', index 9 uses '!') and then interns the
        // result.
        char[] chars = "".toCharArray();
        for (int offset = 0, len = chars.length; offset < len; offset++) {
            switch (offset % 5) {
                case 0:
                    chars[offset] ^= 2;
                    break;
                case 1:
                    chars[offset] ^= 90;
                    break;
                case 2:
                    chars[offset] ^= 100;
                    break;
                case 3:
                    chars[offset] ^= '=';
                    break;
                default:
                    chars[offset] ^= '!';
            }
        }
        description = new String(chars).intern();
        // A fresh array is taken for the second value because the loop above overwrites its input.
        chars = "".toCharArray();
        for (int offset = 0, len = chars.length; offset < len; offset++) {
            switch (offset % 5) {
                case 0:
                    chars[offset] ^= 2;
                    break;
                case 1:
                    chars[offset] ^= 90;
                    break;
                case 2:
                    chars[offset] ^= 100;
                    break;
                case 3:
                    chars[offset] ^= '=';
                    break;
                default:
                    chars[offset] ^= '!';
            }
        }
        name = new String(chars).intern();
    }

    @Override
    protected CallContext getCallDetails(MethodExecutionEnvironment environment) {
        // A new context is created for every intercepted call, so no reflected values carry over
        // from one call to the next.
        return new ServiceExitCallInfo(environment);
    }

    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment environment, CallContext serviceExitCallData) {
        return new SoapRequestCorrelator(environment, serviceExitCallData);
    }


    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
