package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** One method a rule selects, by its signature ({@link MethodDescriptorFactory#create}). */
public class BciMethodSpec extends MatcherBase {

    private final MethodSignature signature;

    BciMethodSpec(MethodSignature signature) {
        this.signature = signature;
    }

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        return signature.matches(name, descriptor, access);
    }

    @Override
    public String toString() {
        return signature.toString();
    }
}
