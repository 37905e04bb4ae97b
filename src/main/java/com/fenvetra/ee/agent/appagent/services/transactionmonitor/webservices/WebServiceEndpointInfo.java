/*
 * Resolves two names of a web-service endpoint by walking a chain of reflective calls that starts
 * at a target object. It exposes them as the operation and SOAP action of ReflectiveNameSource.
 * Callers must call setTarget before loadEndpointInfo, and loading consumes the target, clearing
 * it whether the walk succeeds or fails. Until a load succeeds, both getters return defaults taken
 * from the messages table. The four other interface methods always throw
 * UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

public class WebServiceEndpointInfo
        implements ReflectiveNameSource
{
    private static final Logger log;
    public static final String serviceNameKey;
    public static final String classNameKey;
    public static final String portNameKey;
    public static final String targetKey;
    public static final String loaderClassName;
    public static final String holderFieldKey;
    public static final String serviceFieldKey;
    public static final String valueFieldKey;
    private String className;
    private String displayNameValue;
    /**
     * Held only between setTarget and the end of loadEndpointInfo, so no reference to the
     * inspected object outlives a single load.
     */
    private Object target;
    private static final String[] messages;

    static
    {
        String[] arrstring = new String[5];
        arrstring[0] = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        arrstring[1] = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        arrstring[2] = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        arrstring[3] = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        arrstring[4] = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        messages = arrstring;
        log = Logger.getLogger(WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars("")));
    }

    public WebServiceEndpointInfo()
    {
        this.className = messages[0];
        this.displayNameValue = messages[1];
    }

    public void setTarget(Object target)
    {
        this.target = target;
    }

    public void loadEndpointInfo()
    {
        try
        {
            // The chain runs target, then delegate, then an instance obtained with a Class
            // argument, then service. The service yields the display name directly and the class
            // name through two more hops.
            Object delegate = ReflectionUtil.invokeMethod(this.target, targetKey);
            // The class is loaded through the delegate's own class loader so that it resolves in
            // that loader's namespace. A failure here stops the chain before any field changes.
            Class targetClass = this.loadTargetClass(delegate);
            Object target = ReflectionUtil.invokeMethod(delegate, holderFieldKey, ReflectionConstants.CLASS_PARAM, new Object[]{targetClass});
            Object service = ReflectionUtil.invokeMethod(target, serviceFieldKey);
            // Assigned before the remaining calls, so if a later hop throws, displayNameValue is
            // already updated while className keeps its default.
            this.displayNameValue = StringUtils.toStringValue(ReflectionUtil.invokeMethod(service, valueFieldKey));
            Object targetService = ReflectionUtil.invokeMethod(service, serviceNameKey);
            Object targetPort = ReflectionUtil.invokeMethod(targetService, classNameKey);
            this.className = StringUtils.toStringValue(ReflectionUtil.invokeMethod(targetPort, portNameKey));
        }
        catch (Exception e)
        {
            log.warn(messages[4], e);
        }
        finally
        {
            // Runs on both success and failure, so a second loadEndpointInfo without a new
            // setTarget starts from a null target.
            this.target = null;
        }
        if (log.isDebugEnabled())
        {
            log.debug(messages[3] + this.className + messages[2] + this.displayNameValue + "");
        }
    }

    protected Class loadTargetClass(Object delegate)
            throws ClassNotFoundException
    {
        // getClassLoader returns null for classes of the bootstrap loader, which makes this call
        // throw NullPointerException. loadEndpointInfo catches that like any other Exception.
        return delegate.getClass().getClassLoader().loadClass(loaderClassName);
    }

    @Override
    public String getOperation()
    {
        return this.className;
    }

    @Override
    public String getSoapAction()
    {
        return this.displayNameValue;
    }

    /**
     * Only getOperation and getSoapAction are supported by this source.
     */
    @Override
    public String getEndpointUrl()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getWsdlLocation()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getOperationNamespace()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPayload()
    {
        throw new UnsupportedOperationException();
    }

    // Single-character constants carry an extra XOR on their first char.
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            // This is the same key as xorDecode's default case, so a one-char input ends up XORed
            // with 38 ^ 23 = 49.
            chars[0] = (char)(chars[0] ^ 38);
        }
        return chars;
    }

    // Reverses the position-keyed XOR applied to string constants.
    private static String xorDecode(char[] chars)
    {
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
                    key = 23;
                    break;
                }
                case 1:
                {
                    key = 65;
                    break;
                }
                case 2:
                {
                    key = 76;
                    break;
                }
                case 3:
                {
                    key = 12;
                    break;
                }
                default:
                {
                    key = 38;
                }
            }
            buf[pos] = (char)(ch ^ key);
        }
        return new String(result).intern();
    }

    /**
     * Runs after the first static block, in textual order. These public fields are not
     * compile-time constants, so other classes read them at run time, which triggers this class's
     * initialization.
     */
    static
    {
        serviceNameKey = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        classNameKey = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        portNameKey = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        targetKey = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        loaderClassName = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        holderFieldKey = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        serviceFieldKey = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
        valueFieldKey = WebServiceEndpointInfo.xorDecode(WebServiceEndpointInfo.toXorChars(""));
    }
}
