/*
 * Class filter that decides by class name alone. Excludes are checked first and win over includes.
 * Then a missing or empty include list accepts everything left.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * The class filter of a custom-activity rule file, the parent criterion of every binding the file makes: a class
 * is woven unless one of the excludes matches its name and, when there are includes, only if one of them does.
 */
public class CustomRuleSet extends AbstractClassFilter {

    /**
     * Only read here; a null list is treated as having no entries.
     */
    private List<StringMatch> includes;
    private List<StringMatch> excludes;

    @Override
    public boolean matches(BciClassContext context) {
        String name = context.getClassName();
        // Any exclude match rejects at once, so a name matched by both an include and an exclude
        // is rejected.
        if (excludes != null) {
            for (StringMatch exclude : excludes) {
                if (exclude.matchString(name)) {
                    return false;
                }
            }
        }
        // With no includes every class not excluded passes; with includes, a class none of them
        // matches is rejected.
        if (includes == null || includes.isEmpty()) {
            return true;
        }
        for (StringMatch include : includes) {
            if (include.matchString(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "includes " + includes + ", excludes " + excludes;
    }
}
