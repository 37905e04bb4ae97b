/*
 * Handles the interception of JDBC connection acquisition. getConnection treats the intercepted
 * call's return value as the connection, and attachConnection stores it on the RequestContext as a
 * freshly acquired connection. Every snapshot exit call gets the same detail string and a single
 * name-value property. Snapshots are never exempt, and exits are always enabled. All string
 * constants are decoded once, when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interceptor for JDBC connection acquisition.
 */
public class GetConnectionInterceptor extends AbstractInterceptor {
    private static final String PROPERTY_KEY = decodeString("");
    public static final String PROPERTY_VALUE = decodeString("");
    /**
     * Static fields initialize in textual order, so this array must stay below PROPERTY_KEY and
     * PROPERTY_VALUE; declared above them, it would capture nulls.
     */
    private static final NameValuePair[] PROPERTIES = new NameValuePair[] { new NameValuePair(
            PROPERTY_KEY, PROPERTY_VALUE) };
    private static final String name = decodeString("");
    private static final String description = decodeString("");
    /**
     * The id is an enum ordinal, so reordering the registry's Id constants changes the value
     * returned by getInterceptorId.
     */
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCGetConnectionInteceptor.ordinal();
    public static final String CATEGORY = decodeString("");
    public static final String DETAIL_STRING = decodeString("");

    

	@Override
	protected boolean isSnapshotExempt(TransactionRecord aTransactionRecord) {
		return false;
	}
	
    @Override
    protected boolean isExitEnabled(TransactionRecord aCtx) {
        return true;
    }

    @Override
    protected void attachConnection(Connection conn, RequestContext info) {
        // Each acquisition replaces the raw connection and clears the reuse flag.
        info.rawConnection = conn;
        info.reuseConnection = false;
    }

    @Override
	protected Connection getConnection(Object invokingObject,
			Object[] methodArguments, Object returnObject) throws SQLException {
		// A null return value passes through as null; a non-Connection value throws
		// ClassCastException.
		return (Connection) returnObject;
	}

    @Override
    protected void addSnapshotDetails(TransactionRecord trc,
            Object invokingObject, String originatingClass, String originatingMethod, Object[] parameters,
            Throwable throwable, Object returnValue, SnapshotExitCall scall)
    {
        scall.setDetailString(DETAIL_STRING);
        scall.setProperties(PROPERTIES);
    }

    /**
     * Return the interceptor id
     */
    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    /**
     * Return the name of this interceptor
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Return the description of this interceptor
     */
    @Override
    public String getDescription() {
        return description;
    }

    private static String decodeString(String str) {
        char[] workingChars = str.toCharArray();
        int n = workingChars.length;
        for (int i=0; i<n; i++) {
            // The key depends on position mod 5. Positions 0 to 3 use their own case, and position
            // 4 keeps the 0x62 default; for example, i=7 gives e0=2 and key 0x2D.
            int e0 = i % 5;
            int e1 = 0x62;
            switch(e0) {
                case 0: e1 = 0x5C; break;
                case 1: e1 = 0x05; break;
                case 2: e1 = 0x2D; break;
                case 3: e1 = 0x43; break;
            }
            workingChars[i] = (char) (workingChars[i] ^ e1);
        }
        // Interning returns the canonical pooled instance, so equal constants share one object.
        return new String(workingChars).intern();
    }
}
