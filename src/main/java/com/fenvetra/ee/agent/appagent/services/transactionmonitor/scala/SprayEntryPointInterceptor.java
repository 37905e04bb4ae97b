/*
 * Turns intercepted request-handling calls into HTTP-style transaction entry points by reusing the
 * servlet interceptor flow. matchesInterceptedCall pulls the request object out of the call's
 * parameters and accepts the call only when a reflectively read field of it is non-empty.
 * createEntryPoint delegates to createTransaction, which takes the HttpRequestContext held by the
 * transaction context and attaches the request to it. bindEntryPoint then stores the request URL
 * in the current transaction's properties under metricKey. Entry-point detection is handled by a
 * ServletEntryPointDetector built on the same monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class SprayEntryPointInterceptor extends ServletInterceptor
{
    private final TransactionMonitor monitor = TransactionMonitorService3.getTransactionMonitor();
    /**
     * Built from the monitor field, which works because instance initializers run in textual order
     * and monitor is set first.
     */
    private final ServletEntryPointDetector servletHandler = new ServletEntryPointDetector(monitor);

    private static final String metricKey = decodeString(prepareChars(""));
    private static final String name = decodeString(prepareChars(""));
    private static final String description = decodeString(prepareChars(""));
    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SprayEntryPointInterceptor.ordinal();

    @Override
    public TransactionContext2 createEntryPoint(TransactionContext3 t, Object caller, String className, String methodMatch, Object[] params, boolean testTrigger, int methId) {
        // testTrigger is dropped, so every entry point is created the same way.
        return createTransaction(t, caller, className, methodMatch, params, methId);
    }

    @Override
    protected TransactionContext2 createTransaction(TransactionContext3 t, Object caller, String className, String methodMatch, Object[] params, int methId)
    {
        // The cast throws ClassCastException if the context returned for this class is of another
        // type.
        HttpRequestContext ctx = (HttpRequestContext) t.getContext(HttpRequestContext.class);
        // The request is read from params again rather than carried over from
        // matchesInterceptedCall. The caller goes in as the ignored extra argument and the class
        // name as the display name.
        ctx.attach(TransactionReflector.readArgField(logger, params), caller, className);
        return ctx;
    }

    @Override
    protected boolean matchesInterceptedCall(Object caller, String className, String method, Object[] params)
    {
        Object request = TransactionReflector.readArgField(logger, params);
        // An empty value rejects the call, so such requests never become entry points.
        return ! StringUtils.isEmpty(TransactionReflector.readFieldMatch(logger, request));
    }

    @Override
    protected void bindEntryPoint(TransactionContext3 t, String status, TransactionContext2 ctx)
    {
        HttpRequestContext httpCtx = (HttpRequestContext)ctx;
        // getCurrentTransaction is dereferenced without a check, so this must run only while a
        // transaction is active. The URL comes from HttpRequestContext's cached read.
        monitor.getCurrentTransaction().getProperties().put(metricKey, httpCtx.getRequestUrl());
    }

    @Override
    protected InterceptorHandler getInterceptorHandler()
    {
        return servletHandler;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    private static char[] prepareChars(String source)
    {
        char[] chars = source.toCharArray();
        // Only a single-character input is XORed with 'n', in place.
        if (chars.length == 1)
            chars[0] = ((char)(chars[0] ^ 'n'));
        return chars;
    }

    // XOR-decodes a string constant with a five-character key
    private static String decodeString(char[] chars)
    {
        for (int remaining = chars.length; remaining > 0; remaining--) {
            int i = remaining - 1;
            char current = chars[i];

            int keyIndex = i % 5; int key;
            // The switch spells out a five-char key by position. For example, index 6 gives
            // keyIndex 1 and key '<', and index 4 falls through to the default 'n'.
            switch (keyIndex) {
                case 0:
                    key = 'J';
                    break;
                case 1:
                    key = '<';
                    break;
                case 2:
                    key = '1';
                    break;
                case 3:
                    key = 'e';
                    break;
                default:
                    key = 'n';
            }

            chars[i] = ((char)(current ^ key));
        }
        // The array is decoded in place and the resulting string is interned.
        return new String(chars).intern(); } }
