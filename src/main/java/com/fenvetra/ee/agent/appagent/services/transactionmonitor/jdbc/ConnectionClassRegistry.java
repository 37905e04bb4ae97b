/*
 * Keeps a process-wide set of JDBC Connection classes as the keys of a concurrent map that
 * compares keys by identity, with one shared marker object as every value. register adds a class
 * only when it is absent, logs it and then asks TransactionSnapshotManager to refresh;
 * isRegistered and containsRegisteredClass answer membership, and clear empties the set. The
 * static initializer builds the message strings before it creates the default logger, which
 * setLogger can later replace.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ConfigLogListener;
import com.fenvetra.ee.agent.util.reflect.ReflectionHook;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.concurrent.ConcurrentMap;

@SuppressWarnings("unchecked")
public class ConnectionClassRegistry implements ReflectionHook {
	private static AgentLogger logger;

	public static void setLogger(AgentLogger l) {
		logger = l;
	}

	/**
	 * The single shared instance; the map and marker are static, so every caller works on the same
	 * set.
	 */
	private static ConnectionClassRegistry instance = new ConnectionClassRegistry();
	/**
	 * One value object is shared by all entries because only key presence matters.
	 */
	private static Object marker = new Object();
	private static ConcurrentMap<Class<? extends Connection>, Object> registry = new ConcurrentReferenceHashMap<Class<? extends Connection>, Object>(
			ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

	public static ConnectionClassRegistry getInstance() {
		return instance;
	}

	public void clear() {
		registry.clear();
	}

	public void register(Class<? extends Connection> klass) {
		// putIfAbsent keeps the map from holding a class twice.
		if (!registry.containsKey(klass)) {
			registry.putIfAbsent(klass, marker);
			// log this on info for debugging
			logger.info(messages[0] + klass + "");
			// The refresh runs only after a new class has been added.
			TransactionSnapshotManager.getInstance().refresh();
		}
	}

	public boolean isRegistered(Class<? extends Connection> klass) {
		return containsRegisteredClass(klass);
	}

	public boolean containsRegisteredClass(Class klass) {
		// The registry compares keys by identity, which suffices since each Class
		// object is unique.
		return registry.containsKey(klass);
	}

	private static final String messages[];

	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0, length = chars.length; i < length; i++) {
				switch (i % 5) {
				case 0:
					chars[i] ^= 33;
					break;
				case 1:
					chars[i] ^= 102;
					break;
				case 2:
					chars[i] ^= 65;
					break;
				case 3:
					chars[i] ^= 109;
					break;
				default:
					chars[i] ^= 4;
				}
			}
			decoded[n] = new String(chars).intern();
		}
		messages = decoded;
		// messages must already be assigned here, because the logger name is read from
		// messages[1].
		logger = new ConfigLogListener(Logger.getLogger(messages[1]));
	}

} // end of ConnectionClassRegistry
