/*
 * Holds one rule and answers the engine's two questions: matchesClass decides whether a class is
 * in scope, then matchesMethod decides which of its methods to weave. The class test runs in a
 * fixed order: the parent rule, then every added filter, then the class criterion, applied
 * according to classKind to the class's name, its superclass names or its interface names. The
 * method test needs every method criterion that is set to agree, and checks signatures last as an
 * any-of list. Subclasses choose the kind and the criterion form through the protected
 * constructors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * What a binding instruments: a class criterion and a method criterion. The class criterion is a StringMatch that
 * is tested, according to the kind of rule, against the class's own name (MethodMatchRule, ClassMatchRule), the
 * names of its superclasses (ClassMatchRule2), the interfaces it implements (ClassMatchRule3) or the end of its
 * name (SuffixMatchRule). The method criterion is a StringMatch on the method name, a set of names or a list of
 * signatures; a rule without one matches every method of a matched class.
 */
public class MatchCriteria2 implements Cloneable {

    /**
     * Codes for classKind. NAME_SUFFIX only changes how a String class name becomes a StringMatch
     * (ENDSWITH); matchesClass treats it like CLASS_NAME and tests the class's own name.
     */
    protected static final int CLASS_NAME = 0;
    protected static final int SUPER_CLASS = 1;
    protected static final int INTERFACE = 2;
    protected static final int NAME_SUFFIX = 3;

    private final int classKind;
    private final StringMatch classMatch;
    /**
     * The method criteria are independent and can be combined; matchesMethod skips each one that
     * is null, so a rule with none selects every method.
     */
    private StringMatch methodMatch;
    private List<String> methodNames;
    private List<MethodSignature> signatures;
    private MatcherBase methodMatcher;
    /**
     * Extra method gate set by setFilter; equals and hashCode do not compare it.
     */
    private MatcherBase methodFilter;
    /**
     * Class filters tried through shouldInstrument; the list stays null until the first addFilter.
     */
    private List<MatcherBase> filters;
    /**
     * Another rule whose matchesClass must pass first; clone does not copy it, so a clone shares
     * it, and equals does not compare it.
     */
    private MatchCriteria2 parent;

    protected MatchCriteria2(int classKind, StringMatch classMatch) {
        this.classKind = classKind;
        this.classMatch = classMatch;
    }

    protected MatchCriteria2(int classKind, StringMatch classMatch, StringMatch methodMatch) {
        this(classKind, classMatch);
        this.methodMatch = methodMatch;
    }

    protected MatchCriteria2(int classKind, String className, StringMatch methodMatch) {
        this(classKind, classMatchFor(classKind, className), methodMatch);
    }

    protected MatchCriteria2(int classKind, String className, String[] methodNames) {
        this(classKind, classMatchFor(classKind, className));
        // Copied into a new list, so later changes to the caller's array have no effect.
        this.methodNames = new ArrayList<String>(Arrays.asList(methodNames));
    }

    protected MatchCriteria2(int classKind, StringMatch classMatch, List<MethodSignature> signatures) {
        this(classKind, classMatch);
        this.signatures = new ArrayList<MethodSignature>(signatures);
    }

    protected MatchCriteria2(int classKind, String className, List<MethodSignature> signatures) {
        this(classKind, classMatchFor(classKind, className), signatures);
    }

    protected MatchCriteria2(int classKind, String className, MatcherBase methodMatcher) {
        this(classKind, classMatchFor(classKind, className));
        this.methodMatcher = methodMatcher;
    }

    /**
     * A rule on the classes a name matcher lets through (and the class filter), selecting the methods of the group
     * that the method filter keeps.
     */
    public MatchCriteria2(MatcherBase classNames, final MethodFilter methodFilter, ClassFilter classFilter, final MatcherBase methods) {
        // No class pattern, so the name test passes every class and the added filters alone
        // decide.
        this(CLASS_NAME, (StringMatch) null);
        // Added before classNames, so matchesClass runs the class filter first.
        addFilter(classFilter);
        addFilter(classNames);
        // The two method tests are folded into one matcher: methodFilter is asked first, and both
        // it and methods must accept.
        this.methodMatcher = new MatcherBase() {
            @Override
            public boolean matchesMethod(String name, String descriptor, int access) {
                return methodFilter.matchesMethod(name, descriptor, access) && methods.matchesMethod(name, descriptor, access);
            }
        };
    }

