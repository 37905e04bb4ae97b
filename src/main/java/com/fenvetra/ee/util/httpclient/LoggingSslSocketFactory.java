/*
 * Supplies sockets to Apache HttpClient and turns plain connections into TLS ones built from a
 * given SSLContext with host name checking. connectSocket drives the sequence: take or create a
 * socket, optionally bind it, connect, then either handshake an existing TLS socket or layer TLS
 * over the plain one with createLayeredSocket. Every socket made here gets a fixed sixty-second
 * read timeout.
 */
package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.agent.util.ConfigLogListener;
import org.apache.log4j.Logger;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import com.fenvetra.ee.util.logging.AgentLogger;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class LoggingSslSocketFactory implements
		LayeredConnectionSocketFactory {

	private AgentLogger log;
	private SSLContext sslContext;
	/**
	 * Used as the read timeout (SO_TIMEOUT) in milliseconds, not as the connect timeout, which the
	 * caller passes to connectSocket.
	 */
	private final static int connectTimeoutMs = 60000;
	private static final String debugPrefix;

	public LoggingSslSocketFactory(AgentLogger log, SSLContext ctx) {
		// Falls back to a logger built on the log4j logger for this class when no logger is given;
		// a null context is stored as is and only fails later, in createLayeredSocket.
		this.log = new ConfigLogListener(Logger.getLogger(LoggingSslSocketFactory.class.getName()));
		this.sslContext = null;
		if (log != null) {
			this.log = log;
		}
		this.sslContext = ctx;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj != null && obj.getClass().equals(LoggingSslSocketFactory.class));
	}

	@Override
	public int hashCode() {
		return LoggingSslSocketFactory.class.hashCode();
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.socket.LayeredConnectionSocketFactory#createLayeredSocket(java.net.Socket, java.lang.String, int, org.apache.http.protocol.HttpContext)
	 */
	public java.net.Socket createLayeredSocket(Socket socket, String target,
			int port, HttpContext context) throws IOException {
		// Passing true makes closing the TLS socket also close the wrapped plain socket.
		SSLSocket sslsocket = (SSLSocket) this.sslContext.getSocketFactory()
				.createSocket(socket, target, port, true);
		SSLParameters sslParams = sslsocket.getSSLParameters();
		// Setting HTTPS makes the handshake check the server certificate against the target host
		// name, so target must be the name the certificate was issued for.
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		sslsocket.setSSLParameters(sslParams);
		sslsocket.setSoTimeout(connectTimeoutMs);
		// Handshaking here surfaces TLS failures at connect time rather than on the first read or
		// write.
		sslsocket.startHandshake();
		return sslsocket;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.socket.ConnectionSocketFactory#createSocket(org.apache.http.protocol.HttpContext)
	 */
	public Socket createSocket(HttpContext context) throws IOException {
		Socket sock = SocketFactory.getDefault().createSocket();
		sock.setSoTimeout(connectTimeoutMs);
		return sock;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.socket.ConnectionSocketFactory#connectSocket(int, java.net.Socket, org.apache.http.HttpHost, java.net.InetSocketAddress, java.net.InetSocketAddress, org.apache.http.protocol.HttpContext)
	 */
	public Socket connectSocket(int connectTimeout, Socket socket,
			HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		Socket sock;
		if (socket != null) {
			sock = socket;
		} else {
			sock = createSocket(context);
		}
		// Binding must happen before connect; with a null address the system picks the local
		// address and port during connect.
		if (localAddress != null) {
			sock.bind(localAddress);
		}
		try {
			sock.connect(remoteAddress, connectTimeout);
		} catch (IOException ex) {
			try {
				sock.close();
			} catch (IOException ignore) {
				// ignore the exception
			}
			throw ex;
		}
		if (sock instanceof SSLSocket) {
			((SSLSocket) sock).startHandshake();
			return sock;
		} else {
			// Guarded so the socket's string form is built only when debug output is on.
			if (this.log.isDebugEnabled()) {
				log.debug(debugPrefix + sock);
			}
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}
	}

	
	// decodes the obfuscated string constant
	static {
	     String value;
	     char[] source = "".toCharArray();
	     int length = source.length;
	     char[] chars = source;

	     for(int i = 0; length > i; ++i) {
	        char ch = chars[i];
	        byte key;
	        switch(i % 5) {
	        case 0:
	           key = 50;
	           break;
	        case 1:
	           key = 84;
	           break;
	        case 2:
	           key = 62;
	           break;
	        case 3:
	           key = 108;
	           break;
	        default:
	           key = 124;
	        }

	        chars[i] = (char)(ch ^ key);
	     }

	     value = (new String(chars)).intern();
	     debugPrefix = value;
	  }
}
