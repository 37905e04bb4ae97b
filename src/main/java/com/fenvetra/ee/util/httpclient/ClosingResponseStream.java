/*
 * Wraps a response body stream so that closing it also closes the owning HTTP response. A flag
 * records whether close ran. Finalization uses that flag to log a warning with the request's
 * description for streams dropped without being closed, and then closes them anyway.
 */
package com.fenvetra.ee.util.httpclient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.fenvetra.ee.util.logging.AgentLogger;

import org.apache.http.client.methods.CloseableHttpResponse;

class ClosingResponseStream extends FilterInputStream {

	final CloseableHttpResponse response;
	final AgentLogger log;
	final RequestInfo requestInfo;
	final HttpConnection connection;
	boolean closed = false;
	private static final String warnPrefix;

	ClosingResponseStream(HttpConnection connection, InputStream result,
			CloseableHttpResponse response, AgentLogger log,
			RequestInfo requestInfo) {
		super(result);
		this.connection = connection;
		this.response = response;
		this.log = log;
		this.requestInfo = requestInfo;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Runs in finally so the response is closed even when closing the wrapped stream
			// throws; the flag is set only after response.close returns.
			response.close();
			closed = true;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (!closed)
			log.warn(warnPrefix + requestInfo.describe());
		try {
			super.finalize();
		} finally {
			try {
				// Close failures during finalization are swallowed so they cannot escape the
				// finalizer.
				close();
			} catch (Exception e) {
				// intentionally ignoring exception
			}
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
	           key = 125;
	           break;
	        case 1:
	           key = 45;
	           break;
	        case 2:
	           key = 48;
	           break;
	        case 3:
	           key = 8;
	           break;
	        default:
	           key = 58;
	        }

	        chars[i] = (char)(ch ^ key);
	     }

	     value = (new String(chars)).intern();
	     warnPrefix = value;
	  }
}
