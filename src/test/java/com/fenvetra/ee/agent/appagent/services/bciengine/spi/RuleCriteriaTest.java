/*
 * Checks the class and method matching of two rule shapes against fake class descriptors, without
 * loading or weaving any class. Each rejecting assertion changes one thing, so its message names
 * the filter that must reject it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rule shapes the transaction monitor's handlers build: a class rule with a class filter of its own as parent and
 * a further method filter (the EJB bean rule), and a rule of a class-name match and a method-name match (the HTTP
 * service's entry rule).
 */
class RuleCriteriaTest {

    /**
     * Builds a fake class with the given name, a superclass chain of superName then
     * java.lang.Object, no methods, no interfaces and a null loader.
     */
    private static ClassDescriptor type(final String name, final String superName) {
        return new ClassDescriptor() {
            public String getClassName() { return name; }
            public ClassLoader getClassLoader() { return null; }
            public MethodDescriptor[] getMethods() { return new MethodDescriptor[0]; }
            public Collection<String> getSuperClassNames() { return Arrays.asList(superName, "java.lang.Object"); }
            public Collection<String> getInterfaceNames() { return Collections.emptyList(); }
        };
    }

    @Test
    void parentFilterAndMethodFilterNarrowASuperclassRule() {
        AbstractClassFilter notGenerated = new AbstractClassFilter() {
            public boolean matches(BciClassContext context) { return !context.getClassName().contains("Proxy"); }
        };
        // Matches subclasses of shop.BeanBase that the parent filter lets through; setFilter adds
        // the rule that method names must start with "place".
        ClassMatchRule2 rule = new ClassMatchRule2("shop.BeanBase", notGenerated, new DefaultMethodFilter());
        rule.setFilter(new MethodNameMatcher(new StringMatch(StringMatchType.STARTSWITH, "place")));

        // OrderBean extends shop.BeanBase and has no Proxy in its name, so both the superclass
        // check and the parent filter accept it.
        assertTrue(rule.matchesClass(type("shop.OrderBean", "shop.BeanBase")));
        assertFalse(rule.matchesClass(type("shop.OrderBeanProxy", "shop.BeanBase")), "the parent's filter");
        assertFalse(rule.matchesClass(type("shop.Other", "shop.Base")), "the superclass");
        assertTrue(rule.matchesMethod("placeOrder", "()V", Modifier.PUBLIC));
        assertFalse(rule.matchesMethod("cancel", "()V", Modifier.PUBLIC), "the further method filter");
        // Uses the same name and descriptor as the accepted call, so only the ABSTRACT flag makes
        // the difference.
        assertFalse(rule.matchesMethod("placeOrder", "()V", Modifier.PUBLIC | Modifier.ABSTRACT), "the method matcher");
    }

    @Test
    void nameMatchersSelectClassesAndMethods() {
        StringMatch target = new StringMatch(StringMatchType.ENDSWITH, "Handler");
        // A single ENDSWITH "Handler" match serves as both the class-name matcher and the
        // method-name matcher.
        MatchCriteria2 rule = new MatchCriteria2(new ClassNameMatcher(target), new MethodNameMatcher(target),
                new ClassFilter(), new DefaultMatcher());

        assertTrue(rule.matchesClass(type("web.RequestHandler", "java.lang.Object")));
        assertFalse(rule.matchesClass(type("web.Request", "java.lang.Object")));
        assertFalse(rule.matchesClass(type("web.RequestHandler$$Proxy", "java.lang.Object")), "generated classes");
        assertTrue(rule.matchesMethod("createHandler", "()V", Modifier.PUBLIC));
        assertFalse(rule.matchesMethod("create", "()V", Modifier.PUBLIC));
    }
}
