/*
 * Lets code decide whether a rule covers a class: a subclass's matches verdict gates the class
 * test inherited from MatchCriteria2, which, having no class pattern, passes every name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A class criterion decided by a filter of its own (include and exclude lists, for instance) rather than by one
 * name pattern: set as the parent of a rule's criteria, it keeps the classes it refuses out of the rule.
 */
public abstract class AbstractClassFilter extends MatchCriteria2 {

    protected AbstractClassFilter() {
        // The null pattern makes the inherited name test accept any class, so only matches and any
        // added filters or parent decide.
        super(CLASS_NAME, (StringMatch) null);
    }

    /** Whether the class may be woven. */
    public abstract boolean matches(BciClassContext context);

    @Override
    public boolean matchesClass(ClassDescriptor cls) {
        return matches(new BciClassContext(cls.getClassName(), cls.getClassLoader())) && super.matchesClass(cls);
    }
}
