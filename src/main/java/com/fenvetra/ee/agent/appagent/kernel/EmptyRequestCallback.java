package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.Collection;

public class EmptyRequestCallback implements ControllerRequest {
	private static final String unsupportedMessage;

	public String getNodeId() {
		return null;
	}

	public String getMachineName() {
		return null;
	}

	public void setNodeId(String url) {
	}

	public void onRequestSegments(Collection<RequestSegmentData> data) {
	}

	public void onProcessSnapshots(Collection<ProcessSnapshotData> processSnapshots) {
	}

	public boolean isSuccess() {
		return false;
	}

	public String getMessage() {
		return null;
	}

	public StringBuilder formatError(Throwable e) {
		return null;
	}

	public ResponsePiggyBackObject getPiggyBackObject() {
		return null;
	}

	public void sendBytes(byte[] bytes) {
		throw new UnsupportedOperationException(unsupportedMessage);
	}

	public boolean hasPending() {
		return false;
	}

	public ControllerResponse getResponse() {
		return null;
	}

	public long getTimestamp() {
		return 0L;
	}

	static {
		char[] chars;
		int length = (chars = "".toCharArray()).length;

		for (int index = 0; length > index; ++index) {
			chars[index] ^= "\u000e\u0012R\u0015[".charAt(index % 5);
		}

		unsupportedMessage = (new String(chars)).intern();
	}
}
