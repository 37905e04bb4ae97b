/*
 * Keeps what the agent learned when it was loaded in static volatile fields, so any thread can
 * read it later. record fills the fields once at load time and premainDone clears the premain
 * flag. The install directory getters look the directory up themselves when record never ran.
 */
package com.fenvetra.ee.agent.appagent;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * What the JVM handed the agent when it was loaded: the thread that loaded it, whether that was at the JVM's
 * start, whether classes can be retransformed, and the directory the agent jar is installed in.
 */
public final class AgentEntryPoint {

    public static volatile boolean reTransformSupported;

    private static volatile Thread mainThread;
    private static volatile boolean runningAtJVMInit;
    private static volatile String agentInstallDirectory;
    private static volatile String baseInstallDirectory;
    private static volatile boolean inPreMain;

    private AgentEntryPoint() {
    }

    /**
     * Records the facts of the agent's loading; called by the agent's premain before the kernel starts.
     */
    public static void record(Instrumentation instrumentation, boolean atJvmInit) {
        // Only an agent loaded at JVM start is in premain; an agent attached later starts with
        // this flag already false.
        inPreMain = atJvmInit;
        mainThread = Thread.currentThread();
        runningAtJVMInit = atJvmInit;
        // Without an Instrumentation object, retransformation counts as unsupported.
        reTransformSupported = instrumentation != null && instrumentation.isRetransformClassesSupported();
        agentInstallDirectory = locateInstallDirectory();
        baseInstallDirectory = agentInstallDirectory;
    }

    private static String locateInstallDirectory() {
        try {
            File jar = new File(AgentEntryPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When the agent runs from a jar, the code source is that jar file, so its parent
            // directory is taken; a classes directory is taken as it is. Any failure, such as a
            // missing code source, falls back to the process's working directory.
            return (jar.isFile() ? jar.getParentFile() : jar).getAbsolutePath();
        } catch (Exception e) {
            return new File(".").getAbsolutePath();
        }
    }

    /**
     * Marks the end of the agent's premain.
     */
    public static void premainDone() {
        inPreMain = false;
    }

    /**
     * Whether the JVM is still in the agent's premain.
     */
    public static boolean isInPreMain() {
        return inPreMain;
    }

    public static Thread getMainThread() {
        return mainThread;
    }

    public static boolean isRunningAtJVMInit() {
        return runningAtJVMInit;
    }

    public static String getAgentInstallDirectory() {
        if (agentInstallDirectory == null) {
            agentInstallDirectory = locateInstallDirectory();
        }
        return agentInstallDirectory;
    }

    public static String getBaseInstallDirectory() {
        return baseInstallDirectory != null ? baseInstallDirectory : getAgentInstallDirectory();
    }
}
