/*
 * Holds process-wide static state for starting a Java agent kernel inside a proxy process. Either
 * init overload stores its argument (the version numbers or the config path) and then runs the
 * shared private init. That init reads system properties, resolves the install directory, and
 * creates and initializes the JavaAgent kept in agent. shutdown2 later tears down that same
 * agent's config manager, then the agent configuration, then ZmqAgentProxy, so it depends on init
 * having created agent first.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import com.appdynamics.ee.agent.proxy.ZmqAgentProxy;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigPathResolver;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.io.File;

public class Proxy {

    /**
     * Versioning
     */
    private static int major, minor;

    /**
     * Assigned only by the private init; shutdown2 dereferences it, so a failure there surfaces in
     * shutdown2's catch.
     */
    private static JavaAgent agent;

    /**
     * Set only by init(String); it stays null when only the version overload is used, and
     * getProxyConfigDir returns it unchanged.
     */
    private static String config;

    /**
     * Table of messages and property names filled once by the static block below; each reader uses
     * a fixed index into it.
     */
    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[10];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // Each character is XORed with one of five keys chosen by its position modulo 5,
                // so positions 0, 5 and 10 share a key; the result is interned and stored at the
                // same index.
                switch (pos % 5) {
                    case 0:
                        key = 10;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 88;
                        break;
                    default:
                        key = 94;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Initializer used to access major and minor version
     *
     * @param major Major version
     * @param minor Minor version
     */
    public static void init(int major, int minor) {
        Proxy.major = major;
        Proxy.minor = minor;

        // Both overloads end here, so calling both runs the agent setup twice and replaces agent
        // with a new instance.
        init();
    }

    /**
     * Initializer used to access config path
     *
     * @param config Config path
     */
    public static void init(String config) {
        Proxy.config = config;

        init();
    }

    private static void init() {
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case; then setup is skipped after a printed message, and agent stays unset.
        if (Boolean.getBoolean(Proxy.strings[3])) {
            System.out.println(Proxy.strings[0]);
            return;
        }
        String agentInstallDir = Proxy.resolveInstallDir();
        // The value must match an AgentType constant name exactly, or valueOf throws
        // IllegalArgumentException, which the catch below prints.
        String agentTypeName = System.getProperty(Proxy.strings[2]);

        if (agentTypeName == null) {
            System.out.println(Proxy.strings[1]);
            return;
        }

        try {
            agent = new JavaAgent();
            // A null install directory from resolveInstallDir is passed through as is.
            agent.initialize(agentInstallDir, null, new DefaultAgentBootstrap(), AgentType.valueOf(agentTypeName));
        } catch (Throwable t){
            t.printStackTrace(System.out);
        }
    }

    public static boolean isTcpMode() {
        // Both parts must be nonzero: init(1, 0) gives false, and init(String) alone leaves both
        // at zero.
        return Proxy.major != 0 && Proxy.minor != 0;
    }

    public static String getProxyConfigDir() {
        return config;
    }

    public static int getMajor() {
        return Proxy.major;
    }

    public static int getMinor() {
        return Proxy.minor;
    }

    public static String resolveInstallDir() {
        // Lookup order is a system property first, then the directory AgentEntryPoint reports; if
        // both are null, a message is printed and null is returned.
        String string = System.getProperty(Proxy.strings[5]);
        if (string == null) {
            string = AgentEntryPoint.getAgentInstallDirectory();
            if (string == null) {
                System.out.println(Proxy.strings[7]);
                return null;
            }
        }
        System.out.println(Proxy.strings[6] + string + "");
        return string;
    }

    public static String resolveConfigPath(String string) {
        // Joins the given directory, the platform separator and a fixed file name, lets
        // ConfigPathResolver resolve that path, then prints and returns the result.
        String string2 = ConfigPathResolver.resolve(string + File.separator + Proxy.strings[8]);
        System.out.println(Proxy.strings[9] + string2 + "");
        return string2;
    }

    public static void shutdown2() {
        try {
            // If any step throws an Exception, the later steps are skipped and the trace is
            // printed.
            Proxy.agent.getKernel().getConfigManager().shutdown();
            AgentConfiguration.shutdown();
            ZmqAgentProxy.stop();
        } catch (Exception e) {
            System.out.println(Proxy.strings[4]);
            e.printStackTrace();
        }
    }

}
