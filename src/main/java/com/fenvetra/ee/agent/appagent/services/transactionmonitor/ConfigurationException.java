package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A handler's configuration could not be applied.
 */
public class ConfigurationException extends Exception {
}
