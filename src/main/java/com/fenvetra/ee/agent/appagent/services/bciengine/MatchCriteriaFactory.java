/*
 * Builds match rules from controller-style method descriptions. The create path delegates to
 * ClassInterceptionRule.criteriaFor and then attaches an optional filter. createClassMatch is
 * create with no parameter list, no filter and noArgsOnly off. The servlet path instead picks a
 * rule class directly from the match type. On both paths a null match type counts as
 * MATCHES_CLASS.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import org.apache.log4j.Logger;

import java.util.List;

/**
 * Rules from a method as the controller's definitions describe it (how the class is matched, class, method and
 * parameter types), as {@link ClassInterceptionRule} builds them.
 */
public final class MatchCriteriaFactory {

    private MatchCriteriaFactory() {
    }

    /**
     * The rule for the method: the overload of these parameter types (every overload when they are null), or only
     * the overload without parameters when noArgsOnly is set; the filter, when given, must let the class through.
     */
    public static MatchCriteria2 create(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes,
                                        boolean noArgsOnly, MatcherBase filter, Logger logger) {
        // For example, noArgsOnly true with parameterTypes [int] still passes an empty list, so
        // the given types are ignored and only the no-parameter overload matches.
        MatchCriteria2 criteria = ClassInterceptionRule.criteriaFor(matchType == null ? POJOMatchType.MATCHES_CLASS : matchType,
                className, methodName, noArgsOnly ? java.util.Collections.<String>emptyList() : parameterTypes);
        if (filter != null) {
            criteria.addFilter(filter);
        }
        // Guarded so the rule's string form is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("rule for " + className + "." + methodName + ": " + criteria);
        }
        return criteria;
    }

    /** The rule for every overload of the method. */
    public static MatchCriteria2 createClassMatch(POJOMatchType matchType, String className, String methodName, Logger logger) {
        // Passes a null parameter list with noArgsOnly off, so every overload matches and no
        // filter is added.
        return create(matchType, className, methodName, null, false, null, logger);
    }

    /** The rule for the methods of these signatures. */
    public static MatchCriteria2 createServletClassMatch(POJOMatchType matchType, String className, List<MethodSignature> signatures) {
        // Each match type maps to one rule class, each given the same class name and signatures:
        // inheritance to ClassMatchRule2, interface to ClassMatchRule3, name suffix to
        // SuffixMatchRule; MATCHES_CLASS and any other type fall through to MethodMatchRule.
        switch (matchType == null ? POJOMatchType.MATCHES_CLASS : matchType) {
            case INHERITS_FROM_CLASS:
                return new ClassMatchRule2(className, signatures);
            case IMPLEMENTS_INTERFACE:
                return new ClassMatchRule3(className, signatures);
            case DOTNET_CLASS_NAME_SUFFIX:
                return new SuffixMatchRule(className, signatures);
            default:
                return new MethodMatchRule(className, signatures);
        }
    }
}
