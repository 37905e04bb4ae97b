/*
 * Decides per class whether instrumentation applies by matching the class name against a list of
 * package prefixes. The list is either fixed at construction or, when that is null, read from the
 * static TransactionRuleSetup.packageFilter on every call, so later changes to that field take
 * effect without rebuilding the matcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * The class filter of the rule setup's exit-point rule: a class passes when no package filter is configured, or when
 * its name begins with one of the configured entries (the given list, else the setup's runtime package filter).
 */
public class ResolutionData extends MatcherBase {

    private final TransactionRuleSetup owner;
    private final String packageList;

    public ResolutionData(TransactionRuleSetup owner, String packageList) {
        this.owner = owner;
        this.packageList = packageList;
    }

    @Override
    public boolean shouldInstrument(ClassDescriptor cls) {
        // A non-null list from the constructor always wins over the static filter, even when it is
        // empty, and an empty list lets every class through.
        String list = packageList != null ? packageList : TransactionRuleSetup.packageFilter;
        if (StringUtils.isEmpty(list)) {
            return true;
        }
        // Each entry is trimmed before matching, so an entry " org.b" matches class org.b.X. The
        // match is a plain text prefix, so "com.a" also admits "com.ab.X".
        for (String entry : StringUtils.split(list)) {
            if (cls.getClassName().startsWith(entry.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows the same list the matcher would use right now, so the output can change as the
        // static filter changes.
        return "packages of " + owner.getClass().getSimpleName() + ": " + (packageList != null ? packageList : TransactionRuleSetup.packageFilter);
    }
}
