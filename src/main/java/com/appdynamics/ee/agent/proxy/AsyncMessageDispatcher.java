/*
 * Runs an endless loop that takes raw byte arrays from ZmqAgentProxy's shared byte queue and
 * parses each one as a PHPAgentProtobufs.ASyncMessage. It then passes the payload to the
 * ZmqAgentProxy.proxyService handler that matches the message type. Log text comes from a string
 * table that decode builds once, at class load.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.google.protobuf.TextFormat;
import com.fenvetra.ee.util.javaspecific.Task;

class AsyncMessageDispatcher implements Task {

	@Override
	public void run() {
		try {
			// The inner try covers one message, so a parse failure or a handler exception is
			// logged and the loop moves on to the next queued entry.
			for(;;) try {
				PHPAgentProtobufs.ASyncMessage m = PHPAgentProtobufs.ASyncMessage.parseFrom(ZmqAgentProxy.getByteQueue().take());
        if (ZmqAgentProxy.log.isTraceEnabled()) {
					ZmqAgentProxy.log.trace(strings[0] + TextFormat.printToString(m) + "");
				}

				switch (m.getType()) {
					case iBTDetails:
						if (ZmqAgentProxy.log.isDebugEnabled()) ZmqAgentProxy.log.debug(strings[6]);
						ZmqAgentProxy.proxyService.processBTDetails(m.getBtDetails());
						break;
					case iSelfReResolution:
						ZmqAgentProxy.proxyService.processSelfBackendReResolution(m.getSelfReResolution());
						break;
					case iReResolution:
						if (ZmqAgentProxy.log.isDebugEnabled()) ZmqAgentProxy.log.debug(strings[3]);
						ZmqAgentProxy.proxyService.processProcSnapshot(m.getProcessSnapshot());
						break;
					case iAppException:
						if (ZmqAgentProxy.log.isDebugEnabled()) ZmqAgentProxy.log.debug(strings[5]);
						ZmqAgentProxy.proxyService.processAppException(m.getAppException());
						break;
					case iCustomMetric:
						if (ZmqAgentProxy.log.isDebugEnabled()) ZmqAgentProxy.log.debug(strings[4]);
						ZmqAgentProxy.proxyService.processCustomMetric(m.getCustomMetric());
						break;
					case iInstanceTrackingData:
						ZmqAgentProxy.proxyService.processInstanceTrackingData(m.getInstanceData());
						break;
					// Any message type without a case here is logged as an error and the message
					// is dropped.
					default:
						ZmqAgentProxy.log.error(strings[2]);
						break;
				}
			} catch(Exception ex) {
				ZmqAgentProxy.log.error(strings[1], ex);
			}
		} catch(Exception ex) {
			ZmqAgentProxy.log.error(strings[7]);
		}
	}

	/**
	 * run looks up these entries by index, so their order must stay fixed.
	 */
	private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

	// XORs each character with a repeating five-value key.
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			// The key depends on position modulo 5. For example, index 7 gives 7 % 5 = 2, which
			// selects key 55. XOR undoes itself, so applying decode twice returns the input.
			switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 77;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
