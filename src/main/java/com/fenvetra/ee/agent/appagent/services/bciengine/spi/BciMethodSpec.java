/*
 * Method criterion that wraps one MethodSignature and hands every method test to it, so a rule can
 * select one exact method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** One method a rule selects, by its signature ({@link MethodDescriptorFactory#create}). */
public class BciMethodSpec extends MatcherBase {

    private final MethodSignature signature;

    /**
     * Package-private: callers outside the package build the signature through the public
     * constructor.
     */
    BciMethodSpec(MethodSignature signature) {
        this.signature = signature;
    }

    /** The method of this name, return type (a descriptor or a type name) and parameter types. */
    public BciMethodSpec(String name, String returnType, String[] parameterTypes) {
        this(new MethodSignature(name, returnType, parameterTypes));
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        return signature.matches(name, descriptor, access);
    }

    @Override
    public String toString() {
        // Prints the signature, which is what appears when a CompositeAdvice or a rule holding
        // this matcher is printed.
        return signature.toString();
    }
}
