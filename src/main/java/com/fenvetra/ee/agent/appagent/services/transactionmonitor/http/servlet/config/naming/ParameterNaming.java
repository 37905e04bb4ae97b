/*
 * Names a transaction after an HTTP request parameter. The option stored under parameterName gives
 * the wanted parameter name. The request's parameters are scanned in the order getParameters
 * returns them, and the value of the first one whose name is exactly equal is returned. Null is
 * returned when no parameter matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetail;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.Map;

public class ParameterNaming implements NamingScheme
{
	private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    public static final String parameterName = decodeString(decodeChars(""));

    private static final String[] debugMessages =
    { 
    	decodeString(decodeChars("")), 
    	decodeString(decodeChars("")), 
    	decodeString(decodeChars("")) 
    };
    
    @Override
    public String resolveName(TransactionContext2 transactionData, Map<String, String> options)
    {
    	int counter = AgentFlags.flagCounter;
    	
    	HttpRequestData request = (HttpRequestData) transactionData;
    	// A null options map throws NullPointerException. A missing key leaves name null, which
    	// equals never matches, so the method returns null.
    	String name = options.get(parameterName);
    	
        if (logger.isDebugEnabled())
        {
            logger.debug(debugMessages[0] + name);
        }

        // The method assumes getParameters returns a non-null collection.
        for (RequestDetail param : request.getParameters()) 
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(debugMessages[1] + param.getName());
            }
            // The comparison is case-sensitive, and it calls equals on the parameter's name, so
            // that name must not be null.
            if(param.getName().equals(name))
            {
            	return param.getValue();
            }
            
            if (counter != 0)
            {
            	AgentFlags.flagState = !AgentFlags.flagState;
            	break;
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(debugMessages[2]);
        }
        // Reached when the loop ends without a matching parameter name.
        return null;
    }

    
    // string decoder 
    private static char[] decodeChars(String str) 
    {
        // Changes only a one-character string, by XOR with a fixed value.
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x5d;
        return chars;
    }

    /**
     * XORs each character in place with one of five keys selected by index modulo 5 and interns
     * the result.
     */
    private static String decodeString(char[] caesarCiphered) 
    {
        int len = caesarCiphered.length;
        for (int i = 0; i < len; i++) 
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 86; break;
                case 1: key = 74; break;
                case 2: key = 43; break;
                case 3: key = 94; break;
                default: key = 93; break;
            }
        	caesarCiphered[i] = (char)(caesarCiphered[i] ^ key);
        }
        return new String(caesarCiphered).intern();
    }
}
