/*
 * Intercepts a socket listener method and, while the agent identity is in node fallback mode,
 * passes the listening object to AgentIdentity.await. It shares the fallback check on the same
 * AgentIdentity with the bind interceptor. No end callback is requested. The logger name,
 * interceptor name and description are decoded once at class load by toXorChars and then
 * xorToString.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;

public class SelfServiceSocketListenerInterceptor extends AbstractBciInterceptor {
    
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(
            xorToString(toXorChars( "" )));
    
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SelfServiceSocketListenerInterceptor.ordinal();
    private static final String interceptorName = xorToString(toXorChars( "" ));
    private static final String interceptorDescription = xorToString(toXorChars( "" ));

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }
       
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    /**
     * No work is done when the agent has no identity or is not in node fallback mode. In either
     * case the call returns at once with no effect.
     */
    public Object onMethodBeginTracked(final Object callee, final String className,
                               final String methodName, final Object params[], final int stackFrameDepth) {

        AgentIdentity identity = (AgentIdentity)JavaAgent.getInstance().getAgentIdentity();
        if(identity!=null && identity.isNodeFallback()) {
            identity.await(callee);
        }
        
        // The null state is never used, since shouldCallOnMethodEnd returns false.
        return null;
    }

    public void onMethodEndTracked(final Object callee, final Object returnValue, final String className,
                                                       final String methodName, final Object[] params,
                                                       final Throwable exceptionThrown,
                                                       final Object state, final int stackFrameDepth) {
    }    
    
    private static char[] toXorChars(String str) {
    	char[] chars = str.toCharArray();
    	// Only one-character inputs get this pre-XOR with '#'. xorToString then XORs index 0 with
    	// '/', so the character ends up as c ^ '#' ^ '/'.
    	if(chars.length == 1) {
    		chars[0] ^= (int)'#';
    	}
		return chars;
    }

    // Decodes the characters in place with a repeating five-character XOR key.
    private static String xorToString(char[] xchars) {
    	char[] chars = xchars;
    	for(int n=0,l=xchars.length; n<l; n++) {
    		int xor;
    		switch(n%5) {
	    		case 0: xor = '/'; break;
	    		case 1: xor = 'u'; break;
	    		case 2: xor = '>'; break;
	    		case 3: xor = 'J'; break;
	    		default: xor = '#';
    		}
    		// The array is changed in place, so the caller's array holds the decoded characters
    		// afterwards.
    		chars[n] = (char)(chars[n] ^ xor);
    	}
    	return new String(chars).intern();
    }
}
