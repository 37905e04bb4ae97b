/*
 * Registers two named exit-call points with the snapshot manager, one classed as a database
 * connection call and one as a JDBC data source call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.controller.api.constants.CallType;

public class ExitPointRegistrar implements ConfigListener {

	private static final String[] strings = new String[2];

	static {
		strings[0] = decode("");
		strings[1] = decode("");

	}
	private SnapshotManager registry;
	
	/**
	 * Keeps the manager given here for registerExitPoints, so it must not be null by the time that
	 * method runs.
	 */
	public ExitPointRegistrar(SnapshotManager registry) {
		this.registry = registry;
	}

	/**
	 * Each call pairs one stored name with its CallType. Swapping strings[0] and strings[1] would
	 * file the points under the wrong call type.
	 */
	public void registerExitPoints() {
		String jdbcConnectionPoint = strings[1];
		registry.registerNamedExitCall(jdbcConnectionPoint, CallType.DB_CONNECTION);
		String jdbcDataSourcePoint = strings[0];
		registry.registerNamedExitCall(jdbcDataSourcePoint, CallType.JDBC_DATASOURCE);
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 86;
				break;
			case 2:
				key = 45;
				break;
			case 3:
				key = 21;
				break;
			default:
				key = 89;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
