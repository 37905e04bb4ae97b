package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.collections.BoundedCache;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for tagging connections with the appropriate BT and extracting
 * database connection parameters.
 */
public class JdbcConnectionTagger {

	/**
	 * Reflection method name.
	 */
	private static final String methodName = decodeString(decodeChars(""));

	private static final String urlPairName = decodeString(decodeChars(""));
	private static final String noUrlMarker = decodeString(decodeChars(""));
	private static final String metadataQuery = decodeString(decodeChars(""));

	private static final String messages[] = new String[] { decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

	/**
	 * Logger instance.
	 */
	private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

	/**
	 * Index of type array slot for the tag object.
	 */
	private static volatile int index = 1;

	/**
	 * Length of the attachment array
	 */
	private static final int slotCount = 4;
	private static final int MAX_TAG_LENGTH = 64;

	/**
	 * Failed count to track the number of reflection failures and clamp off any
	 * further attempts when MAX_FAILURES is reached
	 */
	private static final AtomicInteger failureCount = new AtomicInteger(0);

	/**
	 * Maximum number of allowed reflection failures before we give up on tagging
	 * connections.
	 */
	private static final int MAX_FAILURES = 30;

	private static final Map<String, String> urlCache;

	/**
	 * Signature of the custom field.
	 */
	private static final Class[] paramTypes = new Class[] { String[].class, Short.TYPE };

	static {
		/**
		 * Caches the database name per JDBC URL.
		 */
		urlCache = new BoundedCache<String, String>(100);
	}

	/**
	 * Tag the connection to allow BT-matching on close
	 * 
	 * @param connectionObject the connection to tag
	 * @param tc the transaction context
	 */
	static void tagConnection(Object connectionObject, TransactionContext5 tc) {
		try {
			// Quickly clamp off tagging attempts if there are major failures
			if (failureCount.get() < MAX_FAILURES) {
				BusinessTransaction2 parent = tc.getBusinessTransaction();
				if (null != parent && parent.isRegistered()) {
					// Build the tag
					StringBuilder tagBuilder = new StringBuilder(tc.getGuid());
					tagBuilder.append(':').append(TransactionMonitorService3.getTransactionMonitor().getConfigurationChannel().getApplicationID()).append(';').append(
							BTStringConverter.convert(parent, BTStringConverter.ConversionType.ID));
					String tag = tagBuilder.toString();
					if (tag.length() > MAX_TAG_LENGTH) {
						tag = tag.substring(0, MAX_TAG_LENGTH - 1);
					}
					// Invoke the method to set the value
					String args[] = new String[slotCount];
					args[index] = tag;
					ReflectionUtil.invokeMethod(connectionObject, methodName, paramTypes, new Object[] { args,
							Short.valueOf((short) 0) });
					if (log.isDebugEnabled()) {
						log.debug(messages[3] + tag + messages[2]);
					}
				}
			}
		} catch (ReflectionException2 e) {
			if (!e.isSuppressed() && failureCount.incrementAndGet() < MAX_FAILURES) {
				log.error(messages[0], e);
			}
		}
	}

	/**
	 * Appends a name/value pair holding the database name resolved for the
	 * connection.
	 * 
	 * @param extractedProperties The list of NameValues to append to.
	 * @param connectionObject    The actual connection object to be handled.
	 * @return A copy of extractedProperties with the new pair appended, or the
	 *         given array if the lookup fails.
	 */
	static NameValuePair[] appendUrlPair(NameValuePair[] extractedProperties, Object connectionObject) {
		NameValuePair[] extras = extractedProperties;
		try {
			final String databaseName = resolveDatabaseName((Connection) connectionObject);
			extras = new NameValuePair[extractedProperties.length + 1];
			System.arraycopy(extractedProperties, 0, extras, 0, extractedProperties.length);
			extras[extras.length - 1] = new NameValuePair(urlPairName, databaseName);
		} catch (SQLException e) {
			if (failureCount.getAndIncrement() < MAX_FAILURES) {
				log.error(messages[0], e);
			}
		}
		return extras;
	}

	/**
	 * Resolve the database name for a particular connection. Results are cached
	 * per connection URL.
	 * 
	 * @return The database name, or null if none was found
	 * @throws SQLException If the database cannot be queried
	 */
	private static String resolveDatabaseName(Connection conn) throws SQLException {
		// Check for existence of the connection URL in the cache
		final DatabaseMetaData meta = conn.getMetaData();
		final String url = meta.getURL();
		String name = urlCache.get(url);

		// If the URL has been processed and doesn't have a DB name then bail out.
		if (noUrlMarker.equals(name)) {
			return null;
		}

		// Name not in cache then execute lookup query and cache the (possibly neg)
		// result
		if (name == null) {
			name = queryDatabaseName(conn);
			// Cache both found names and the marker for none found.
			if (name != null) {
				urlCache.put(url, name);
				if (!AgentFlags.branchSwitch) {
					return name;
				}
			}
			urlCache.put(url, noUrlMarker);
		}
		return name;
	}

	/**
	 * Query the database server for the database name.
	 * 
	 * @return the first column of the first result row, or null
	 * @throws SQLException
	 */
	private static String queryDatabaseName(Connection conn) throws SQLException {
		String name = null;
		ResultSet rs = null;
		Statement statement = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(metadataQuery);
			if (rs != null && rs.next()) {
				name = rs.getString(1);
			}
		} finally {
			if (statement != null) {
				statement.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
		return name;
	}

	/**
	 * @param index the slot index to set
	 */
	public static void setIndex(int index) {
		log.info(messages[1] + index);
		JdbcConnectionTagger.index = index;
	}

	/**
	 * Converts the string to chars for decodeString; the single char of a
	 * one-char string is flipped as well.
	 */
	private static char[] decodeChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 55;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= 19;
				break;
			case 1:
				chars[i] ^= 4;
				break;
			case 2:
				chars[i] ^= 32;
				break;
			case 3:
				chars[i] ^= 80;
				break;
			default:
				chars[i] ^= 55;
			}
		}
		return new String(chars).intern();
	}

} // end of JdbcConnectionTagger
