package com.fenvetra.ee.agent.appagent;

/**
 * A class that the agent hands an installer already changed (IAppTierNodeDeterminer.getModifiedClassDefinitions).
 * This agent changes classes only as they load, so it hands none; nothing reads a member of it.
 */
public class ModifiedClassDefinition {
}