    /** The same with a class criterion that decides by a filter of its own: it becomes the rule's parent. */
    public MatchCriteria2(AbstractClassFilter classes, MethodFilter methodFilter, ClassFilter classFilter, MatcherBase methods) {
        // Calls the constructor above with the ClassFilter passed in place of the name matcher,
        // then attaches classes as the parent so that its matches verdict is checked before any
        // filter.
        this((MatcherBase) classFilter, methodFilter, classFilter, methods);
        setParent(classes);
    }

    /** A rule on the classes that both class matchers (and the class filter) let through, weaving the methods selected. */
    public MatchCriteria2(MatcherBase classNames, MatcherBase classNames2, ClassFilter classFilter, MatcherBase methods) {
        this(CLASS_NAME, (StringMatch) null);
        // Filters run in the order added (class filter, classNames, classNames2), and all three
        // must accept.
        addFilter(classFilter);
        addFilter(classNames);
        addFilter(classNames2);
        this.methodMatcher = methods;
    }

    /** Sets the method criterion: the matcher that selects the methods of a matched class. */
    public void setMethodMatcher(MatcherBase methodMatcher) {
        // Replaces any matcher a constructor set, including the combined one the public
        // constructors build.
        this.methodMatcher = methodMatcher;
    }

    /** Sets a further method criterion: a method the rule selects must also pass this filter's matchesMethod. */
    public void setFilter(MatcherBase methodFilter) {
        this.methodFilter = methodFilter;
    }

    /** Adds a filter that every class the rule weaves must pass (MatcherBase.shouldInstrument). */
    public void addFilter(MatcherBase filter) {
        // Created lazily, so a rule with no filters keeps null, which equals and hashCode treat as
        // different from an empty list.
        if (filters == null) {
            filters = new ArrayList<MatcherBase>();
        }
        filters.add(filter);
    }

    /**
     * Tells the listener the name of the one class a rule on a class name (not a pattern) matches, so that it can
     * bring the class into the scope of instrumentation (custom-activity rules on an exact class).
     */
    public void addClassMatchListener(java.util.function.Consumer<String> listener) {
        // Only an exact CLASS_NAME pattern names a single class, so suffix, superclass and
        // interface rules never call the listener. For example, new ClassMatchRule("x.Foo", m)
        // reports "x.Foo".
        if (classKind == CLASS_NAME && classMatch != null && classMatch.getMatchType() == StringMatchType.EQUALS) {
            listener.accept(classMatch.getMatchPattern());
        }
    }

    private static StringMatch classMatchFor(int classKind, String className) {
        // classMatchFor(NAME_SUFFIX, "Service") gives an ENDSWITH match on "Service"; every other
        // kind gives EQUALS, so superclass and interface names must be given in full.
        return new StringMatch(classKind == NAME_SUFFIX ? StringMatchType.ENDSWITH : StringMatchType.EQUALS, className);
    }

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public MatchCriteria2 getParent() {
        return parent;
    }

    public void setParent(MatchCriteria2 parent) {
        this.parent = parent;
    }

    /** Whether the rule can match methods of this class (and its parent criterion, when it has one, lets it through). */
    public boolean matchesClass(ClassDescriptor cls) {
        // Parent first: a refused class returns before the filters run or any supertype names are
        // read.
        if (parent != null && !parent.matchesClass(cls)) {
            return false;
        }
        if (filters != null) {
            for (MatcherBase filter : filters) {
                // One refusing filter ends the test, and filters are tried in the order addFilter
                // added them.
                if (!filter.shouldInstrument(cls)) {
                    return false;
                }
            }
        }
        // The kind decides which names the criterion is tried on; CLASS_NAME and NAME_SUFFIX both
        // fall to the default branch.
        switch (classKind) {
            case SUPER_CLASS:
                // Superclass names are read only on this branch, so name rules never ask for them.
                return matchesAny(cls.getSuperClassNames());
            case INTERFACE:
                return matchesAny(cls.getInterfaceNames());
            default:
                return matchesName(cls.getClassName());
        }
    }

