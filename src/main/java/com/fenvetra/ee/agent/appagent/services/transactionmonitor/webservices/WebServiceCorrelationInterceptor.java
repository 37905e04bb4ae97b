/*
 * Intercepts web-service HTTP calls: it describes the outgoing call and puts a correlation header
 * on the request. createExitCall reads a request object from a field of the intercepted object and
 * the URL from that request, then turns the URL into an HttpExitCallInfo through exitCallOf.
 * captureEntryState reads a second object from another field and reflectively calls a two-String
 * setter on it. The arguments are a fixed header name and a value, built from the current
 * transaction when a context is present and the no-correlation value otherwise. shouldCaptureExit
 * always returns true. The interceptor's name, field names, method name and messages are fixed
 * when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitPointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Captures the HTTP request of a web service call and injects the correlation header into it.
 */
public class WebServiceCorrelationInterceptor extends AbstractHttpInterceptor {

    public static final String setHeaderMethod;

    private static final int interceptorId;
    static Logger log;

    private static final String interceptorName;

    public static final String interceptorDescription;

    public static final String requestField;

    public static final String requestClassField;

    public static final String methodField;

    public static final String statusField;

    public static final String urlField;

    /**
     * The parameter signature used to find the two-String setter reflectively in
     * captureEntryState.
     */
    public static final Class[] stringParamTypes;

    private static final String[] messages;

    static {
        messages = new String[6];
        setHeaderMethod = decodeString(decodeChars(""));

        interceptorName = decodeString(decodeChars(""));

        interceptorDescription = decodeString(decodeChars(""));

        requestClassField = decodeString(decodeChars(""));

        methodField = decodeString(decodeChars(""));

        urlField = decodeString(decodeChars(""));

        statusField = decodeString(decodeChars(""));

        requestField = decodeString(decodeChars(""));

        messages[0] = decodeString(decodeChars(""));

        messages[1] = decodeString(decodeChars(""));

        messages[2] = decodeString(decodeChars(""));

        messages[3] = decodeString(decodeChars(""));

        messages[4] = decodeString(decodeChars(""));

        messages[5] = decodeString(decodeChars(""));

        // The id is an enum ordinal, so it follows the declaration order of that enum's constants.
        interceptorId = FastInterceptorClassRegistry.Id.GlueHTTPCorrelationInterceptor.ordinal();
        log = Logger.getLogger(decodeString(decodeChars("")));
        stringParamTypes = new Class[]{
                String.class, String.class
        };
    }


    @Override
    protected HttpExitCallInfo createExitCall(final Object invokedObject, final String invokedClassName, String invokedMethodName,
                                           final Object[] originalArgs) {
        try {

            // Looks the field up on the runtime class of the intercepted object; the three reads
            // below go through the object found there.
            final Object request = ReflectionUtil.getFieldValue(invokedObject.getClass(), invokedObject, requestClassField);

            String verb = (String) ReflectionUtil.getFieldValue(request, methodField);
            // The status field must hold a non-null Integer. Unboxing null throws
            // NullPointerException, which escapes this method because only ReflectionException2 is
            // caught.
            int statusCode = (Integer) (ReflectionUtil.getFieldValue(request, statusField));
            String endpoint = (String) ReflectionUtil.getFieldValue(request, urlField);


            TransactionContext5 txContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();

            // Both paths return exitCallOf(endpoint). The transaction and request-id checks decide
            // only whether the result is also written to the debug log.
            if (txContext != null) {
                final String transactionId = txContext.getRequestId();

                if (transactionId != null) {

                    HttpExitCallInfo callDetails = exitCallOf(endpoint);
                    if (log.isDebugEnabled()) {
                        log.debug(messages[0] + callDetails.toLogString());
                    }

                    return callDetails;
                }

            }

            return exitCallOf(endpoint);


        } catch (ReflectionException2 e) {
            // Suppressed reflection failures are not logged, but they still fall through to the
            // placeholder result.
            if (!e.isSuppressed()) {
                log.warn(messages[1] + invokedObject, e);
            }
            // A reflection failure yields a placeholder built from empty strings and zero rather
            // than null.
            return new HttpExitCallInfo("", "", 0, "", "");
        }

    }


    /**
     * After the watched method returns, sets the correlation header on the captured request.
     */
    @Override
    protected void captureEntryState(final Object invokedObject,
                                  final String invokedClassName, final String invokedMethodName, final Object[] originalArgs,
                                  final Throwable thrownException, final Object returnValue, final TransactionContext5 txContext, final int closeCount) {

        if (log.isDebugEnabled()) {
            log.debug(messages[2] + txContext);
        }

        Object request = invokedObject;
        try {
            // A null invokedObject throws NullPointerException here, which the Throwable catch
            // below turns into a warning, so no header is set.
            Object correlatableRequest = ReflectionUtil.getFieldValue(request.getClass(), request, requestField);

            String correlationValue;

            // A header value is chosen in every case, so the setter is called even outside a
            // transaction.
            if (txContext != null) {

                TransactionRecord boundary = txContext.getRecord();

                correlationValue = TransactionDefinitionSet.buildHeader(txContext, boundary);

            } else {
                correlationValue = TransactionDefinitionSet.getNoCorrelationHeader();
            }

            // The header name comes from messages[5], and the value from the branch above.
            ReflectionUtil.invokeMethod(correlatableRequest, setHeaderMethod, stringParamTypes,
                    new Object[]{messages[5], correlationValue});

            if (log.isDebugEnabled()) {
                log.debug(messages[4] + correlationValue + "");
            }
        } catch (Throwable throwable) {
            log.warn(messages[3] + throwable.getMessage(), throwable);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return interceptorName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * This interceptor should do correlation
     *
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor#shouldCaptureExit(int)
     */
    @Override
    protected boolean shouldCaptureExit(int siteId) {
        return true;
    }

    /** The HTTP call to the request's endpoint URL (scheme, host, port, path, query); null when it is no URL. */
    private static HttpExitCallInfo exitCallOf(String endpoint) {
        try {
            // A null endpoint returns null without parsing. A malformed one raises
            // URISyntaxException, which is logged at debug level and also yields null.
            return endpoint != null ? ExitPointFactory.fromUri(new URI(endpoint)) : null;
        } catch (URISyntaxException e) {
            log.debug(endpoint, e);
            return null;
        }
    }


    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Same in-place XOR as in the other interceptors, here with keys 0x7a, 0x65, 0x02, 0x4f and
     * 0x7f chosen by index mod 5; the result is interned.
     */
    private static String decodeString(char[] param0) {
        int defaultEncOffset = 0;
        int len = param0.length;

        for (int offset = defaultEncOffset; offset < len; offset++) {
            char d2 = param0[offset];
            switch (offset % 5) {
                case 0: {
                    param0[offset] = (char) (d2 ^ 0x7a);
                    break;
                }
                case 1: {
                    param0[offset] = (char) (d2 ^ 0x65);
                    break;
                }
                case 2: {
                    param0[offset] = (char) (d2 ^ 0x2);
                    break;
                }
                case 3: {
                    param0[offset] = (char) (d2 ^ 0x4f);
                    break;
                }
                default: {
                    param0[offset] = (char) (d2 ^ 0x7f);
                }
            }
        }

        return new String(param0).intern();
    }

    /**
     * For a one-char literal this XOR 0x7f is applied before decodeString's 0x7a at index 0,
     * giving a net mask of 0x05.
     */
    private static char[] decodeChars(String param2) {
        char[] data = param2.toCharArray();
        if (data.length == 1) {
            data[0] ^= 0x7f;
        }
        return data;
    }

}
