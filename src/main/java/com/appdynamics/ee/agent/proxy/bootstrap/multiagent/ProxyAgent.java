/*
 * Runs one agent instance inside its own IsolatedClassLoader and drives it by reflection.
 * loadAgent saves the JVM system properties and applies this agent's own. It then builds the
 * loader and initializes the agent class, and runs the bootstrap step when classpath URLs and a
 * bootstrap class name are set. Whatever happens, it restores the saved properties afterwards.
 * Initialization can pass the loader's parent-first patterns to a class inside the loader, then
 * gives the agent either its tier and node ids or its agent key. Reflected class and method names,
 * the logger name and one log message come from the strings table, which the static initializer
 * fills once.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

public class ProxyAgent extends
        com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentInstance {
    protected static final Logger logger;

    private static final String agentClassName;
    
    /**
     * initAgent sets this field, and startAgent reads it through getClassLoader. It must therefore
     * be set by loadAgent or setClassLoader before startAgent runs.
     */
    private ClassLoader classLoader;
    private String agentKey;
    private int tierId;
    private int nodeId;
    private static final String[] strings;

    ProxyAgent(int objectId, String className,
            MultiAgentManagerService managerService, Properties agentProps) {

        super(objectId, className, managerService, agentProps, false);
    }

    void loadAgent(URL[] proxyAgentUrls, String agentKey, String bootstrapUrl)
            throws Exception {

        // The properties are captured before any change, so the finally block can restore the
        // JVM-wide properties even if loading throws.
        Properties defaultProps = captureSystemProperties();
        try {

            applySystemProperties();
            initAgent(proxyAgentUrls);
            if (classpathUrls != null && bootstrapClassName != null)
                bootstrap();

        } finally {

            restoreSystemProperties(defaultProps);
        }
    }

    private void initAgent(URL[] proxyAgentUrls)
            throws NoSuchMethodException, IOException, ClassNotFoundException,
            InvocationTargetException, IllegalAccessException {
        // The parent is the loader of AgentInstance, so parent-first names resolve to the host's
        // copies of those classes.
        classLoader = new IsolatedClassLoader(
                proxyAgentUrls,
                com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentInstance.class
                        .getClassLoader());

        agentClass = classLoader.loadClass(agentClassName);

        // Hand the parent-first patterns to a class loaded inside the isolated loader.
        if (service.isShouldShareClassesWithHostAgent()) {
            // Any failure here is logged instead of thrown, so the agent still loads without the
            // shared patterns.
            try {
                Class<?> poolClass = classLoader
                        .loadClass(strings[2]);
                Method exportPatterns = poolClass.getMethod(strings[4], IsolatedClassLoader.parentFirstPatterns.getClass());
                exportPatterns.setAccessible(true);
                // The array is cast to Object so that invoke passes it as the single argument
                // instead of spreading it as varargs.
                exportPatterns.invoke(null, (Object) IsolatedClassLoader.parentFirstPatterns);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }

        // When both ids are non-zero, the (int, int) overload is called. If the flag is true, the
        // String overload is then also called with agentKey.
        if (hasIds()) {

            agentClass.getMethod(strings[3],
                    Integer.TYPE, Integer.TYPE).invoke(null,
                    tierId, nodeId);
            if (!AgentFlags.branchFlag) {
                return;
            }
        }
        agentClass.getMethod(strings[3],
                String.class).invoke(null, agentKey);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public String getAgentKey() {
        return agentKey;
    }

    public void setAgentKey(String agentKey) {
        this.agentKey = agentKey;
    }

    public void setIds(int tierId, int nodeId) {
        boolean branchFlag = AgentFlags.branchFlag;
        this.tierId = tierId;
        this.nodeId = nodeId;
        // For example, with tier 3 and node 7 the key is strings[0] + "3" + strings[1] + "7".
        this.agentKey = strings[0]
                + this.tierId + strings[1]
                + this.nodeId;
        // When toggleFlag is set, each call flips the shared branchFlag. That changes which
        // branches both classes take from then on.
        if (AgentFlags.toggleFlag) {
            AgentFlags.branchFlag = !branchFlag;
        }
    }

    public boolean hasIds() {
        // Zero counts as unset, so an id of 0 for either value makes initAgent use the agent key
        // instead.
        return tierId != 0 && nodeId != 0;
    }

    public void startAgent() {
        if (lifecycle != null) {
            lifecycle.stop();
        }

        // Errors are logged with the message in strings[5] and are not passed to the caller.
        try {
            Class<?> clazz = getClassLoader().loadClass(agentClassName);
            Method meth = clazz.getMethod("");
            meth.invoke(null);
        } catch (Exception e) {
            logger.error(strings[5], e);
        }
    }
	static {
		agentClassName = decryptToString(decryptToChars(""));
		String[] decoded = new String[6];
		int index = 0;
		String encoded = "";
		int state = -1;
		for (;;) {
			String s = decryptToString(decryptToChars(encoded));
			// The fill order works the same way as in IsolatedClassLoader. The default branch
			// fills slot 0, states 0 to 4 fill slots 1 to 5, and the last state publishes the
			// table and creates the logger.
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

				logger = Logger.getLogger(decryptToString(decryptToChars("")));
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

	private static char[] decryptToChars(String encoded) {
		char[] chars = encoded.toCharArray();
		// Only a one-char input gets this extra XOR before decryptToString. Longer or empty inputs
		// pass through unchanged.
		if (chars.length == 1) {
			int first = 0;
			chars[first] = (char) (chars[first] ^ 'x');
		}
		return chars;
	}

	private static String decryptToString(char[] chars) {
		int length = (chars).length;
		char[] result = chars;
		// The key repeats every five positions. The input array is changed in place and the
		// resulting String is interned.
		for (int i = 0; length > i; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 'x';
				break;
			case 1:
				key = '7';
				break;
			case 2:
				key = '<';
				break;
			case 3:
				key = '\031';
				break;
			default:
				key = 120;
			}
			result[i] = (char) (result[i] ^ key);
		}
		return new String(result).intern();
	}
}
