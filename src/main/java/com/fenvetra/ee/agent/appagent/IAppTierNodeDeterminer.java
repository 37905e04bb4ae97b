/*
 * Interface that holds the path of the controller config file the names are read from. It answers
 * questions about what the agent supports as booleans and takes further calls by name through
 * executeGenericFunction.
 */
package com.fenvetra.ee.agent.appagent;

import java.util.Collection;

/**
 * What a program that sets the agent up for a JVM (an installer) asks of the agent: the application, tier and node
 * names a controller config file gives, and what this agent supports.
 */
public interface IAppTierNodeDeterminer {

    void setControllerConfigFile(String controllerConfigFile);

    /** The application, tier and node names, in that order; null when they can't be read. */
    String[] getAppTierNode();

    /** Whether the agent runs on the Java platform of this version (e.g. 1.8, 11). */
    boolean isCompatibleWithJavaAgent(String platform);

    /** Runs a function of the determiner by name; UnsupportedOperationException when it has none of that name. */
    Object executeGenericFunction(String fname, Object... fparams) throws UnsupportedOperationException;

    boolean supportsBootstrapClassPath();

    Collection<ModifiedClassDefinition> getModifiedClassDefinitions();

    boolean supportsDottedJavaAgentVersion();
}
