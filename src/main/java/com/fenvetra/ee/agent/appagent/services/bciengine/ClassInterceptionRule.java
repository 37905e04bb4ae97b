/*
 * Turns one controller method definition into an InterceptorBinding: the match type picks which
 * rule class checks the class, and a parameter list, when present, narrows the method match to one
 * signature. create loads the interceptor class and normalizes the definition. The constructor
 * builds the criteria through criteriaFor before keeping the raw values for the getters. Instances
 * don't change after construction, since the parameter list is copied and wrapped read-only.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A binding described the way the controller's method definitions describe a method: how the class is matched
 * (by name, superclass, interface, name suffix), the class name, the method name and, when given, its parameter
 * types. It is an InterceptorBinding: sessions add it as one, and its handle carries the interceptor's configuration.
 */
public class ClassInterceptionRule extends InterceptorBinding {

    private final POJOMatchType matchType;
    private final String className;
    private final String methodName;
    private final List<String> parameterTypes;

    public ClassInterceptionRule(POJOMatchType matchType, String className, String methodName,
                                 List<String> parameterTypes, Class<?> interceptorClass) {
        super(criteriaFor(matchType, className, methodName, parameterTypes), interceptorClass);
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        // A null list is kept as an empty one, although the criteria were built from null and
        // match any parameters; an empty list that is passed in builds a signature with no
        // parameters instead, yet both read back the same from getParameterValues.
        this.parameterTypes = parameterTypes == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(parameterTypes));
    }

    /**
     * The rule for a controller method definition and an interceptor class given by name (an agent class).
     *
     * @throws IllegalArgumentException when the interceptor class cannot be loaded
     */
    public static ClassInterceptionRule create(POJOMethodDefinition definition, String interceptorClassName) {
        Class<?> interceptorClass;
        try {
            // Loads the class without running its static initializer, through the loader of this
            // class, so the interceptor must be visible from that loader.
            interceptorClass = Class.forName(interceptorClassName, false, ClassInterceptionRule.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // The class name becomes the exception message, and the cause is kept.
            throw new IllegalArgumentException(interceptorClassName, e);
        }
        String[] types = definition.getMethodParameterTypes();
        return new ClassInterceptionRule(matchTypeOf(definition.getMatchType()), definition.getClassName(),
                definition.getMethodName(), types == null ? null : Arrays.asList(types), interceptorClass);
    }

    /**
     * A definition with no match type is matched by class name; the switch in criteriaFor would
     * throw a NullPointerException on a null type.
     */
    private static POJOMatchType matchTypeOf(POJOMatchType type) {
        return type == null ? POJOMatchType.MATCHES_CLASS : type;
    }

    static MatchCriteria2 criteriaFor(POJOMatchType matchType, String className, String methodName,
                                              List<String> parameterTypes) {
        // Null parameter types match the method by name alone, whatever its parameters;
        // MATCHES_CLASS and any match type not listed fall through to MethodMatchRule.
        if (parameterTypes == null) {
            String[] methods = {methodName};
            switch (matchType) {
                case INHERITS_FROM_CLASS:
                    return new ClassMatchRule2(className, methods);
                case IMPLEMENTS_INTERFACE:
                    return new ClassMatchRule3(className, methods);
                case DOTNET_CLASS_NAME_SUFFIX:
                    return new SuffixMatchRule(className, methods);
                default:
                    return new MethodMatchRule(className, methods);
            }
        }
        // Example: method execute with [java.lang.String] becomes a signature of one parameter,
        // checked by whichever rule class the match type picks.
        MethodSignature signature = new MethodSignature(methodName, parameterTypes.toArray(new String[parameterTypes.size()]));
        switch (matchType) {
            case INHERITS_FROM_CLASS:
                return new ClassMatchRule2(className, signature);
            case IMPLEMENTS_INTERFACE:
                return new ClassMatchRule3(className, signature);
            case DOTNET_CLASS_NAME_SUFFIX:
                return new SuffixMatchRule(className, signature);
            default:
                return new MethodMatchRule(className, signature);
        }
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    /** The parameter types the method is matched on (empty when any parameters match). */
    public List<String> getParameterValues() {
        return parameterTypes;
    }
}
