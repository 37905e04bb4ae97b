/*
 * Class filter that compares the class against one internal name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Lets a rule weave only the class of this internal name ('/'-separated). */
public class InternalClassName extends MatcherBase {

    private final String internalName;

    public InternalClassName(String internalName) {
        this.internalName = internalName;
    }

    @Override
    public boolean shouldInstrument(ClassDescriptor cls) {
        // The dotted name is converted to '/' form before comparing, so "a/b/C" accepts the class
        // a.b.C, while a dotted argument such as "a.b.C" never matches a class that is in a
        // package.
        return internalName.equals(cls.getClassName().replace('.', '/'));
    }
}
