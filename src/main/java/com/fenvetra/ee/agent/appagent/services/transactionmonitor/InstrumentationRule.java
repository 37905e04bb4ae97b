/*
 * Passes the backend discovery rules from a new transaction monitor configuration to the remoting
 * exit point delegate. Before that, each rule's properties are mapped for the remoting type using
 * the shared cache properties. The service name is a static string built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.RemotingExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionMonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstrumentationRule extends AbstractToggleableService {
private static final String displayName;

@Override
protected String getName() {
	return displayName;
}

@Override
public void configure(TransactionMonitorConfig config, boolean isFirstTimeConfiguration) {
	// All rules are mapped while the flow counter read here is zero; once it is non-zero, only the
	// first rule is mapped and passed on. After the delegate is configured, the counter is
	// incremented and written back when counting is on.
	int flowCounter = AgentFlags.flowCounter;
	List<BackendDiscoveryRule> temp = new ArrayList<BackendDiscoveryRule>(config.getBackendDiscoveryRules().size());
	Iterator iterator = config.getBackendDiscoveryRules().iterator();

	while (iterator.hasNext()) {
		BackendDiscoveryRule rule = (BackendDiscoveryRule) iterator.next();
		rule
				.applyPropertyMapping(ControllerConstants.REMOTING_TYPE, ExitCallDefinitions.cacheProperties);
		temp.add(rule);
		if (flowCounter != 0) {
			break;
		}
	}

    RemotingExitPointDelegate.getInstance().configure(temp,isFirstTimeConfiguration);
    if (AgentFlags.countFlow) {
    	flowCounter++;
    	AgentFlags.flowCounter = flowCounter;
   }
}

static {
	// The display name is built by XORing each character with a key picked by index modulo 5 from
	// a five-entry cycle, then interned.
	char[] chars = "".toCharArray();
	int length = chars.length;

	for(int index = 0; length > index; ++index) {
		int position = index;
		char current = chars[index];
		char key;
		switch(index % 5) {
		case 0:
			key = 34;
			break;
		case 1:
			key = 89;
			break;
		case 2:
			key = 106;
			break;
		case 3:
			key = 77;
			break;
		default:
			key = 101;
		}

		chars[position] = (char)(current ^ key);
	}

	displayName = (new String(chars)).intern();
}
}
