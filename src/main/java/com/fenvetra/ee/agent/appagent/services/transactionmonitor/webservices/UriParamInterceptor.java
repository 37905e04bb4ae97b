/*
 * Exit-call resolver that turns the intercepted method's parameters into a java.net.URI.
 * extractUri first tries to parse the first parameter when it is a String. If that parse fails and
 * AgentFlags.fallbackEnabled is set, or if the first parameter is not a String, it reads a field
 * reflectively from the second parameter and accepts the value only if it is a URI. Every failure
 * path returns null rather than throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * {@link BaseExitCallResolver} subclass that resolves {@link java.net.URI}s
 * from the intercepted method's parameters.
 */

public class UriParamInterceptor extends BaseExitCallResolver {


    /**
     * Index 0 is the reflection error prefix and 1 the parse error suffix; 2 and 4 wrap an
     * unexpected field value; 3 is the field name read from the second parameter; 5 is the default
     * name.
     */
    private static final String[] strings = new String[] {
        decodeString(decodeChars("")), //0
        decodeString(decodeChars("")),	//1	    
        decodeString(decodeChars("")),	//2
        decodeString(decodeChars("")), 	//3
        decodeString(decodeChars("")),	//4    
        decodeString(decodeChars("")),	//5
    };
    

    private static final Logger logger54 = 
    Logger.getLogger(decodeString(decodeChars("")));    

    
	public UriParamInterceptor(MethodExecutionEnvironment methodExeEnv, CallContext cctx) {
		super(methodExeEnv, cctx);
	}
	


	
	/*
	 * Resolves a URI from the first parameter, or reflectively from the second one.
	 */
	public static URI extractUri(MethodExecutionEnvironment methodExeEnv) {

        // A null environment gives null instead of a NullPointerException.
        if (methodExeEnv == null) {
            return null;
        }

        Object[] paramValues = methodExeEnv.getParamValues();
        // Only calls with at least three parameters are examined, though only indexes 0 and 1 are
        // read; two or fewer parameters give null.
        if (paramValues.length > 2) {
            final Object param = paramValues[0];
        
            if (param instanceof String) {
                try {
                    return new URI(( String)param);
                } catch (URISyntaxException ex) {

                    // The message is logged at error level, but only when debug logging is
                    // enabled.
                    if (logger54.isDebugEnabled()) {
                        final String paramAsString = String.valueOf(paramValues[0]);   
                        logger54.error(paramAsString + strings[1]);                                        
                    }

                    // Without the fallback flag, a malformed String ends resolution here; with it,
                    // control falls through to the reflective read of the second parameter.
                    if (!AgentFlags.fallbackEnabled) { 
                        return null;
                    }
                }
            }            
        
        
        
            // This point is also reached directly when the first parameter is not a String, for
            // example when it is null or already a URI object.
            final Object requestContext = paramValues[1];
            
            if (requestContext != null) {
                // read the URI reflectively from the second parameter
                try {
                    Object maybe = ReflectionUtil.getFieldValue(requestContext, strings[3]);
                    // Any non-URI value, including null, is logged at debug level and yields null.
                    if (maybe instanceof URI) {
                        return (URI) maybe;
                    } else {
                        if (logger54.isDebugEnabled()) {
                            logger54.debug(strings[2] + maybe + strings[4]);
                        }
                        return null; 
                    }
                } catch (ReflectionException2 ex) {
                    if (!ex.isSuppressed()) {
                        // The message names the runtime class of the second parameter, which shows
                        // which object lacked the field.
                        logger54.error(strings[0] + requestContext.getClass().getName());
                    }
                    return null;
                }
            }
        }        
        return null;
	}
	
	public boolean isUriResolver() {
		return true;
	}

	
	/**
	 * Used by BaseExitCallResolver as this resolver's fixed name.
	 */
	@Override
	protected String getDefaultName(){		
		return strings[5];		
	}


    /**
     * Works like the other decode helpers, but the single-character mask here is 0x6c.
     */
    private static char[] decodeChars(String data) {
        char[] temp = data.toCharArray();
        if (temp.length == 1) {
            temp[0] = (char) (temp[0] ^ 0x6c);
        }
        return temp;
    }

    private static String decodeString(char[] data) {
        for (int i = 0, l = data.length; i < l; i ++) {
            data[i] = (char) (data[i] ^ keyAt(i % 5));
        }
        return new String(data).intern();
    }

    /**
     * Keys for positions 0 to 3; position 4 gets 108.
     */
    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 53;
            case 1:
                return 33;
            case 2:
                return 72;
            case 3:
                return 106;
            default:
                return 108;
        }
    }
}
