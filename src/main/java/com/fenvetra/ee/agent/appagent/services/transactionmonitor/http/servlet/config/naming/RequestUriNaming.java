/*
 * Names a transaction from its HTTP request. A URL ending in the suffix is used as-is. Otherwise
 * the request's declared name is used when it is non-null, and the URL is the last fallback.
 * Exceptions fall back to the URL, logged only when debug is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import org.apache.log4j.Logger;

import java.util.Map;

public class RequestUriNaming implements NamingScheme
{
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars(""))); 
    private static final String suffix = decodeString(decodeChars(""));

    private static final String[] debugMessages =
    {   // 0..3
    		decodeString(decodeChars("")), 
    		decodeString(decodeChars("")), 
    		decodeString(decodeChars("")), 
    		decodeString(decodeChars(""))
    };
    
    @Override
    public String resolveName(TransactionContext2 transactionData, Map<String, String> options)
    {
        HttpRequestData callContext = (HttpRequestData) transactionData;
        try 
        {
            // This check comes before the declared name, so URLs with this suffix are never
            // renamed. A null URL throws NullPointerException and is handled by the catch.
            if (callContext.getRequestUrl().endsWith(suffix))
            {
                return callContext.getRequestUrl();
            }

            // A non-null declared name takes priority over the URL.
            String declaredName = callContext.getRequestName();
            
            if (declaredName != null) 
            {
            	if (logger.isDebugEnabled())
                {
                    logger.debug(debugMessages[0] + declaredName + debugMessages[2]);
                }
            	
                return declaredName;
            }

            if (logger.isDebugEnabled())
            {
                logger.debug(debugMessages[3] + callContext.getRequestUrl());
            }
            
            return callContext.getRequestUrl();
        } 
        catch (Exception ex) 
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(debugMessages[1] + callContext.getRequestUrl(), ex);
            }
            
            // getRequestUrl is called again here, so if it is what threw, the exception escapes
            // this method.
            return callContext.getRequestUrl();
        }
    }

    // string decoder 
    private static char[] decodeChars(String str) 
    {
        // Only a single-character string is altered, by XOR with a fixed character.
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'N';
        return chars;
    }

    /**
     * XORs each character in place with a key picked by index modulo 5 and returns the interned
     * string.
     */
    private static String decodeString(char[] caesarCiphered) 
    {
        int len = caesarCiphered.length;
        for (int i = 0; i < len; i++) 
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 32; break;
                case 1: key = 16; break;
                case 2: key = 79; break;
                case 3: key = 54; break;
                default: key = 78; break;
            }
            caesarCiphered[i] = (char)(caesarCiphered[i] ^ key);
        }
        return new String(caesarCiphered).intern();
    }
}
