/*
 * Works like LoggingSslSocketFactory, except that its connect step logs failed connections at info
 * level before rethrowing them. It keeps its own reference to the logger because the parent's
 * field is private, and it reuses the parent's socket creation and TLS layering. Unlike the
 * parent, connectSocket here does not bind to the given local address and writes no debug output.
 */
package com.fenvetra.ee.util.httpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.fenvetra.ee.util.logging.AgentLogger;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class ErrorLoggingSocketFactory extends LoggingSslSocketFactory implements LayeredConnectionSocketFactory{
	final AgentLogger log2;
	public ErrorLoggingSocketFactory(AgentLogger log, SSLContext ctx) {
		super(log, ctx);
		this.log2 = log;
	}

	/**
	 * Any instance of exactly this class equals any other, matching the constant hash code below;
	 * an instance of the parent class is never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return (obj != null 
				&& obj.getClass().equals(ErrorLoggingSocketFactory.class));
	}

	@Override
	public int hashCode() {
		return ErrorLoggingSocketFactory.class.hashCode();
	}

	/* (non-Javadoc)
	 * @see org.apache.http.conn.socket.ConnectionSocketFactory#connectSocket(int, java.net.Socket, org.apache.http.HttpHost, java.net.InetSocketAddress, java.net.InetSocketAddress, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public Socket connectSocket(int connectTimeout, Socket socket,
			HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		Socket sock;
		if (socket != null) {
			sock = socket;
		} else {
			sock = createSocket(context);
		}
		try {
			// On failure the socket, even one passed in by the caller, is closed, the error is
			// logged with its stack trace and the same exception is rethrown.
			sock.connect(remoteAddress, connectTimeout);
		} catch (IOException ex) {
			try {
				sock.close();
			} catch (IOException ignore) {
				// ignore the exception
			}
			log2.info(errorPrefix, ex);
			throw ex;
		}
		// A socket that is already TLS only needs its handshake; a plain one is wrapped through
		// createLayeredSocket using the host name and remote port.
		if (sock instanceof SSLSocket) {
			((SSLSocket) sock).startHandshake();
			return sock;
		} else {
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}
	}
	
	private static final String errorPrefix;
	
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
	           key = 118;
	           break;
	        case 1:
	           key = 37;
	           break;
	        case 2:
	           key = 26;
	           break;
	        case 3:
	           key = 12;
	           break;
	        default:
	           key = 110;
	        }

	        chars[i] = (char)(ch ^ key);
	     }

	     value = (new String(chars)).intern();
	     errorPrefix = value;
	  }
}
