/*
 * Method matcher that selects public, non-static methods and skips names beginning with '<'.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;

import java.lang.reflect.Modifier;

/** The calls a client class makes: its public instance methods, constructors aside. */
class BootstrapMatcher extends MatcherBase {

    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        // Masking with PUBLIC|STATIC and requiring exactly PUBLIC rejects static and non-public
        // methods in one test. Abstract methods still match.
        return (access & (Modifier.PUBLIC | Modifier.STATIC)) == Modifier.PUBLIC && !name.startsWith("<");
    }
}
