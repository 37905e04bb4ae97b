/*
 * Describes one Struts action entry point rule as StringMatch tests on action class, action name
 * and method name, plus enabled and excluded flags and an id. enabled, actionClassName and id have
 * setters; actionName and methodName can only be read.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StrutsActionMatchRule implements IMatchPointRule {

    private StringMatch actionClassName;
    private StringMatch actionName;
    private StringMatch methodName;
    private boolean enabled;
    /**
     * Has a getter but no setter, so a new instance always reports false here.
     */
    private boolean excluded;
    private long id;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActionClassName(StringMatch actionClassName) {
        this.actionClassName = actionClassName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StringMatch getActionClassName() {
        return actionClassName;
    }

    public StringMatch getActionName() {
        return actionName;
    }

    public StringMatch getMethodName() {
        return methodName;
    }
}
