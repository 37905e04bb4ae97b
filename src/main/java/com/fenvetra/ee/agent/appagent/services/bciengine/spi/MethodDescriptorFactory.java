package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Makes the method specs rules carry. */
public final class MethodDescriptorFactory {

    private MethodDescriptorFactory() {
    }

    public static BciMethodSpec create(MethodSignature signature) {
        return new BciMethodSpec(signature);
    }
}
