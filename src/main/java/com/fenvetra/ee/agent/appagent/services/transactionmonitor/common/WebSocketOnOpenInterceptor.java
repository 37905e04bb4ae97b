/*
 * Hooks a WebSocket open call and does all its work before the intercepted method runs. Through
 * reflection it reads a URI from a field of the first argument, then attaches that URI's path to
 * the intercepted object and to a second object read from another field of the same argument. The
 * end hook does nothing, and the begin hook always returns null as its state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.URI;

public class WebSocketOnOpenInterceptor extends AbstractBciInterceptor
{

    private static final String interceptorName = decode("");
    private static final String interceptorDescription = decode("");
    /**
     * Decoded lookup texts. Indexes 0 and 4 are field names read from the first argument, and the
     * others are parts of log messages.
     */
    private static final String[] construct = { decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * The id is this interceptor's ordinal in the registry enum, so it follows that enum's order.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WebSocketOnOpenInterceptor.ordinal();

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Returning true makes the engine supply paramValues to onMethodBeginTracked.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * Static fields initialize in text order, so interceptorName is already decoded when the
     * logger is created here.
     */
    private static final Logger log = Logger.getLogger(interceptorName);

    public Object onMethodBeginTracked(Object objectIntercepted, String className, String methodName, Object[] paramValues, int classMethodHash)
    {
        // Nothing is attached while the agent is disabled.
        if(!AgentStateChecker.isEnabled()) {
            return null;
        }

        try
        {
            // At least two arguments are required, although only the first is read.
            if (paramValues != null && paramValues.length > 1)
            {
                // Only ReflectionException2 is caught below, so a field value that is not a URI
                // raises a ClassCastException out of this method.
                String path = ((URI)ReflectionUtil.getFieldValue(paramValues[0], construct[0])).getPath();
                if(path != null)
                {
                    TrackedObjectHandler.attachPath(objectIntercepted, path);

                    if(log.isDebugEnabled()) {
                        log.debug(construct[3] + objectIntercepted + construct[1] + path);
                    }
                    // The related object read from the second field receives the same path.
                    TrackedObjectHandler.attachPathToRelated(ReflectionUtil.getFieldValue(paramValues[0], construct[4]), path);
                }
            }
        } catch(ReflectionException2 e)
        {
            // Reflection errors marked suppressed are dropped without a log entry.
            if(!e.isSuppressed()) {
                log.warn(construct[2],e);
            }
        }

        return null;
    }



    public void onMethodEndTracked(Object beginState, Object objectIntercepted, String className, String methodName, Object[] paramValues, Throwable thrown, Object retValue, int classMethodHash)
    {
        // No implementation here.  All of our work is done in onMethodBeginTracked
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(String encoded)
    {
        // Works on a copy of the characters and XORs each with a key chosen by its index modulo 5.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
