/*
 * Intercepts a rollback on a JDBC Connection and marks the snapshot exit call it records as a
 * rollback. AbstractInterceptor drives each call. This class supplies the connection, which is the
 * intercepted target itself, plus fixed detail text and properties, its registry id, its name and
 * its description. All text values are decoded once in the static block and interned, and the
 * single property array is then shared by every recorded call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class JdbcRollbackInterceptor extends AbstractInterceptor {
	/**
	 * Name of the one snapshot property; it is paired with rollbackPropertyValue in
	 * snapshotProperties.
	 */
	private static final String propertyKey;
	/**
	 * Detail text set on every rollback exit call; being public and static, other classes can read
	 * the same interned value.
	 */
	public static final String rollbackDetail;
	public static final String rollbackPropertyValue;
    private static final String interceptorName;
	private static final String interceptorDescription;
	private static final NameValuePair[] snapshotProperties;
    private static final int interceptorId;

	static {
		char[] chars = ("").toCharArray();
		int length = chars.length;

		for (int index = 0; length > index; ++index) {
			int key;
			switch (index % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 97;
			}
			chars[index] = (char) (chars[index] ^ key);
		}

		propertyKey = (new String(chars)).intern();

		chars = ("").toCharArray();
		length = chars.length;

		for (int index = 0; length > index; ++index) {
			int key;
			switch (index % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 97;
			}
			chars[index] = (char) (chars[index] ^ key);
		}

		rollbackDetail = (new String(chars)).intern();

		chars = ("").toCharArray();
		length = chars.length;

		for (int index = 0; length > index; ++index) {
			int key;
			switch (index % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 97;
			}
			chars[index] = (char) (chars[index] ^ key);
		}

		rollbackPropertyValue = (new String(chars)).intern();

		chars = ("").toCharArray();
		length = chars.length;

		for (int index = 0; length > index; ++index) {
			int key;
			switch (index % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 97;
			}
			chars[index] = (char) (chars[index] ^ key);
		}

		interceptorName = (new String(chars)).intern();

		chars = ("").toCharArray();
		length = chars.length;

		for (int index = 0; length > index; ++index) {
			int key;
			switch (index % 5) {
			case 0:
				key = 71;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 97;
			}
			chars[index] = (char) (chars[index] ^ key);
		}

		interceptorDescription = (new String(chars)).intern();

		// Must come after propertyKey and rollbackPropertyValue are assigned in this block; Java
		// rejects reading a final static by simple name before it is definitely assigned.
		snapshotProperties = new NameValuePair[]{new NameValuePair(propertyKey, rollbackPropertyValue)};
		// The id is the ordinal of the registry enum constant, so reordering that enum changes
		// what getInterceptorId returns.
		interceptorId = FastInterceptorClassRegistry.Id.JDBCConnectionRollbackInteceptor.ordinal();
	}

	@Override
	protected Connection getConnection(Object target, Object[] args, Object result) throws SQLException {
		// Treats the intercepted object as the connection and ignores args and result; a target
		// that is not a Connection throws ClassCastException.
		return (Connection) target;
	}

	@Override
	protected void addSnapshotDetails(TransactionRecord record, Object target, String className, String methodName, Object[] args, Throwable error, Object result, SnapshotExitCall call) {
		// Every call gets the same detail string and the same array instance, so any change to the
		// array's contents would show up on all calls.
		call.setDetailString(rollbackDetail);
		call.setProperties(snapshotProperties);
	}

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
}
