package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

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

	public void setRequestSegments(Collection<RequestSegmentData> data) {
	}

	public void setProcessSnapshots(Collection<ProcessSnapshotData> processSnapshots) {
	}

	public boolean isSuccess() {
		return false;
	}

	public String getErrorMessage() {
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

	public boolean isConfigDumpRequested() {
		return false;
	}

	public ControllerResponse send() {
		return null;
	}

	public long getTimestamp() {
		return 0L;
	}

	public void setTimestamp(String timestamp) {
	}

	public void setEvents(List events) {
	}

	public List getEvents() {
		return Collections.emptyList();
	}

	public void setTopSummaryStats(List stats) {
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
