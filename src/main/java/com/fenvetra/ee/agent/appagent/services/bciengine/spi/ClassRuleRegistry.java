/*
 * Registry of ClassMatchRule include overrides, added and removed one at a time or in bulk, with
 * needsRuleFor telling a caller whether a rule is still required.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Collection;

/**
 * The classes brought into the scope of instrumentation although the default exclusions (JDK and agent classes)
 * leave them out.
 */
public interface ClassRuleRegistry {

    void addRule(ClassMatchRule rule);

    void removeRule(ClassMatchRule rule);

    void addClassRules(Collection<ClassMatchRule> rules);

    void removeClassRules(Collection<ClassMatchRule> rules);

    /** Whether a class of this dotted name is excluded by default and not yet brought back by a rule. */
    boolean needsRuleFor(String className);
}
