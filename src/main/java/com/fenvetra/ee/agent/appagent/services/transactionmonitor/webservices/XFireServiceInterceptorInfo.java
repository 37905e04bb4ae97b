/*
 * Describes the XFire service entry point to WebServiceEntryPoint. Its interceptor id is the
 * ordinal of XFireServiceInterceptor in the fast registry. createRule returns the one
 * XFireInterceptorDelegate held in a static field, and the name and description are constants
 * decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Identifying information for the XFire service interceptor.
 */
public class XFireServiceInterceptorInfo extends WebServiceEntryPoint {
    private static final int interceptorId = FastInterceptorClassRegistry.Id.XFireServiceInterceptor.ordinal();
    /**
     * Being static, this delegate is created once per class load and returned to every instance on
     * every createRule call.
     */
    private static XFireInterceptorDelegate interceptor = new XFireInterceptorDelegate();
    private static final String name = decode("");
    private static final String description = decode("");

    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    protected InstrumentationRule createRule()
    {
        return interceptor;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String str)
    {
        // Each character is XORed with one of five keys picked by its index modulo 5, with no
        // special case for one-character strings, and the result is interned.
        char cArr[] = str.toCharArray();

        for (int j = 0; j < cArr.length; j++)
        {
            int key;
            switch (j % 5)
            {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 49;
                    break;
            }
            cArr[j] ^= key;
        }

        String s = new String(cArr);
        return s.intern();
    }

}
