/*
 * Immutable address and credentials of the controller. defaults() reads the two system properties
 * on each call and leaves SSL off, with no account, access key or key store.
 */
package com.fenvetra.ee.agent.resolver;

import java.net.InetAddress;

/**
 * Where the controller is and how to reach it. The agent's own settings that name it are hidden, so their defaults
 * apply: the controller on this machine's loopback address, on the controller's default port, without SSL. The system
 * properties fenvetra.controller.host and fenvetra.controller.port point the agent at another host or port (the
 * stand-in controller of a test, for instance).
 */
public class ControllerInfo {

    public static final int DEFAULT_PORT = 8090;
    public static final String HOST_PROPERTY = "fenvetra.controller.host";
    public static final String PORT_PROPERTY = "fenvetra.controller.port";

    private final String host;
    private final int port;
    private final boolean sslEnabled;
    private final String account;
    private final String accountAccessKey;
    private final String keyStoreFileName;

    public ControllerInfo(String host, int port, boolean sslEnabled, String account, String accountAccessKey,
                          String keyStoreFileName) {
        this.host = host;
        this.port = port;
        this.sslEnabled = sslEnabled;
        this.account = account;
        this.accountAccessKey = accountAccessKey;
        this.keyStoreFileName = keyStoreFileName;
    }

    public static ControllerInfo defaults() {
        // Without the property, the host is the loopback address as text, such as 127.0.0.1.
        String host = System.getProperty(HOST_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress());
        // Integer.getInteger falls back to 8090 both when the property is missing and when it is
        // not a whole number: "9090" gives 9090, "abc" gives 8090.
        int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        return new ControllerInfo(host, port, false, null, null, null);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountAccessKey() {
        return accountAccessKey;
    }

    public String getKeyStoreFileName() {
        return keyStoreFileName;
    }

    public boolean isKeyStoreConfigured() {
        // An empty file name counts as not configured, the same as null.
        return keyStoreFileName != null && keyStoreFileName.length() > 0;
    }

    @Override
    public String toString() {
        return (sslEnabled ? "https://" : "http://") + host + ':' + port;
    }
}
