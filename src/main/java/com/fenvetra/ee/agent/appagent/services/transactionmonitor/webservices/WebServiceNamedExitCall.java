/*
 * A BaseExitCallResolver that passes the environment and call context straight to its superclass
 * and supplies only a fixed default name, built once at class load by XOR-ing each character with
 * a key chosen by its index mod 5 and interning the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceNamedExitCall extends BaseExitCallResolver {

    public WebServiceNamedExitCall(MethodExecutionEnvironment pMethodExecutionEnvironment, CallContext callContext) {
        super(pMethodExecutionEnvironment, callContext);
    }

    @Override
    protected String getDefaultName() {
        // Every instance returns the same interned string.
        return name;
    }

    private static final String name;

    static {
        String decoded;

        char c[] = "".toCharArray();

        int length = c.length;
        char b;
        int i = 0;

        while (length > i) {
            b = c[i];
            // Keys by index mod 5: 0 uses 0x1c, 1 uses 0x07, 3 uses 0x34, 4 uses 0x19, and 2 falls
            // to the default 0x26, so indexes 2 and 7 both use 0x26.
            switch (i % 5) {
                case 1:
                    b = (char) ((int) b ^ 0x7);
                    break;
                case 4:
                    b = (char) ((int) b ^ 0x19);
                    break;
                case 0:
                    b = (char) ((int) b ^ 0x1c);
                    break;
                case 3:
                    b = (char) ((int) b ^ 0x34);
                    break;
                default:
                    b = (char) ((int) b ^ 0x26);
                    break;
            }
            c[i] = b;
            i++;
        }

        decoded = new String(c);
        // Interning lets this name share an instance with any equal interned string.
        decoded = decoded.intern();

        name = decoded;

    }

}
