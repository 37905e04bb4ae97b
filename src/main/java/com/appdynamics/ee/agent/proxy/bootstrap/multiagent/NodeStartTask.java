package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentId;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.Task;

class NodeStartTask implements Task {

    ProxyAgent agent;
    /**
     * The manager.
     */
    final ProxyMultiNodeManager manager;
    private static final String[] strings;

    NodeStartTask(final ProxyMultiNodeManager manager, ProxyAgent agent) {
        super();
        this.manager = manager;
        this.agent = agent;
    }

    @Override
    public void run() {
        boolean branchFlag = AgentFlags.branchFlag;
        AgentId _id = agent.getAgentId();
        final Object lock = ProxyMultiNodeManager.mapOfStartNodeRequestLocks
                .get(_id);

        if (lock == null) {

            ProxyMultiNodeManager.logger
                    .info(strings[2] + _id.toString() + strings[4]);
            return;
        }

        synchronized (lock) {
            // skipped when a racing request already registered the agent
            if (!manager.mapOfActiveAgentNodes.containsKey(_id)) {

                if (manager.agentKey != null
                        && manager.parentClassLoader != null) {
                    agent.setAgentKey(manager.proxyAgentKey);
                    agent.setClassLoader(manager.proxyClassLoader);

                }

                try {
                    agent.loadAgent(manager.agentUrls,
                            manager.bootstrapAgentKey,
                            manager.managerHostAndPort);
                } catch (Exception e) {
                    ProxyMultiNodeManager.logger.error(strings[5], e);
                    return;
                } finally {
                    // clean up the start request whether or not loading succeeded
                    ProxyMultiNodeManager.mapOfStartingAgents.remove(_id);
                    ProxyMultiNodeManager.mapOfStartNodeRequestLocks.remove(_id);
                    ProxyMultiNodeManager.logger
                            .info(strings[3] + _id.toString());
                }
                manager.mapOfRegisteredAgentNodes.put(_id, agent);

                ProxyMultiNodeManager.logger
                        .info(strings[1] + _id.toString() + strings[0]);

                manager.generatedCount++;
            }
        }

        if (branchFlag) {
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
        }
    }
	static {
		String[] decoded = new String[6];
		int index = 0;
		String encoded = "";
		int state = -1;
		for (;;) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int i = 0; length > i; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 45;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			String s = new String(chars).intern();
			switch (state) {
			case 0:
				decoded[index] = s;
				index = 2;
				encoded = "";
				state = 1;
				continue;
			case 1:
				decoded[index] = s;
				index = 3;
				encoded = "";
				state = 2;
				continue;
			case 2:
				decoded[index] = s;
				index = 4;
				encoded = "";
				state = 3;
				continue;
			case 3:
				decoded[index] = s;
				index = 5;
				encoded = "";
				state = 4;
				continue;
			case 4:
				decoded[index] = s;
				strings = decoded;
				break;
			default:
				decoded[index] = s;
				index = 1;
				encoded = "";
				state = 0;
				continue;
			}
			break;
		}
	}
}
