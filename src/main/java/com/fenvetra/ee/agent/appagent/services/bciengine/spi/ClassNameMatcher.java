/*
 * Class filter with two exclusive modes chosen by the constructor: an exact set of dotted names,
 * or one StringMatch.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Lets a rule weave only the classes of these names (dotted), or those whose name a string match accepts. */
public class ClassNameMatcher extends MatcherBase {

    private final Set<String> names;
    private final StringMatch nameMatch;

    public ClassNameMatcher(String[] names) {
        // Copied into a HashSet, so lookups take constant time, duplicates collapse and the
        // caller's array is not kept.
        this.names = new HashSet<String>(Arrays.asList(names));
        this.nameMatch = null;
    }

    public ClassNameMatcher(StringMatch nameMatch) {
        this.names = null;
        this.nameMatch = nameMatch;
    }

    @Override
    public boolean shouldInstrument(ClassDescriptor cls) {
        // The set wins whenever it is present; nameMatch is consulted only when the set is null,
        // and a null StringMatch there throws.
        return names != null ? names.contains(cls.getClassName()) : nameMatch.matchString(cls.getClassName());
    }
}
