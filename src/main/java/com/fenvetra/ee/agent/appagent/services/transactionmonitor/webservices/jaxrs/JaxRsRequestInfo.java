/*
 * Collects details of one intercepted JAX-RS call. init stores the target and the argument array,
 * and each getter lazily derives its value by reading fields reflectively from arguments[0],
 * arguments[1] or the target. Each result is kept in a field, so later calls reuse it. A
 * reflection failure is logged and leaves the field null, so the next call tries again. reset
 * clears every field so an instance can be reused, and toString joins all getters into a bracketed
 * summary. Field names, log messages and the logger name come from constants decoded at class
 * initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractInterceptorBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.URI;

public class JaxRsRequestInfo extends AbstractInterceptorBase {
    /**
     * The logger name is decoded inline, because the strings table is declared further down and is
     * not yet initialized at this point.
     */
    protected static final Logger logger = Logger.getLogger(decryptString(toMaskedChars("")));
    /**
     * Passed to invokeMethod both as the parameter types and as the argument values, so it stands
     * for a call with no arguments.
     */
    private static final Class[] EMPTY_CLASSES = new Class[0];

    protected String host;
    protected String port;
    protected String user;
    protected String path;
    protected String className;

    protected String descriptor;
    protected String methodName;
    protected String signature;

    /**
     * Set only by init. arguments[0] is the receiver, and arguments[1] is the object read for the
     * URI, user and path.
     */
    protected Object target;
    protected Object[] arguments;
    protected Object[] invocationResult;


    /**
     * Clears every cached value so the getters derive fresh values for the next request.
     */
    @Override
    public void reset() {
        int counter = AgentFlags.counter;
        host = null;
        port = null;
        user = null;
        path = null;
        className = null;

        descriptor = null;
        methodName = null;
        signature = null;
        target = null;
        arguments = null;
        invocationResult = null;

        if (AgentFlags.toggle) {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    /**
     * Stores only the target and arguments; the context, class name and method name passed in are
     * ignored, and the className field is later derived from the receiver. Returns this instance
     * as the transaction context.
     */
    public TransactionContext2 init(TransactionContext3 trxContext, Object target, String className, String methodName, Object[] arguments) {
        this.arguments = arguments;
        this.target = target;
        return this;
    }

    /**
     * parseUri sets host and port together. If the URI has no host, host stays null and each call
     * parses again.
     */
    public String getHost() {
        if (host == null)
            parseUri();
        return host;
    }

    /**
     * URI.getPort returns -1 when no port is given, so such a URI yields the string "-1" rather
     * than null.
     */
    public String getPort() {
        if (port == null)
            parseUri();

        return port;
    }

    /**
     * Reads a field of arguments[1] and keeps its toString form. A missing or null field leaves
     * user null.
     */
    public String getUserName() {
        if (user == null) {
            Object info = null;
            try {
                info = ReflectionUtil.getFieldValue(arguments[1], strings[10]);
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled())
                    logger.debug(strings[9], e);
            }

            if (info != null)
                user = info.toString();
        }

        return user;
    }

    /**
     * Only an Object[] result is cached. Any other result or a failure leaves the field null, so
     * the next call invokes the target again.
     */
    public Object[] getInvocationResult() {
        if (invocationResult == null) {
            try {
                Object result = invokeTarget();
                if (result instanceof Object[]) {
                    // invocation result
                    invocationResult = (Object[]) result;
                }
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled())
                    logger.debug(strings[0], e);
            }
        }

        return invocationResult;
    }

    /**
     * Invokes a no-argument method declared on the target's superclass.
     *
     * @return the invocation result, or null when there is no target
     * @throws ReflectionException2 if the reflective call fails
     */
    protected Object invokeTarget() throws ReflectionException2 {
        if (target != null) {
            return ReflectionUtil.invokeMethod(
                    target.getClass().getSuperclass(),
                    target, strings[11], EMPTY_CLASSES, EMPTY_CLASSES);
        }
        return null;
    }

    /**
     * The field must hold a non-empty String: an empty or null value raises an unchecked exception
     * that this catch does not handle.
     */
    public String getPath() {
        if (path == null) {
            try {
                final String rawPath = (String) ReflectionUtil.getFieldValue(arguments[1], strings[22]);

                // make sure the path starts with '/'
                if (rawPath.charAt(0) == '/' && AgentFlags.counter == 0)
                    path = rawPath;
                else
                    path = '/' + rawPath;

            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled())
                    logger.debug(strings[23] + arguments[1]);
            }
        }

        return path;
    }


    /**
     * Uses the runtime class of arguments[0], so init must have run with a non-null receiver.
     */
    public String getClassName() {
        if (className == null) {
            className = getReceiver().getClass().getName();
        }

        return className;
    }

    /**
     * Appends a fixed suffix to the string form of a field read from the resolved method object.
     * Returns null when resolveMethod finds nothing.
     */
    public String getDescriptor() {
        if (descriptor == null) {
            try {
                final Object genericMethod = resolveMethod();
                if (genericMethod != null) {
                    Object generalMethodHandle = ReflectionUtil.getFieldValue(genericMethod, strings[5]);
                    descriptor = generalMethodHandle.toString() + strings[4];
                }
            } catch (ReflectionException2 e) {
                logger.debug(strings[6]);
            }
        }

        return descriptor;
    }

    /**
     * Casts the resolved object to java.lang.reflect.Method, then follows a two-step field chain
     * from it to reach the signature string.
     */
    public String getSignature() {
        if (signature == null) {
            try {
                final Object genericMethod = resolveMethod();
                if (genericMethod != null) {
                    Method method = (Method) genericMethod;

                    signature = (String) ReflectionUtil.getFieldChain(method, new String[]{strings[2], strings[1]});
                }
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled())
                    logger.debug(strings[3] + getClassName(), e);
            }
        }
        return signature;
    }

    /**
     * Follows the same two-field chain as getSignature, but starts from the receiver instead of
     * the resolved method.
     */
    public String getMethodName() {
        if (methodName == null) {
            try {
                methodName = (String) ReflectionUtil.getFieldChain(getReceiver(), new String[]{strings[2], strings[1]});
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled())
                    logger.debug(strings[14] + getClassName(), e);
            }
        }

        return methodName;
    }

    /**
     * @return the method object read from the target, or null when it cannot be read
     */
    protected Object resolveMethod() {
        try {
            return ReflectionUtil.getFieldValue(target, strings[8]);
        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled())
                logger.debug(strings[7], e);
            return null;
        }
    }

    /**
     * Subclasses may override this to pick a different receiver; getClassName and getMethodName
     * both go through it.
     */
    protected Object getReceiver() {
        return arguments[0];
    }

    /**
     * Uses the field's value only when it is a java.net.URI; any other value leaves host and port
     * unchanged.
     */
    protected void parseUri() {
        try {
            final Object uriResult = ReflectionUtil.getFieldValue(arguments[1], strings[13]);
            if (uriResult != null && uriResult instanceof URI) {
                final URI uri = (URI) uriResult;
                host = uri.getHost();
                port = Integer.toString(uri.getPort());
            }
        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled())
                logger.debug(strings[12], e);
        }
    }


    /**
     * Writes host:port, path, user, class.descriptor, then method name and signature only when
     * they are non-empty. Every getter caches its result, so the repeated getMethodName and
     * getSignature calls do not read the fields again.
     */
    @Override
    public String toString() {
        int counter = AgentFlags.counter;
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(strings[18]);
        strBuilder.append(strings[17])
                .append(getHost()).append(':')
                .append(getPort()).append('\'');

        strBuilder.append(strings[15])
                .append(getPath()).append('\'');

        strBuilder.append(strings[21])
                .append(getUserName()).append('\'');

        strBuilder.append(strings[20])
                .append(getClassName())
                .append('.')
                .append(getDescriptor()).append('\'');


        if (!StringUtils.isEmpty(getMethodName()))
            strBuilder.append(strings[16])
                    .append(getMethodName()).append('\'');

        if (!StringUtils.isEmpty(getSignature()))
            strBuilder.append(strings[19])
                    .append(getSignature()).append('\'');

        strBuilder.append(']');

        final String result = strBuilder.toString();
        if (counter != 0)
            AgentFlags.toggle = !AgentFlags.toggle;
        return result;
    }

    // first step of decoding the string constants
    private static char[] toMaskedChars(String v) {
        char[] chars = v.toCharArray();

        if(chars.length == 1)
            chars[0] ^= 'x';

        return chars;
    }

    // second step of decoding the string constants: xor with a repeating five-character key
    private static String decryptString(char[] chars) {
        // Changes the given array in place and returns an interned String built from it.
        for(int i = 0, j = chars.length; i < j; i++) {
            char character = chars[i];
            final char mask;
            switch (i%5) {
                case 0:
                    mask = ']';
                    break;
                case 1:
                    mask = 'E';
                    break;
                case 2:
                    mask = 'M';
                    break;
                case 3:
                    mask = 'C';
                    break;
                default:
                    mask = 'x';
            }
            chars[i] = (char) (character ^ mask);
        }

        return new String(chars).intern();
    }

    /**
     * Indices 0 to 23 are used directly by the getters above, so entries must keep their
     * positions.
     */
    private static final String[] strings = {
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars("")),
            decryptString(toMaskedChars(""))
    };
}
