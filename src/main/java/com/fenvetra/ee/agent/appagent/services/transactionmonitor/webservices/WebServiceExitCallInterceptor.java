/*
 * Intercepts outgoing web-service calls as exit points. getCallDetails wraps the method execution
 * environment in a WebServiceCallContext, and createExitCallFor builds a WebServiceNamedExitCall
 * from an environment and a context. Calls whose invoked object is null get no context. The name
 * and description returned by getName and getDescription are computed once, in static
 * initializers, when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class WebServiceExitCallInterceptor extends WebServiceExitPoint {

    private static final String name;

    // Decodes the obfuscated name constant with a repeating five-key XOR.
    static {
        // Each character is XORed in place with one of five keys picked by its index modulo 5.
        // Index 7, for example, uses the key of case 2, the same as index 2.
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] array = chars;
        int i = 0;
        String name2;
        while (i < (length = length)) {
            array = array;
            int index = i;
            char x = array[index];
            int i2 = i % 5;
            char c2 = '\0';
            switch ((i2)) {
                case 0:{
                    c2 = '2';
                    break;
                }
                case 1:{
                    c2 = '\24';
                    break;
                }
                case 2:{
                    c2 = '\001';
                    break;
                }
                case 3 : {
                    c2 = '.';
                    break;
                }
                default:{
                    c2 = '\21';
                    break;
                }

            }
            char y = c2;
            array[index] = (char)(x ^ y);
            i++;
        }
        // Interning makes the decoded name the canonical String instance for its content.
        name2 = new String(array).intern();
        name = name2;
    }

    private static final String description;

    // Decodes the obfuscated description constant with the same keys.
    static {
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        char[] array1 = chars1;
        int i1 = 0;
        String description2;
        while (i1 < (length1 = length1)) {
            array1 = array1;
            int index2 = i1;
            char c = array1[index2];
            int i3 = i1 % 5;
            char c3
                    = '\0';
            switch ((i3)) {
                case 0:{
                    c3 = '2';
                    break;
                }
                case 1:{
                    c3 = '\24';
                    break;
                }
                case 2:{
                    c3 = '\001';
                    break;
                }
                case 3 : {
                    c3 = '.';
                    break;
                }
                default:{
                    c3 = '\21';
                    break;
                }

            }
            char d = c3;
            array1[index2] = (char)(c ^ d);
            i1++;
        }
        description2 = new String(array1).intern();
        description = description2;
    }

    @Override
    protected ExitCall createExitCallFor(MethodExecutionEnvironment env, CallContext context) {
        // Builds a fresh WebServiceNamedExitCall for each invocation from the environment and the
        // given context.
        return new WebServiceNamedExitCall(env, context);
    }


    @Override
    protected CallContext getCallDetails(final MethodExecutionEnvironment env) {
        // A null invoked object, as with a static method, yields null instead of a context, so a
        // WebServiceCallContext is only ever built for calls that have a receiver.
        if (env.getInvokedObject() == null) return null;
        return new WebServiceCallContext(env);
    }


    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

}
