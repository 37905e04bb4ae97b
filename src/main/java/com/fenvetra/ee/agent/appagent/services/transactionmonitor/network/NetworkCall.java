/*
 * Holds one immutable record of a network exchange: its type, both ends and a detail. It is built
 * directly, from a socket, or from two socket addresses, and toString gives the one-line form the
 * dispatcher shows.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One network conversation seen by the agent: a socket read or write (SocketEventRecorder) or the request that
 * started a transaction (a {@link NetworkExitPointSource}), with both ends.
 */
public class NetworkCall {

    private final String type;
    private final String localHost;
    private final int localPort;
    private final String remoteHost;
    private final int remotePort;
    private final String detail;

    public NetworkCall(String type, String localHost, int localPort, String remoteHost, int remotePort, String detail) {
        this.type = type;
        this.localHost = localHost;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.detail = detail;
    }

    /** The connection between two socket addresses (either may be null). */
    public static NetworkCall fromAddresses(String type, InetSocketAddress local, InetSocketAddress remote, String detail) {
        // A null address gives a null host and port 0. getHostString returns the name or literal
        // the address was created with and does no lookup.
        return new NetworkCall(type, local == null ? null : local.getHostString(), local == null ? 0 : local.getPort(),
                remote == null ? null : remote.getHostString(), remote == null ? 0 : remote.getPort(), detail);
    }

    /** The connection of a socket. */
    public static NetworkCall fromSocket(String type, Socket socket, String detail) {
        // Ports come straight from the socket, so an unconnected socket reports remote port 0 and
        // a null remote host, and an unbound one reports local port -1. Hosts are numeric address
        // text.
        return new NetworkCall(type, socket.getLocalAddress() == null ? null : socket.getLocalAddress().getHostAddress(),
                socket.getLocalPort(), socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress(),
                socket.getPort(), detail);
    }

    public String getType() {
        return type;
    }

    public String getLocalHost() {
        return localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        // Type read, local h1:5000, remote h2:80 and detail GET give "read h1:5000 -> h2:80 GET";
        // a null or zero-length detail drops the trailing part.
        return type + " " + localHost + ":" + localPort + " -> " + remoteHost + ":" + remotePort
                + (detail == null || detail.isEmpty() ? "" : " " + detail);
    }
}
