package com.fenvetra.ee.agent.util;

/**
 * The plain error reporter of the proxy's kernel flavour (ProxyAgentBase.createErrorReporter): the language agents'
 * errors go through the transaction monitor's error service, so it adds nothing of its own.
 */
public class BasicErrorReporter implements ErrorReporter {
}
