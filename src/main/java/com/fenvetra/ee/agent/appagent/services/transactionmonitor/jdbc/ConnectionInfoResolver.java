/*
 * Reads a JDBC connection's URL out of a field of the driver's connection object by reflection,
 * and serves it as a ConnectionInfoProvider through one shared static instance. getUrl returns the
 * field's string form. getUrlParts splits that string into at most two pieces. Both return null
 * when the field is null or reflection throws ReflectionException2. Field names and log texts are
 * built once during class initialisation with toXorChars and decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.sql.Connection;

public class ConnectionInfoResolver implements ConnectionInfoProvider {

	private static final Logger log;
	/**
	 * Created once in the static block; getInstance returns this same object to every caller.
	 */
	private static final ConnectionInfoResolver instance;
    /**
     * Filled before the static block runs, because static field initialisers and static blocks
     * execute in source order. Index 1 is the field name getUrl reads, and indexes 0 and 2 prefix
     * debug messages.
     */
    private static final String[] decodedStrings = {decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};

    static {
        log = Logger.getLogger(decodeString(toXorChars("")));
        instance = new ConnectionInfoResolver();
    }

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ConnectionInfoProvider#getUrl(java.sql.Connection)
	 */
	public String getUrl(Connection connection) {
		String url ;
		final String fieldName = decodedStrings[1];
		try {
			// Looks the field up on the connection's concrete class, so the result depends on the
			// driver's implementation class, not on the Connection interface.
			Object value = ReflectionUtil.getFieldValue(connection.getClass(), connection, fieldName);
			if (log.isDebugEnabled()) {
				log.debug(decodedStrings[2] + value);
			}
			if (value != null) {
				url = value.toString();
			} else {
				url = null;
			}
		} catch (ReflectionException2 e) {
			// Reflection failures are not propagated: the caller sees null, and the details appear
			// only at debug level.
			if (log.isDebugEnabled()) {
				log.debug(e.getMessage(),e);
			}
			url = null;
		}

		return url;
	}

	/**
	 * @see ConnectionInfoProvider#getUrlParts(Connection)
	 */
	public String[] getUrlParts(Connection connection) {
		String[] parts ;
		try {
			Object value = ReflectionUtil.getFieldValue(connection.getClass(), connection, "");
			if (value != null) {
				String url = value.toString();
				// A limit of 2 keeps everything after the first separator together in the second
				// element.
				String[] split = url.split("", 2);
				// The split array is returned when it has two elements or when debug logging is
				// off. Only with debug on and any other length is the URL logged and null
				// returned.
				if (split.length == 2 || !log.isDebugEnabled()) {
					parts = split;
				} else {
					log.debug(decodedStrings[0] + url);
					parts = null;
				}
			}else{
				parts = null;
			}
		} catch (ReflectionException2 e) {
			// Suppressed reflection errors skip the debug log but still yield null.
			if (!e.isSuppressed()) {
				if (log.isDebugEnabled()) {
					log.debug(e.getMessage(),e);
				}
			}
			parts = null;
		}

		return parts;
	}

	public static ConnectionInfoResolver getInstance() {
		return instance;
	}

    /**
     * XORs a lone character with 0x52 before decodeString applies its own keys; arrays of any
     * other length pass through unchanged.
     */
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x52);
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5, then interns the result so
     * equal texts share one String. For example, index 7 gives 7 % 5 = 2, so key 7.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 82;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return (new String(chars)).intern();
    }

}
