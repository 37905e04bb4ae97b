/*
 * Presents an arbitrary request object through the HttpRequestData view by reading it
 * reflectively. Simple accessors go through the ReflectiveRequestAccessor handed to the
 * superclass. The URL, name, id and an int field come from TransactionReflector helpers. attach
 * must run before any getter that reads request, because those getters dereference it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import org.apache.log4j.Logger;

public class HttpRequestContext extends HttpRequestData {
	private static final Logger logger;

	public HttpRequestContext() {
		super(ReflectiveRequestAccessor.getInstance());
	}

	@Override
	public HttpRequestData attach(Object request, Object extra, String displayName) {
		// The extra argument is ignored. Only the request and display name are kept, and this same
		// instance is returned.
		this.request = request;
		requestName = displayName;
		return this;
	}

	@Override
	public String getTargetBody() {
		// The request's simple class name serves as the target body, and its fully qualified name
		// serves as the cookie name below.
		return request.getClass().getSimpleName();
	}

	@Override
	public String getCookieName() {
		return request.getClass().getName();
	}

	@Override
	public String getAttributeValue(String key) {
		return accessor.getAttribute(request, key);
	}

	@Override
	public String getServletName() {
		return accessor.getRemoteUser(request);
	}

	@Override
	public String getRequestUrl() {
		// The URL is read reflectively once and cached in requestUrl. If that read returns null,
		// it is tried again on the next call.
		if (requestUrl == null)
			requestUrl = TransactionReflector.readNestedString(logger, request);

		return requestUrl;
	}

	@Override
	public String getRemoteHost() {
		// No remote host is reported for these requests.
		return null;
	}

	@Override
	public String getAuthType() {
		return TransactionReflector.readName(logger, request);
	}

	@Override
	public int getPort() {
		return TransactionReflector.readId(logger, request);
	}

	@Override
	public int getMethodCode() {
		return TransactionReflector.readIntField(logger, request);
	}

	@Override
	public String[] getHeaderValues(String path) {
		return super.getHeaderValues(path);
	}

	// XOR-decodes the logger name with a five-character key
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each char is XORed with the key char at i % 5 before the logger name is built and
			// interned.
			chars[i] = ((char) (chars[i] ^ "AX;p[".charAt(i % 5)));
		}
		logger = Logger.getLogger(new String(chars).intern());
	}
}
