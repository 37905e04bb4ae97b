/*
 * Describes a web-service entry-point interceptor with a fixed id, name, description and
 * instrumentation rule. All four are built once in the static initializer, and the getters only
 * read them afterwards. The description and the name come from the same position-keyed XOR loop,
 * run twice over separate char arrays, and both strings are interned. The id is the position of a
 * constant in FastInterceptorClassRegistry.Id, and every createRule call returns one shared rule
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class JaxWsServiceInterceptor
        extends WebServiceEntryPoint
{
    private static final int interceptorId;
    /**
     * Not final, but it is only assigned in the static block, so every instance of this
     * interceptor shares it.
     */
    private static JaxWsServiceRule rule;
    private static final String name;
    private static final String description;

    static
    {
        // Decodes the XOR-encoded description and name.
        char[] chars = "".toCharArray();
        int len = chars.length;
        char[] result = chars;
        for (int i = 0; (len = len) > i; ++i)
        {
            char[] buf = result;
            int pos = i;
            char ch = buf[pos];
            int key;
            switch (i % 5)
            {
                case 0:
                {
                    key = 79;
                    break;
                }
                case 1:
                {
                    key = 100;
                    break;
                }
                case 2:
                {
                    key = 54;
                    break;
                }
                case 3:
                {
                    key = 56;
                    break;
                }
                default:
                {
                    key = 27;
                }
            }
            buf[pos] = (char)(ch ^ key);
        }
        description = new String(result).intern();
        // The second decode uses the same five keys as the first, indexed by j % 5. toCharArray
        // returns a new array, so the in-place XOR never changes the literal itself.
        char[] chars2 = "".toCharArray();
        int len2 = chars2.length;
        char[] result2 = chars2;
        for (int j = 0; (len2 = len2) > j; ++j)
        {
            char[] buf2 = result2;
            int pos2 = j;
            char ch2 = buf2[pos2];
            int key2;
            switch (j % 5)
            {
                case 0:
                {
                    key2 = 79;
                    break;
                }
                case 1:
                {
                    key2 = 100;
                    break;
                }
                case 2:
                {
                    key2 = 54;
                    break;
                }
                case 3:
                {
                    key2 = 56;
                    break;
                }
                default:
                {
                    key2 = 27;
                }
            }
            buf2[pos2] = (char)(ch2 ^ key2);
        }
        name = new String(result2).intern();
        // An enum ordinal follows declaration order, so reordering the constants in
        // FastInterceptorClassRegistry.Id changes this id.
        interceptorId = FastInterceptorClassRegistry.Id.WASJAXWSServiceInterceptor.ordinal();
        rule = new JaxWsServiceRule();
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected InstrumentationRule createRule()
    {
        return rule;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

}
