/*
 * Describes one POJO entry point rule. It holds a class test, a class match mode, method tests,
 * split configs, an exclude test, a display name and enabled and excluded flags. Most fields have
 * setters; excludes and excluded have none, and displayName can be set but not read.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class POJOMatchRule implements IMatchPointRule {

    private StringMatch classMatch;
    private String displayName;
    private boolean enabled;
    private StringMatch[] methodMatch;
    /**
     * One SplitConfig per split. The array is stored and returned as passed in, so the caller and
     * the rule share it.
     */
    private SplitConfig[] splitConfig;
    private StringMatch excludes;
    /**
     * Holds a POJOMatchType, which POJOMatchTypeParser can read from its name.
     */
    private POJOMatchType matchClassType;
    private boolean excluded;
    private long id;

    public boolean isExcluded() {
        return excluded;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public StringMatch getExcludes() {
        return excludes;
    }

    public POJOMatchType getMatchClassType() {
        return matchClassType;
    }

    public StringMatch[] getMethodMatch() {
        return methodMatch;
    }

    public SplitConfig[] getSplitConfig() {
        return splitConfig;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setClassMatch(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMatchClassType(POJOMatchType matchClassType) {
        this.matchClassType = matchClassType;
    }

    public void setMethodMatch(StringMatch[] methodMatch) {
        this.methodMatch = methodMatch;
    }

    public void setSplitConfig(SplitConfig[] splitConfig) {
        this.splitConfig = splitConfig;
    }
}
