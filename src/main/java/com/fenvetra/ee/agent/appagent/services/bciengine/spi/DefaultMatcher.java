package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** The matcher of a rule that leaves every class and method to its other criteria: it accepts them all. */
public class DefaultMatcher extends MatcherBase {
}
