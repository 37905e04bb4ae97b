/*
 * Starts or joins a servlet transaction for the current thread when an instrumented dispatch
 * method is entered, and ends it on exit. onMethodBeginTracked reuses the thread's caller trace
 * entry when one exists, or otherwise creates a new servlet transaction context from the first two
 * call arguments. Either way it then attaches per-thread HttpRequestData to that entry and reads
 * one request attribute. It returns a Byte of 1 only when it created the context.
 * onMethodEndTracked calls onTransactionEnd(true) when the value it tests equals that marker.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

public class DispatcherServletInterceptor extends AbstractBciInterceptor {

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    /**
     * The ordinal of this interceptor's constant in the registry enum, fixed at class load and
     * returned unchanged by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.DispatcherServletInterceptor.ordinal();
    private static final String name = xorDecode(toXorChars(""));
    private static final String description = xorDecode(toXorChars(""));
    /**
     * Strings built once at class load. Index 0 is the request attribute name read in
     * onMethodBeginTracked, and indexes 1 to 7 are debug message prefixes.
     */
    private static final String[] stringTable = new String[8];
    static {
        stringTable[0] = xorDecode(toXorChars(""));
        stringTable[1] = xorDecode(toXorChars(""));
        stringTable[2] = xorDecode(toXorChars(""));
        stringTable[3] = xorDecode(toXorChars(""));
        stringTable[4] = xorDecode(toXorChars(""));
        stringTable[5] = xorDecode(toXorChars(""));
        stringTable[6] = xorDecode(toXorChars(""));
        stringTable[7] = xorDecode(toXorChars(""));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Needs args to hold at least two elements whenever invokedObject is non-null, because args[0]
     * and args[1] are read without a length check.
     */
    public Object onMethodBeginTracked(Object invokedObject, String invokedMethodName, String invokedClassName, Object[] args, int bciSiteId) {
        // a returned value of 1 marks that this call started the transaction
        Byte originator = null;

        // With no invoked object, nothing is read or changed and null is returned, so no
        // transaction is started.
        if (invokedObject == null) {
            return originator;
        }

        TransactionContext3 tracerContext = TransactionMonitorService3.getTransactionMonitor().getThreadContext();
        // A null caller trace entry means no transaction is active on this thread yet, so this
        // call becomes the origin.
        TransactionContext4 context = tracerContext.getCallerTraceEntry();
        boolean isOrigin = false;

        if (context == null) {
            if (logger.isDebugEnabled())
                logger.debug(stringTable[6] + context);
            // If the monitor declines to create a context, null is returned and request data is
            // not attached.
            context = TransactionMonitorService3.getTransactionMonitor().createTransactionContext(args[0], args[1], TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET);
            if (context == null) {
                return null;
            }
            // Only this branch sets the marker, so nested dispatches that join an existing entry
            // return null and leave ending the transaction to the call that began it.
            originator = (byte) 1;
            isOrigin = true;
        } else {
            if (logger.isDebugEnabled())
                logger.debug(stringTable[5] + context + stringTable[3]);
            // The first joining call fills in the request and response objects. An entry that
            // already holds a request keeps it, so later dispatches do not overwrite it.
            if (context.getRequestObject() == null) {
                context.setRequestObject(args[0]);
                context.setResponseObject(args[1]);
            }
        }

        // getOrCreate hands back the thread's existing HttpRequestData when there is one, and
        // attach rebinds it to this request, target and method.
        HttpRequestData params = tracerContext.getOrCreate(HttpRequestData.class);
        params.attach(args[0], invokedObject, invokedMethodName);
        context.setHttpRequest(params);

        String singularityHeader = params.getAttributeValue(stringTable[0]);
        if (logger.isDebugEnabled())
            logger.debug(stringTable[1] + singularityHeader);
        // Only the originating call looks up the header value, and only when it is non-empty. A
        // registry hit is logged and changes nothing else.
        if (isOrigin) {
            if (!StringUtils.isEmpty(singularityHeader)) {
                if (TransactionMonitorService3.getTransactionMonitor().getNameRegistry().lookup(singularityHeader) != null) {
                    logger.debug(stringTable[2]);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[4] + MethodExecutionEnvironment.toString(invokedObject, invokedMethodName, invokedClassName, args) + "");
        }
        return originator;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValueOrNull, String invokedMethodName, String invokedClassName, Object[] args, Throwable e, Object state, int bciSiteId) {
        // A null invoked object returns before any logging or transaction end.
        if (invokedObject == null) {
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug(stringTable[7] + invokedObject);
        if (invokedObject != null && ((Byte) invokedObject) == (byte) 1) {
            TransactionMonitorService3.getTransactionMonitor().onTransactionEnd(true);
        }
    }


    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A one-character input gets an extra XOR with 0x59 before xorDecode runs. Longer inputs pass
     * through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x59;
        }
        return chars;
    }

    // XORs each char with a key repeating every five positions
    private static String xorDecode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends only on index mod 5. For example, index 7 gives 7 % 5 = 2 and so key
            // 96.
            switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
