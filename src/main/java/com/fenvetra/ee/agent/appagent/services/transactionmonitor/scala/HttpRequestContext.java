package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AbstractHttpRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import org.apache.log4j.Logger;

public class HttpRequestContext extends AbstractHttpRequest {
	private static final Logger logger;

	public HttpRequestContext() {
		super(RequestAccessorFactory.create());
	}

	@Override
	public HttpRequestData bind(Object request, Object extra, String displayName) {
		this.request = request;
		requestName = displayName;
		return this;
	}

	@Override
	public String getSimpleClassName() {
		return request.getClass().getSimpleName();
	}

	@Override
	public String getClassName() {
		return request.getClass().getName();
	}

	@Override
	public String getPropertyValue(String key) {
		return accessor.getProperty(request, key);
	}

	@Override
	public String getTypeName() {
		return accessor.getTypeName(request);
	}

	@Override
	public String getCachedKey() {
		if (requestUrl == null)
			requestUrl = TransactionReflector.readNestedString(logger, request);

		return requestUrl;
	}

	@Override
	public String getRemoteHost() {
		return null;
	}

	@Override
	public String getDescriptorName() {
		return TransactionReflector.readName(logger, request);
	}

	@Override
	public int getArgCount() {
		return TransactionReflector.readId(logger, request);
	}

	@Override
	public int getReturnKind() {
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
			chars[i] = ((char) (chars[i] ^ "AX;p[".charAt(i % 5)));
		}
		logger = Logger.getLogger(new String(chars).intern());
	}
}
