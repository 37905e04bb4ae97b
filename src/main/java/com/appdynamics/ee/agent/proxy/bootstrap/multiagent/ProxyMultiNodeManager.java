/*
 * Starts and tracks proxy nodes, one per agent id. startProxy builds a ProxyAgent from the request
 * properties, then reuses a running or starting agent with that id, or registers a new one and
 * schedules a NodeStartTask to load it on the scheduler. Three static maps hold the shared state:
 * the inherited mapOfAgents holds loaded agents, mapOfStartingAgents holds agents whose load is
 * pending, and mapOfStartNodeRequestLocks holds one lock per id so requests for the same id run
 * one at a time. createEnvironment must run first, since it sets the runtime dir and class path
 * that startProxy and the loader read.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.BtDetailsFormatter;
import com.appdynamics.ee.agent.proxy.bootstrap.ProxyBootstrap;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentId;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ActiveRequestMap;
import com.fenvetra.ee.util.javaspecific.Task;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProxyMultiNodeManager extends MultiAgentManagerService {
    /**
     * Shared with NodeStartTask; assigned in the static block only after the string table is
     * filled.
     */
    protected static Logger logger;
    private static ProxyMultiNodeManager instance;
    /**
     * Holds agents that are configured and handed to NodeStartTask but not yet loaded.
     * NodeStartTask removes the entry in its finally block, so it is cleared whether the load
     * succeeds or fails.
     */
    protected static ActiveRequestMap<AgentId, ProxyAgent> mapOfStartingAgents;
    /**
     * Holds one lock object per agent id. startProxy creates it lazily while holding the map's own
     * monitor, and NodeStartTask removes it after a load attempt.
     */
    protected static final ActiveRequestMap<AgentId, Object> mapOfStartNodeRequestLocks;
    /**
     * Message and name table, read by slot index throughout the class.
     */
    private static final String[] decodedStrings;
    /**
     * Set by createEnvironment; its jar folder becomes the class path handed to each agent load.
     */
    protected String originalInstallDir;

    // Decodes the string table
    static {
        String[] result;
        String[] strings = new String[23];
        String[] target = strings;
        String encoded = "";
        int state = -1;

        // Each pass runs the current text through encodeChars and then decodeChars and stores it
        // in the slot for the current state. State starts at -1, so the default branch fills slot
        // 0, states 0 to 20 fill slots 1 to 21, and state 21 fills slot 22 and ends the loop after
        // 23 strings.
        while (true) {
            String decoded = decodeChars(encodeChars(encoded));

            switch (state) {
                case 0:
                    target[1] = decoded;
                    target = strings;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[2] = decoded;
                    target = strings;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[3] = decoded;
                    target = strings;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    target[4] = decoded;
                    target = strings;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    target[5] = decoded;
                    target = strings;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    target[6] = decoded;
                    target = strings;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    target[7] = decoded;
                    target = strings;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    target[8] = decoded;
                    target = strings;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    target[9] = decoded;
                    target = strings;
                    encoded = "";
                    state = 9;
                    continue;
                case 9:
                    target[10] = decoded;
                    target = strings;
                    encoded = "";
                    state = 10;
                    continue;
                case 10:
                    target[11] = decoded;
                    target = strings;
                    encoded = "";
                    state = 11;
                    continue;
                case 11:
                    target[12] = decoded;
                    target = strings;
                    encoded = "";
                    state = 12;
                    continue;
                case 12:
                    target[13] = decoded;
                    target = strings;
                    encoded = "";
                    state = 13;
                    continue;
                case 13:
                    target[14] = decoded;
                    target = strings;
                    encoded = "";
                    state = 14;
                    continue;
                case 14:
                    target[15] = decoded;
                    target = strings;
                    encoded = "";
                    state = 15;
                    continue;
                case 15:
                    target[16] = decoded;
                    target = strings;
                    encoded = "";
                    state = 16;
                    continue;
                case 16:
                    target[17] = decoded;
                    target = strings;
                    encoded = "";
                    state = 17;
                    continue;
                case 17:
                    target[18] = decoded;
                    target = strings;
                    encoded = "";
                    state = 18;
                    continue;
                case 18:
                    target[19] = decoded;
                    target = strings;
                    encoded = "";
                    state = 19;
                    continue;
                case 19:
                    target[20] = decoded;
                    target = strings;
                    encoded = "";
                    state = 20;
                    continue;
                case 20:
                    target[21] = decoded;
                    target = strings;
                    encoded = "";
                    state = 21;
                    continue;
                case 21:
                    target[22] = decoded;
                    result = strings;
                    break;
                default:
                    target[0] = decoded;
                    target = strings;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
        decodedStrings = result;
        // The static fields are assigned only here, so getInstance returns this single manager for
        // the life of the class.
        instance = new ProxyMultiNodeManager();
        // The logger name goes through the same two helpers as the table entries.
        logger = Logger.getLogger(decodeChars(encodeChars("")));
        mapOfStartingAgents = new ActiveRequestMap<>();
        mapOfStartNodeRequestLocks = new ActiveRequestMap<>();
    }

    public static ProxyMultiNodeManager getInstance() {
        return instance;
    }

    private ProxyMultiNodeManager() {
    }

    /**
     * Must run before startProxy. It creates the inherited agent map if it is still null, records
     * both directories, builds the shared class path, and publishes the install dir as a system
     * property keyed by slot 0.
     */
    public void createEnvironment(String installDir, String runtimeDir) throws IOException, URISyntaxException {
        if (mapOfAgents == null) {
            mapOfAgents = new ActiveRequestMap();
        }
        this.originalInstallDir = installDir;
        this.originalAgentRuntimeDir = runtimeDir;
        // This classPath is what NodeStartTask later passes to agent.loadAgent.
        classPath = setClassPath(this.originalInstallDir);
        System.setProperty(decodedStrings[0], this.originalInstallDir);
    }

    public PHPAgentProtobufs.StartNodeResponse.Builder startProxy(Properties properties) throws Exception {
        // Read once so the config block and the finally block see the same value.
        boolean forceFallback = AgentFlags.forceFallback;
        String dataSocketDirPath = null;
        ProxyAgent agent = null;
        PHPAgentProtobufs.StartNodeResponse.Builder newBuilder = PHPAgentProtobufs.StartNodeResponse.newBuilder();
        try {
            // While the inherited enabled flag is false, an initial custom start agent is created
            // from the properties first.
            if (!enabled) {
                createInitialCustomStartAgent(createString(properties));
                logger.info(decodedStrings[14]);
            }
            // A new agent is built on every call, even for a known id, because its AgentId is the
            // lookup key. If originalAgentRuntimeDir is still null, the File constructor throws,
            // and the catch block below handles it.
            agent = new ProxyAgent(nextAgentNum, new File(this.originalAgentRuntimeDir).getCanonicalPath(), this, properties);
            boolean alreadyStarted = false;
            AgentId agentId = agent.getAgentId();
            // There are three cases: an agent already loaded counts as already started; an agent
            // still starting lends its key; otherwise the request takes the per-id lock.
            if (!mapOfAgents.containsKey(agentId)) {
                ProxyAgent startingAgent = mapOfStartingAgents.get(agentId);
                if (startingAgent == null) {
                    Object requestLock = null;
                    // Getting or creating the lock under the map's monitor gives two racing
                    // requests for one id the same lock object.
                    synchronized (mapOfStartNodeRequestLocks) {
                        requestLock = mapOfStartNodeRequestLocks.get(agentId);
                        if (requestLock == null) {
                            requestLock = new Object();
                            mapOfStartNodeRequestLocks.put(agentId, requestLock);
                        }
                    }
                    synchronized (requestLock) {
                        // Checked again under the lock, because NodeStartTask puts loaded agents
                        // into mapOfAgents while holding this same lock.
                        if (!mapOfAgents.containsKey(agentId)) {
                            logger.info(BtDetailsFormatter.joinFour(decodedStrings[7], agent.getApplicationName(), agent.getComponentName(), agent.getNodeName()));
                            // Checked again because another request may have scheduled this id
                            // while this thread waited for the lock.
                            ProxyAgent pendingAgent = mapOfStartingAgents.get(agentId);
                            if (pendingAgent == null) {
                                // Only the first request for an id configures an agent. That
                                // agent's key becomes the data socket dir path in the response.
                                ProxyBootstrap.configureAgent(agent, properties);
                                dataSocketDirPath = agent.getAgentKey();
                                logger.info(decodedStrings[11] + agentId.toString() + decodedStrings[12] + dataSocketDirPath);
                                mapOfStartingAgents.put(agentId, agent);
                                // Scheduled with zero delay. NodeStartTask synchronizes on the
                                // same lock, so it cannot start loading until this block exits.
                                AgentConfiguration.getScheduler().schedule(new NodeStartTask(this, agent), 0L, AgentTimeUnit.MILLISECONDS);
                            } else {
                                dataSocketDirPath = pendingAgent.getAgentKey();
                                logger.info(decodedStrings[19] + pendingAgent.getAgentId().toString() + decodedStrings[8] + dataSocketDirPath);
                            }
                        } else {
                            alreadyStarted = true;
                        }
                    }
                } else {
                    dataSocketDirPath = startingAgent.getAgentKey();
                    logger.info(decodedStrings[19] + startingAgent.getAgentId().toString() + decodedStrings[8] + dataSocketDirPath);
                }
            } else {
                alreadyStarted = true;
            }
            // For an agent that is already loaded, the response carries its current configuration
            // as well as its key.
            if (alreadyStarted) {
                if (logger.isDebugEnabled()) {
                    logger.debug(decodedStrings[5]);
                }
                // If the id is gone by now, no configuration is fetched and the error below is
                // logged with the id.
                ProxyAgent runningAgent = (ProxyAgent) mapOfAgents.get(agentId);
                readConfig:
                {
                    if (runningAgent != null) {
                        dataSocketDirPath = runningAgent.getAgentKey();
                        // Fetch the current configuration through the agent's own class loader
                        ClassLoader classLoader = runningAgent.getClassLoader();
                        // The handler and request types are loaded by name through the agent's
                        // class loader and then used only through reflection. A static no-arg
                        // method on the request class gives a builder, a long setter gets -1,
                        // build gives the request, and a static no-arg method on the handler class
                        // gives the receiver. The method from slot 17 returns bytes that are
                        // parsed as a ConfigResponse.
                        Class<?> handlerClass = classLoader.loadClass(decodedStrings[13]);
                        Class<?> requestClass = classLoader.loadClass(decodedStrings[21]);
                        Class<?> requestBuilderClass = classLoader.loadClass(decodedStrings[9]);
                        Object requestBuilder = requestClass.getMethod(decodedStrings[6], new Class[0]).invoke(null, new Object[0]);
                        // Method.invoke unboxes the Integer -1 and widens it to the long
                        // parameter.
                        requestBuilderClass.getMethod(decodedStrings[18], new Class[]{Long.TYPE}).invoke(requestBuilder, new Object[]{-1});
                        Object request = requestBuilderClass.getMethod(decodedStrings[16], new Class[0]).invoke(requestBuilder, new Object[0]);
                        newBuilder.setConfigResponse(PHPAgentProtobufs.ConfigResponse.parseFrom((byte[]) handlerClass.getMethod(decodedStrings[17], new Class[]{requestClass}).invoke(handlerClass.getMethod(decodedStrings[10], new Class[0]).invoke(null, new Object[0]), new Object[]{request})));
                        // When forceFallback is set, the error below is logged even after a
                        // successful fetch.
                        if (!forceFallback) {
                            break readConfig;
                        }
                    }
                    logger.error(decodedStrings[20] + agentId);
                }
            }
        } catch (Exception e2) {
            // Exceptions are logged and not rethrown, so the caller always gets a builder.
            // Removing the id from both maps lets a later request for it start over.
            logger.error(decodedStrings[15], e2);
            if (!(agent == null || agent.getAgentId() == null)) {
                mapOfStartingAgents.remove(agent.getAgentId());
                mapOfAgents.remove(agent.getAgentId());
            }
            stopProxyNode(agent);
        } finally {
            // The path is always set. It is the agent key when one was found, otherwise slot 22,
            // and forceFallback replaces a found key with slot 22. Example: a fresh id with key K
            // and forceFallback false gives K. A throw before the key is read gives slot 22.
            if (dataSocketDirPath != null) {
                newBuilder.setDataSocketDirPath(dataSocketDirPath);
                if (forceFallback) {
                    newBuilder.setDataSocketDirPath(decodedStrings[22]);
                }
            } else {
                newBuilder.setDataSocketDirPath(decodedStrings[22]);
            }
        }
        return newBuilder;
    }

    /**
     * A null agent is skipped, and any exception is logged and swallowed, so the catch in
     * startProxy cannot throw a second time.
     */
    public void stopProxyNode(ProxyAgent agent) {
        try {
            if (agent != null) {
                agent.startAgent();
            }
        } catch (Exception e2) {
            logger.error(decodedStrings[1], e2);
        }
    }

    @Override
    protected URL[] setClassPath(String installDir) throws MalformedURLException {
        // Non-directory files in installDir plus slot 3 whose names end with slot 2 come first, in
        // listFiles order, which is not guaranteed. The fixed entry installDir plus slot 4 always
        // comes last. If the folder cannot be listed, listFiles returns null and only that last
        // entry is used. Example: two matching files give three URLs.
        File dir = new File(installDir + decodedStrings[3]);
        List<File> files = new ArrayList<>();
        File[] jars = dir.listFiles();
        if (jars != null) {
            for (File fi : jars) {
                if (fi.getName().endsWith(decodedStrings[2]) && (!fi.isDirectory())) {
                    files.add(fi);
                }
            }
        }
        files.add(new File(installDir + decodedStrings[4]));
        URL[] urls = new URL[files.size()];
        int i = 0;
        for (File fi : files) {
            urls[i++] = fi.toURI().toURL();
        }
        return urls;
    }

    /**
     * A one-character string has its char XORed with 0x70, and other lengths pass through
     * unchanged. toCharArray gives a fresh array, so decodeChars may change it in place.
     */
    private static char[] encodeChars(String s) {
        char[] value = s.toCharArray();
        if (value.length == 1) {
            value[0] ^= 0x70;
        }
        return value;
    }

    /**
     * Each char is XORed with a key that cycles through five values by position. Example: position
     * 7 gives 7 % 5 = 2, so key 71. The result is interned.
     */
    private static String decodeChars(char[] value) {
        char c;
        for (int i = 0; value.length > i; i++) {

            switch (i % 5) {
                case 0:
                    c = 27;
                    break;
                case 1:
                    c = 114;
                    break;
                case 2:
                    c = 71;
                    break;
                case 3:
                    c = ' ';
                    break;
                default:
                    c = 112;
                    break;
            }
            value[i] ^= c;
        }
        return new String(value).intern();
    }

    /**
     * Loads a node's agent kernel, off the request thread, and lists the node as running.
     */
    static class NodeStartTask implements Task {

        /**
         * The agent configured by startProxy, still waiting to be loaded.
         */
        ProxyAgent agent;
        /**
         * The manager.
         */
        final ProxyMultiNodeManager manager;
        /**
         * Filled by the nested static block below, with six slots.
         */
        private static final String[] strings;

        NodeStartTask(final ProxyMultiNodeManager manager, ProxyAgent agent) {
            super();
            this.manager = manager;
            this.agent = agent;
        }

        @Override
        public void run() {
            boolean branchFlag = AgentFlags.branchFlag;
            // If no lock is registered for the id, nothing is loaded and only a message is logged.
            AgentId _id = agent.getAgentId();
            final Object lock = ProxyMultiNodeManager.mapOfStartNodeRequestLocks
                    .get(_id);

            if (lock == null) {

                ProxyMultiNodeManager.logger
                        .info(strings[2] + _id.toString() + strings[4]);
                return;
            }

            // This is the lock startProxy held while scheduling, so loading waits until that
            // request's block has finished.
            synchronized (lock) {
                // skipped when a racing request already registered the agent
                if (!manager.mapOfAgents.containsKey(_id)) {

                    // The driver class path and class name are applied only when both are set.
                    if (manager.appDriverClassPath != null
                            && manager.driverClassName != null) {
                        agent.setClasspathUrls(manager.appDriverClassPath);
                        agent.setBootstrapClassName(manager.driverClassName);

                    }

                    try {
                        // Uses the class path built by createEnvironment, the shared runtime dir
                        // and the base node name.
                        agent.loadAgent(manager.classPath,
                                manager.originalAgentRuntimeDir,
                                manager.baseNodeName);
                    } catch (Exception e) {
                        // On failure the finally block runs before the return, so the id ends up
                        // in none of the maps and the next request starts fresh.
                        ProxyMultiNodeManager.logger.error(strings[5], e);
                        return;
                    } finally {
                        // clean up the start request whether or not loading succeeded
                        ProxyMultiNodeManager.mapOfStartingAgents.remove(_id);
                        ProxyMultiNodeManager.mapOfStartNodeRequestLocks.remove(_id);
                        ProxyMultiNodeManager.logger
                                .info(strings[3] + _id.toString());
                    }
                    // An agent is registered as running only after a load succeeds.
                    manager.mapOfAgents.put(_id, agent);

                    ProxyMultiNodeManager.logger
                            .info(strings[1] + _id.toString() + strings[0]);

                    // Counts up only on success. startProxy passes the current value to each new
                    // ProxyAgent.
                    manager.nextAgentNum++;
                }
            }

            // The shared toggle flips only when branchFlag, read at the start of run, was set.
            if (branchFlag) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
            }
        }
    	static {
    		// index points at the next slot to fill. The default branch fills slot 0, states 0 to
    		// 3 fill slots 1 to 4, and state 4 fills slot 5 and ends the loop. The key cycles
    		// through 10, 61, 90, 103 and 45 by position modulo 5.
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
}
