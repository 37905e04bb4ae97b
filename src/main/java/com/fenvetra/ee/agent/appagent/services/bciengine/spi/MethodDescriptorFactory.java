/*
 * Static factory that turns MethodSignature values into BciMethodSpec instances, one spec per
 * signature; the list form wraps them in a MethodSpecGroup that matches when any spec does.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Makes the method specs rules carry. */
public final class MethodDescriptorFactory {

    private MethodDescriptorFactory() {
    }

    public static BciMethodSpec create(MethodSignature signature) {
        return new BciMethodSpec(signature);
    }

    /** The methods that any of these signatures selects. */
    public static MethodSpecGroup create(java.util.List<MethodSignature> signatures) {
        // An empty list gives an empty group, and MethodSpecGroup then matches no method.
        BciMethodSpec[] specs = new BciMethodSpec[signatures.size()];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = new BciMethodSpec(signatures.get(i));
        }
        return new MethodSpecGroup(specs);
    }
}
