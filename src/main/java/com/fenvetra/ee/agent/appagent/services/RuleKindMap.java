/*
 * An immutable name holder; toString returns the bare name, so it prints as that name in logs.
 */
package com.fenvetra.ee.agent.appagent.services;

/**
 * A named kind of timing that a sample buffer collects durations for.
 */
public class RuleKindMap {

    public final String name;

    public RuleKindMap(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