    private boolean matchesAny(Collection<String> names) {
        // Stops at the first matching name; an empty collection gives false, so a class with no
        // interfaces never matches an INTERFACE rule.
        for (String name : names) {
            if (matchesName(name)) {
                return true;
            }
        }
        return false;
    }

    /** The class criterion on one dotted class name; a pattern written with '/' is tested on the internal name. */
    public boolean matchesName(String dottedName) {
        if (classMatch == null) {
            // No criterion means every name matches, which the filter-only rules and
            // AbstractClassFilter depend on.
            return true;
        }
        String pattern = classMatch.getMatchPattern();
        // A '/' in the pattern marks an internal-name pattern: with pattern "java/util/List", the
        // name java.util.List is tested as "java/util/List".
        if (pattern != null && pattern.indexOf('/') >= 0) {
            return classMatch.matchString(dottedName.replace('.', '/'));
        }
        return classMatch.matchString(dottedName);
    }

    /** Whether the rule selects this method of a matched class. */
    public boolean matchesMethod(String name, String descriptor, int access) {
        // Each criterion that is set must accept; the first refusal ends the test.
        if (methodMatch != null && !methodMatch.matchString(name)) {
            return false;
        }
        // An exact name test that ignores the descriptor, so every overload of a listed name is
        // selected.
        if (methodNames != null && !methodNames.contains(name)) {
            return false;
        }
        if (methodMatcher != null && !methodMatcher.matchesMethod(name, descriptor, access)) {
            return false;
        }
        if (methodFilter != null && !methodFilter.matchesMethod(name, descriptor, access)) {
            return false;
        }
        // Checked last, and one matching signature is enough; an empty list rejects every method.
        if (signatures != null) {
            for (MethodSignature signature : signatures) {
                if (signature.matches(name, descriptor, access)) {
                    return true;
                }
            }
            return false;
        }
        // Reached when no signature list is set and every other criterion either passed or was
        // absent.
        return true;
    }

    public MatchCriteria2 clone() throws CloneNotSupportedException {
        MatchCriteria2 copy = (MatchCriteria2) super.clone();
        // The lists are copied so that changes to the copy's filters or signatures leave the
        // original alone; the StringMatch fields, the matchers and the parent stay shared.
        copy.methodNames = methodNames == null ? null : new ArrayList<String>(methodNames);
        copy.signatures = signatures == null ? null : new ArrayList<MethodSignature>(signatures);
        copy.filters = filters == null ? null : new ArrayList<MatcherBase>(filters);
        return copy;
    }

    public boolean equals(Object o) {
        // Exact runtime class comparison, so a ClassMatchRule and a ClassMatchRule2 with the same
        // pattern differ even before classKind is compared.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MatchCriteria2 r = (MatchCriteria2) o;
        return classKind == r.classKind && Objects.equals(classMatch, r.classMatch)
                && Objects.equals(methodMatch, r.methodMatch) && Objects.equals(methodNames, r.methodNames)
                && Objects.equals(signatures, r.signatures) && Objects.equals(methodMatcher, r.methodMatcher)
                && Objects.equals(filters, r.filters);
    }

    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(classKind, classMatch, methodMatch, methodNames, signatures, methodMatcher, filters);
    }

    public String toString() {
        // Prints the first method criterion that is set, in the order pattern, names, signatures,
        // matcher, or [] when none is set, as in "ClassMatchRule[<class match> [run]]".
        return getClass().getSimpleName() + '[' + classMatch + ' '
                + (methodMatch != null ? methodMatch : methodNames != null ? methodNames
                : signatures != null ? signatures : methodMatcher != null ? methodMatcher : Collections.emptyList()) + ']';
    }
}
