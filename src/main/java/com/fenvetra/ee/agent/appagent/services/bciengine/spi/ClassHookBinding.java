/*
 * Immutable description of a class-load hook: a class is hooked only when both the class filter
 * and the class matcher accept it, after which the method filter picks its methods, and the two
 * name arrays travel with it for the loader check.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A hook on the loading of classes ({@link HookRegistry}): the classes the class matcher and the class filter let
 * through, whose loader can see the check classes, and the methods of theirs the method filter keeps.
 */
public class ClassHookBinding {

    private final MatcherBase classMatcher;
    private final MethodFilter methodFilter;
    private final ClassFilter classFilter;
    private final String[] checkClassNames;
    private final String[] checkNames;

    public ClassHookBinding(MatcherBase classMatcher, MethodFilter methodFilter, ClassFilter classFilter,
                            String[] checkClassNames, String[] checkNames) {
        this.classMatcher = classMatcher;
        this.methodFilter = methodFilter;
        this.classFilter = classFilter;
        // Copied so later changes to the caller's arrays cannot alter the hook; a null array
        // throws here.
        this.checkClassNames = checkClassNames.clone();
        this.checkNames = checkNames.clone();
    }

    /** Whether the hook concerns this class. */
    public boolean matches(ClassDescriptor cls) {
        // The class filter is asked first, so a generated class is rejected before the class
        // matcher is consulted.
        return classFilter.shouldInstrument(cls) && classMatcher.shouldInstrument(cls);
    }

    public MethodFilter getMethodFilter() {
        return methodFilter;
    }

    /** The classes the loader of a hooked class must see, and the names they are checked under. */
    public String[] getCheckClassNames() {
        // Returns a fresh copy each time, so a caller may change the result without affecting the
        // hook.
        return checkClassNames.clone();
    }

    public String[] getCheckNames() {
        return checkNames.clone();
    }
}
