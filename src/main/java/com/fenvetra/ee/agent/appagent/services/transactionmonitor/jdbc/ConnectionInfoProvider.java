/*
 * Driver-specific lookup of a connection's server address, given either as one URL string or split
 * into its parts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;

/**
 * Reads the remote address of a connection from the driver's own connection object, for drivers whose
 * metadata URL does not name the server.
 */
public interface ConnectionInfoProvider {
    String getUrl(Connection connection);

    /** Host and port, or null. */
    String[] getUrlParts(Connection connection);
}
