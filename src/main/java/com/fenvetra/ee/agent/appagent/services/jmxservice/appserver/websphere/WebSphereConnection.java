/*
 * Holds the connection settings exactly as given, all as strings, with no checks.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * Where the WebSphere admin client connects: host, port and connector type, with the user and password when the
 * server asks for them.
 */
public class WebSphereConnection {

    private final String host;
    private final String port;
    private final String connectorType;
    private final String user;
    private final String password;

    public WebSphereConnection(String host, String port, String connectorType, String user, String password) {
        this.host = host;
        this.port = port;
        this.connectorType = connectorType;
        this.user = user;
        this.password = password;
    }

    public String toString() {
        return connectorType + "://" + host + ':' + port + (user == null ? "" : " as " + user)
                + (password == null ? "" : " with a password");
    }
}
