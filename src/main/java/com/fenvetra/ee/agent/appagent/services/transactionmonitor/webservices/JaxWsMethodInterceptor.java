/*
 * Supplies a fixed default name to the BaseExitCallResolver machinery: the static block builds one
 * interned string when the class loads, and getDefaultName returns that same instance on every
 * call. The constructor only passes the environment and call context on to the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class JaxWsMethodInterceptor
        extends BaseExitCallResolver
{
    private static final String interceptorName;

    static
    {
        // Decodes the XOR-encoded default name.
        char[] chars = "".toCharArray();
        int len = chars.length;
        char[] result = chars;
        for (int i = 0; (len = len) > i; ++i)
        {
            char[] buf = result;
            int pos = i;
            char ch = buf[pos];
            int key;
            // Each position picks its key by i % 5, so index 7 uses the same key as index 2 (82).
            // Applying XOR with the same key a second time restores the input character.
            switch (i % 5)
            {
                case 0:
                {
                    key = 50;
                    break;
                }
                case 1:
                {
                    key = 6;
                    break;
                }
                case 2:
                {
                    key = 82;
                    break;
                }
                case 3:
                {
                    key = 71;
                    break;
                }
                default:
                {
                    key = 53;
                }
            }
            buf[pos] = (char)(ch ^ key);
        }
        interceptorName = new String(result).intern();
    }

    public JaxWsMethodInterceptor(MethodExecutionEnvironment environment, CallContext context)
    {
        super(environment, context);
    }

    @Override
    protected String getDefaultName()
    {
        return interceptorName;
    }
}
