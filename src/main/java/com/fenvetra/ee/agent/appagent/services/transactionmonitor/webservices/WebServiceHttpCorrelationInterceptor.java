/*
 * Describes an outgoing web-service HTTP call and writes a correlation header into it.
 * createExitCall reads the URL, host and port from fixed argument positions of the intercepted
 * method to build an HttpExitCallInfo. captureEntryState appends a header block to a StringBuffer
 * argument, built from the current transaction context or a fixed no-correlation header when there
 * is none. The name, description and message pieces are static strings built at class load by the
 * local decodeStrings. The interceptor id is the ordinal of AxisHTTPCorrelationInterceptor in the
 * registry's Id enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionDefinitionSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.net.URL;

public class WebServiceHttpCorrelationInterceptor extends AbstractHttpInterceptor {

    public static final String description;

    @Override
    protected HttpExitCallInfo createExitCall(Object invokedObject, String className, String methodName, Object[] parameters) {
        int flowCounter = AgentFlags.flowCounter;
        // Expected arguments: index 2 is a URL, 3 a StringBuffer, 4 the host String and 5 an
        // Integer port. Other types throw ClassCastException, and a null port throws
        // NullPointerException on unboxing.
        String host = (String) parameters[4];
        int port = (Integer) parameters[5];

        URL url = (URL) parameters[2];

        // Protocol, path and query come from the URL, while host and port come from separate
        // arguments, so they need not match the URL's own. getQuery returns null when the URL has
        // no query.
        HttpExitCallInfo httpExitCallInfo = new HttpExitCallInfo(url.getProtocol(), host, port, url.getPath(), url.getQuery());
        if (flowCounter != 0) {
            AgentFlags.flowToggle = !AgentFlags.flowToggle;
        }
        return httpExitCallInfo;
    }

    @Override
    protected void captureEntryState(Object invokedObject, String className, String methodName, Object[] parameters, Throwable exception, Object returnValue, TransactionContext5 txContext, int callNumber) {
        int flowCounter = AgentFlags.flowCounter;
        StringBuffer buf = (StringBuffer) parameters[3];
        // Something is always appended, because a missing context falls back to the fixed
        // no-correlation header.
        String header = txContext != null ? TransactionDefinitionSet.buildHeader(txContext, txContext.getRecord()) : TransactionDefinitionSet.getNoCorrelationHeader();
        // The pieces are appended after the buffer's existing content in the order strings[0],
        // strings[2], header, strings[3].
        buf.append(strings[0]).append(strings[2]).append(header).append(strings[3]);

        // The debug level is checked on every call rather than cached.
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + header);
        }
        if (AgentFlags.flowToggle) {
            int i = flowCounter + 1;
            AgentFlags.flowCounter = i;
        }
    }

    private static final String[] strings;
    private static Logger logger;
    private static final String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * The ordinal depends on the order of constants in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes this id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AxisHTTPCorrelationInterceptor.ordinal();

    static {
        description = decodeStrings(toXoredChars(""));

        name = decodeStrings(toXoredChars(""));


        String raw[] = {
                decodeStrings(toXoredChars("")),
                decodeStrings(toXoredChars("")),
                decodeStrings(toXoredChars("")),
                decodeStrings(toXoredChars(""))
        };
        strings = raw;

        logger = Logger.getLogger(decodeStrings(toXoredChars("")));
    }

    /**
     * Only one-character inputs get the 0x7a step, and it is followed by decodeStrings' position-0
     * key 0x46.
     */
    private static char[] toXoredChars(String str) {
        char c[] = str.toCharArray();
        if (c.length == 1) c[0] ^= 0x7a;
        return c;
    }

    // XOR-decodes the characters in place and interns the result.
    private static String decodeStrings(char s[]) {
        int start = 0;
        int N = s.length;
        char c;
        for (int i = start; N > i; i++) {
            c = s[i];
            // Keys by index mod 5 from 0 to 4 are 0x46, 0x2a, 0x54, 0x49 and 0x7a, so index 6 uses
            // 0x2a.
            switch (i % 5) {
                case 2:
                    c ^= 0x54;
                    break;
                case 3:
                    c ^= 0x49;
                    break;
                case 1:
                    c ^= 0x2a;
                    break;
                case 0:
                    c ^= 0x46;
                    break;
                default:
                    c ^= 0x7a;
            }
            s[i] = c;
        }

        String result = new String(s);
        return result.intern();
    }
}
