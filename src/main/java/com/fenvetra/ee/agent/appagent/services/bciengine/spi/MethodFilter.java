package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A matcher that decides, method by method, what a rule with several criteria may weave; a plain one keeps every
 * method.
 */
public class MethodFilter extends MatcherBase {
}
