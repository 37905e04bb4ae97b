/*
 * Names a transaction from an HTTP request header. The header name is the option stored under
 * parameterName, and the name returned is that header's first value. Null is returned when the
 * header is absent or has no values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import org.apache.log4j.Logger;

import java.util.Map;

public class FirstSegmentNaming implements NamingScheme
{
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars(""))); 

    public static final String parameterName = decodeString(decodeChars(""));

    private static final String[] debugMessages =
        { 
    	/*0*/	decodeString(decodeChars("")), 
        /*1*/	decodeString(decodeChars("")), 
        /*2*/	decodeString(decodeChars(""))
        };
    
    @Override
    public String resolveName(TransactionContext2 transactionData, Map<String, String> options)
    {
    	HttpRequestData request = (HttpRequestData) transactionData;
    	// A null options map throws NullPointerException. A missing key gives a null header name,
    	// which is passed on unchanged.
    	String name = options.get(parameterName);
    	
        if (logger.isDebugEnabled())
        {
            logger.debug(debugMessages[1] + name);
        }

        // A null result means the request has no such header.
        String[] values = request.getHeaderValues(name);

        if(values != null){
            if (logger.isDebugEnabled())
            {
                logger.debug(debugMessages[2] + name);
            }

            // An empty values array throws here; the exception is logged at debug level and the
            // method falls through to return null.
            try {
                return values[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                logger.debug(debugMessages[0]+name);
            }
        }
        return null;
    }

    // string decoder 
    private static char[] decodeChars(String str) 
    {
        // Only a one-character string is changed, by XOR with a fixed value.
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x40;
        return chars;
    }

    /**
     * XORs each character in place with one of five keys picked by index modulo 5, then interns
     * the string.
     */
    private static String decodeString(char[] caesarCiphered) 
    {
        int len = caesarCiphered.length;
        for (int i = 0; i < len; i++) 
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 103; break;
                case 1: key = 95; break;
                case 2: key = 45; break;
                case 3: key = 105; break;
                default: key = 64; break;
            }
        	caesarCiphered[i] = (char)(caesarCiphered[i] ^ key);
        }
        return new String(caesarCiphered).intern();
    }
}
