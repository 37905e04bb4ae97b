package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.google.protobuf.TextFormat;
import com.fenvetra.ee.util.javaspecific.Task;

class AsyncMessageDispatcher implements Task {

	@Override
	public void run() {
		try {
			for(;;) try {
				PHPAgentProtobufs.ASyncMessage m = PHPAgentProtobufs.ASyncMessage.parseFrom(RequestContext.getByteQueue().take());
        if (RequestContext.log.isTraceEnabled()) {
					RequestContext.log.trace(strings[0] + TextFormat.printToString(m) + "");
				}

				switch (m.getType()) {
					case iBTDetails:
						if (RequestContext.log.isDebugEnabled()) RequestContext.log.debug(strings[6]);
						RequestContext.proxyService.processBTDetails(m.getBtDetails());
						break;
					case iSelfReResolution:
						RequestContext.proxyService.processSelfBackendReResolution(m.getSelfReResolution());
						break;
					case iReResolution:
						if (RequestContext.log.isDebugEnabled()) RequestContext.log.debug(strings[3]);
						RequestContext.proxyService.processProcSnapshot(m.getProcessSnapshot());
						break;
					case iAppException:
						if (RequestContext.log.isDebugEnabled()) RequestContext.log.debug(strings[5]);
						RequestContext.proxyService.processAppException(m.getAppException());
						break;
					case iCustomMetric:
						if (RequestContext.log.isDebugEnabled()) RequestContext.log.debug(strings[4]);
						RequestContext.proxyService.processCustomMetric(m.getCustomMetric());
						break;
					case iInstanceTrackingData:
						RequestContext.proxyService.processInstanceTrackingData(m.getInstanceData());
						break;
					default:
						RequestContext.log.error(strings[2]);
						break;
				}
			} catch(Exception ex) {
				RequestContext.log.error(strings[1], ex);
			}
		} catch(Exception ex) {
			RequestContext.log.error(strings[7]);
		}
	}

	private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

	// XORs each character with a repeating five-value key.
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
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
