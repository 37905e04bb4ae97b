/*
 * Tags the JDBC connection behind an intercepted statement with the current transaction and adds
 * the connection's URL to the properties the base StatementInterceptor reports. onMethodEndTracked
 * tags the connection before handing off to the superclass, and getProperties appends a URL pair
 * to the superclass's array. In both, a SQLException from getConnection is logged, and the
 * superclass result or call still goes ahead. Names and log texts are built in static initializers
 * through decodeChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.apache.log4j.Logger;

import java.sql.SQLException;

public class DbCamStatementInterceptor extends StatementInterceptor {

    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger logger;
    private static final String[] strings;

    static {
        String[] strs1 = new String[2];

        interceptorName = decodeString(decodeChars(""));
        interceptorDescription = decodeString(decodeChars(""));
        strs1[0] = decodeString(decodeChars(""));
        strs1[1] = decodeString(decodeChars(""));
        strings = strs1;
    }

    /**
     * This is an enum ordinal, so it changes if constants are reordered in
     * FastInterceptorClassRegistry.Id.
     */
    public static final int interceptorId = FastInterceptorClassRegistry.Id.DBCamIntegrationStatementInterceptor.ordinal();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public void onMethodEndTracked(Object object, Object statement, String methodName, String parameters, Object[] args, Throwable t, Object returnValue, int invocationId) {
        // The toggle state is captured before any work, and at the end it is set to the negation
        // of this captured value, not of whatever it holds then.
        final boolean z = AgentFlags.toggleState;
        TransactionContext5 transactionContext = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transactionContext != null) {
            try {
                // Tagging runs only while a transaction is current, and it runs before the
                // superclass sees the method end.
                JdbcConnectionTagger.tagConnection(getConnection(statement, null, null), transactionContext);
            } catch (SQLException e) {
                logger.error(strings[0], e);
            }
        }
        // This runs even when tagging failed, because the SQLException is caught above.
        super.onMethodEndTracked(object, statement, methodName, parameters, args, t, returnValue, invocationId);
        if (AgentFlags.toggleEnabled) {
            AgentFlags.toggleState = !z;
        }
    }

    @Override
    protected NameValuePair[] getProperties(Object object, String methodName, String parameters, Object[] args, Throwable t, Object returnValue) {
        NameValuePair[] properties = super.getProperties(object, methodName, parameters, args, t, returnValue);
        try {
            // If getConnection fails, the superclass properties are returned unchanged.
            return JdbcConnectionTagger.appendUrlPair(properties, getConnection(object, null, null));
        } catch (SQLException e) {
            logger.error(strings[1], e);
            return properties;
        }
    }

    /**
     * Only a one-character input is XORed here, with 109, and longer inputs pass through
     * untouched. decodeString then applies its own key on top.
     */
    private static char[] decodeChars(String str) {
        char[] buf = str.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 109;
        }
        return buf;
    }

    /**
     * Works in place on the buffer. Position i uses key i % 5, so index 7 gives 7 % 5 = 2 and is
     * XORed with 118. The result is interned.
     */
    private static String decodeString(char[] buf) {
        for (int i = 0; i < buf.length; ++i) {
            buf[i] ^= i % 5 == 0 ? 70 : i % 5 == 1 ? 102 : i % 5 == 2 ? 118 : i % 5 == 3 ? 101 : 109;
        }
        return new String(buf).intern();
    }

    static {
        // This second static block runs after the first in textual order.
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }
}
