/*
 * Gives HTTP its own correlation header type: the constructor stores HEADER_NAME into the
 * inherited headerName field. Four more name constants are fixed at class initialization through a
 * private XOR routine whose key depends on each character's position.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.util.AgentFlags;

public class HttpCorrelationHeader extends CorrelationHeader
{
    public static final String HEADER_NAME = "";
    public static final String HEADER_TOKEN;
    public static final String HEADER_ATTRIBUTE;
    public static final String HEADER_PARAMETER;
    public static final String HEADER_FIELD;

    /**
     * Runs once when the class initializes, so all four constants hold their final values before
     * any other code in the program can read them.
     */
    static
    {
        HEADER_PARAMETER = decode("");
        HEADER_ATTRIBUTE = decode("");
        HEADER_FIELD = decode("");
        HEADER_TOKEN = decode("");
    }

    public HttpCorrelationHeader()
    {
        super();
        boolean flag = AgentFlags.correlationHeaderFlag;
        headerName = HEADER_NAME;
        if (flag)
        {
            AgentFlags.toggled = !AgentFlags.toggled;
        }
    }

    // XOR-decodes an obfuscated constant with a repeating five-character key
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            // The key cycles 16, 14, 27, 33, 51 by index mod 5; for example, index 7 gives 7 % 5 =
            // 2, so key 27. XOR undoes itself, so applying the same key twice restores a
            // character.
            switch (i % 5)
            {
            case 0:
                key = 16;
                break;

            case 1:
                key = 14;
                break;

            case 2:
                key = 27;
                break;

            case 3:
                key = 33;
                break;

            default:
                key = 51;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        // Interning returns the pooled canonical instance, so equal decoded results share one
        // object.
        return (new String(ac)).intern();
    }
}
